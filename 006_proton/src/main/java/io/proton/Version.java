/*
 * Holds build identification strings as public constants that VersionInfo reads.
 */
package io.proton;

/**
 * This class contains the version information of proton.
 */
public class Version
{
    /**
     * new String keeps this from being a compile-time constant, so callers read it at run time
     * instead of inlining it.
     */
    public static final String version = new String("2.3.18");
    public static final String revision = "04523d3779ff99bc3b5dd828d03094d8f53dc950";
    public static final String user = "root";
    public static final String date = "Mon 08 Jun 2026 08:20:03 PM CST";
    public static final String repoUrl = "git@code.example:emr/proton.git";
}

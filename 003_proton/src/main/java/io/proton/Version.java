/*
 * Build metadata held as public static string constants, read through VersionInfo.
 */
package io.proton;

public class Version {
    /**
     * A new String is not a compile-time constant, so readers get this value at run time.
     */
    public static final String version = new String("2.0.0");
    public static final String revision = "0071cc19709e498accb2cee3541b9cfe090c7962";
    public static final String user = "root";
    public static final String date = "Mon 08 Jul 2024 04:07:44 PM CST";
    public static final String repoUrl = "git@scm.example:team/project.git";
}

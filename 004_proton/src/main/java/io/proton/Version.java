/*
 * Holds build metadata as public string constants: release version, source revision, builder
 * account, build time and repository location.
 */
package io.proton;

public class Version {
    public static final String version = new String("2.3.5");
    public static final String revision = "db1e6d729c8dd0a50dba4b485a6974066b85ad38";
    public static final String user = "root";
    public static final String date = "Fri 26 Sep 2025 07:31:04 PM CST";
    public static final String repoUrl = "git@git.example:emr/proton.git";
}

/*
 * Holds fixed string constants for the version number, source revision, compiling user, compile
 * time and repository location, which VersionInfo reads.
 */
package io.proton;

public class Version {

    public static final String version = new String("2.3.17");
    public static final String revision = "26fb68ba336faafa672fad647eedacca60818e84";
    public static final String user = "root";
    public static final String date = "Fri 03 Apr 2026 04:18:26 PM CST";
    public static final String repoUrl = "git@git.example:group/repo.git";
}

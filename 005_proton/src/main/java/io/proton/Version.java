package io.proton;

public class Version {

    /**
     * Not a compile-time constant, so classes using it read it at run time rather than copying it
     * in.
     */
    public static final String version = new String("2.3.17");

    /**
     * The revision number for the root directory.
     */
    public static final String revision = "26fb68ba336faafa672fad647eedacca60818e84";

    /**
     * The user who compiled this build.
     */
    public static final String user = "root";

    /**
     * The date that this proton Common was compiled.
     */
    public static final String date = "Fri 03 Apr 2026 04:21:51 PM CST";

    /**
     * The URL for the root project repository.
     */
    public static final String repoUrl = "git@git.example:team/app.git";
}

/*
 * Exposes the build metadata through static accessors and formats it into a three-line report,
 * which is written at info level to the log or printed to standard output when run as a program.
 */
package io.proton.common;

import io.proton.Version;

import java.util.Arrays;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class VersionInfo {

    private static final Logger LOG
            = LoggerFactory.getLogger(VersionInfo.class.getName());

    /**
     * Private so the class is only used through its static methods.
     */
    private VersionInfo() {
    }

    public static String version() {
        return Version.version;
    }

    public static String revision() {
        return Version.revision;
    }

    public static String date() {
        return Version.date;
    }

    public static String user() {
        return Version.user;
    }

    public static String repoUrl() {
        return Version.repoUrl;
    }

    /**
     * Returns a fixed-size list whose first line is "Proton 2.3.5" given the current version
     * constant.
     */
    static List<String> versionReport() {
        return Arrays.asList(
                String.format("Proton %s", version()),
                String.format("Source code repository %s revision %s", repoUrl(),
                        revision()),
                String.format("Compiled by %s on %s", user(), date()));
    }

    public static void logVersion() {
        versionReport().stream().forEach((line) -> {
            LOG.info(line);
        });
    }

    public static void main(String[] args) {
        versionReport().stream().forEach((line) -> {
            System.out.println(line);
        });
    }
}

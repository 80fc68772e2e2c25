/*
 * Exposes the build metadata from Version through static getters and formats it into three report
 * lines: the product version, the repository with its revision, and who compiled it and when. The
 * same lines are written to the log at info level or to standard output when run as a program.
 */
package io.proton.common;

import io.proton.Version;

import java.util.Arrays;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 版本信息
 */
public class VersionInfo {
    private static final Logger LOG = LoggerFactory.getLogger(VersionInfo.class.getName());


    /**
     * The private constructor stops instances of this static-only class.
     */
    private VersionInfo() {}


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
     * Each call builds a new fixed-size list, so callers cannot add or remove lines.
     */
    static List<String> versionReport() {
        return Arrays.asList(
                String.format("Proton %s", version()),
                String.format("Source code repository %s revision %s",
                        repoUrl(), revision()),
                String.format("Compiled by %s on %s",
                        user(), date()));
    }

    public static void logVersion() {
        for (String line : versionReport()) {
            LOG.info(line);
        }
    }

    public static void main(String[] args) {
        for (String line : versionReport()) {
            System.out.println(line);
        }
    }
}

/*
 * Checks that VersionInfo gives the same three lines, built from the Version constants, both when
 * main prints them to standard output and when logVersion logs them; each test swaps the stream
 * for an in-memory buffer and restores it in a finally block before asserting.
 */
package io.proton.common;

import static org.junit.jupiter.api.Assertions.assertEquals;

import io.proton.Version;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.util.List;

import org.junit.jupiter.api.Test;

/** Shared by the six version parts: each checks its own build's values. */
class VersionInfoTest {

  private static final List<String> EXPECTED = List.of(
      "Proton " + Version.version,
      "Source code repository " + Version.repoUrl + " revision " + Version.revision,
      "Compiled by " + Version.user + " on " + Version.date);

  @Test
  void mainPrintsTheThreeLines() {
    PrintStream saved = System.out;
    ByteArrayOutputStream out = new ByteArrayOutputStream();
    System.setOut(new PrintStream(out, true));
    try {
      VersionInfo.main(new String[0]);
    } finally {
      System.setOut(saved);
    }
    // Splitting on \R accepts any line break, and split drops trailing empty strings, so a final
    // line break adds no empty element.
    assertEquals(EXPECTED, List.of(out.toString().split("\\R")));
  }

  @Test
  void logVersionLogsEachLineAtInfo() {
    // slf4j-simple writes "[thread] INFO logger - message" lines to standard error.
    PrintStream saved = System.err;
    ByteArrayOutputStream err = new ByteArrayOutputStream();
    System.setErr(new PrintStream(err, true));
    try {
      VersionInfo.logVersion();
    } finally {
      System.setErr(saved);
    }
    // The thread name is the current one because logVersion runs on the test's own thread.
    String prefix =
        "[" + Thread.currentThread().getName() + "] INFO io.proton.common.VersionInfo - ";
    assertEquals(EXPECTED.stream().map(line -> prefix + line).toList(),
        List.of(err.toString().split("\\R")));
  }
}

package io.proton.common;

import static org.junit.jupiter.api.Assertions.assertEquals;

import io.proton.Version;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;

/** Shared by the six version parts: each checks its own build's values. */
class VersionInfoTest {

  private static final List<String> EXPECTED = Arrays.asList(
      "Proton " + Version.version,
      "Source code repository " + Version.repoUrl + " revision " + Version.revision,
      "Compiled by " + Version.user + " on " + Version.date);

  private static List<String> captureLines(boolean stderr, Runnable action) {
    PrintStream saved = stderr ? System.err : System.out;
    ByteArrayOutputStream buffer = new ByteArrayOutputStream();
    PrintStream capture = new PrintStream(buffer, true);
    if (stderr) {
      System.setErr(capture);
    } else {
      System.setOut(capture);
    }
    try {
      action.run();
    } finally {
      if (stderr) {
        System.setErr(saved);
      } else {
        System.setOut(saved);
      }
    }
    return Arrays.asList(buffer.toString().split("\\R"));
  }

  @Test
  void mainPrintsTheThreeLines() {
    assertEquals(EXPECTED, captureLines(false, () -> VersionInfo.main(new String[0])));
  }

  @Test
  void logVersionLogsEachLineAtInfo() {
    // slf4j-simple writes "[thread] LEVEL logger - message" to standard error.
    List<String> logged = captureLines(true, VersionInfo::logVersion);
    assertEquals(
        EXPECTED.stream()
            .map(line -> "INFO io.proton.common.VersionInfo - " + line)
            .collect(Collectors.toList()),
        logged.stream().map(l -> l.substring(l.indexOf("] ") + 2)).collect(Collectors.toList()));
  }
}

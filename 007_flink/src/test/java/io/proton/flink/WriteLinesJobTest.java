package io.proton.flink;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.util.Arrays;
import java.util.List;
import java.util.UUID;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;

class WriteLinesJobTest {

  /** The README's job, with its own configuration: FileSink commits through the writer. */
  @Test
  void fileSinkLinesLandOnProton() throws Exception {
    PrintStream saved = System.out;
    ByteArrayOutputStream printed = new ByteArrayOutputStream();
    System.setOut(new PrintStream(printed, true));
    try {
      // A random directory keeps files from earlier runs out of the listing.
      WriteLinesJob.main(new String[] {"conf", "proton://demo/" + UUID.randomUUID(), "a", "b"});
    } finally {
      System.setOut(saved);
    }
    // Each printed line reads "path: line", so the text after the last ": " is the written line.
    List<String> lines = Arrays.stream(printed.toString().split("\\R"))
        .map(line -> line.substring(line.lastIndexOf(": ") + 2))
        .collect(Collectors.toList());
    assertEquals(List.of("a", "b"), lines);
  }
}

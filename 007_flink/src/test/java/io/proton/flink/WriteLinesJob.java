package io.proton.flink;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;

import org.apache.flink.api.common.serialization.SimpleStringEncoder;
import org.apache.flink.configuration.Configuration;
import org.apache.flink.configuration.GlobalConfiguration;
import org.apache.flink.connector.file.sink.FileSink;
import org.apache.flink.core.fs.FileStatus;
import org.apache.flink.core.fs.FileSystem;
import org.apache.flink.core.fs.Path;
import org.apache.flink.streaming.api.environment.StreamExecutionEnvironment;

/**
 * The README's example: in a local MiniCluster, a FileSink writes the given lines to a proton://
 * directory, then every file that landed there is printed line by line.
 *
 * <p>Arguments: the Flink configuration directory, the proton:// directory, the lines.
 */
public class WriteLinesJob {

  public static void main(String[] args) throws Exception {
    Configuration conf = GlobalConfiguration.loadConfiguration(args[0]);
    FileSystem.initialize(conf, null);
    Path dir = new Path(args[1]);
    StreamExecutionEnvironment env = StreamExecutionEnvironment.getExecutionEnvironment(conf);
    env.fromData(Arrays.copyOfRange(args, 2, args.length))
        .sinkTo(FileSink.forRowFormat(dir, new SimpleStringEncoder<String>()).build());
    env.execute("Write lines to " + dir);
    print(dir.getFileSystem(), dir);
  }

  private static void print(FileSystem fs, Path dir) throws IOException {
    for (FileStatus status : fs.listStatus(dir)) {
      Path path = status.getPath();
      if (status.isDir()) {
        print(fs, path);
      } else if (!path.getName().startsWith(".")) {
        try (BufferedReader in = new BufferedReader(
            new InputStreamReader(fs.open(path), StandardCharsets.UTF_8))) {
          in.lines().forEach(line -> System.out.println(path + ": " + line));
        }
      }
    }
  }
}

package io.proton.flink;

import io.proton.fs.ProtonFileSystem;

import org.apache.hadoop.fs.FileSystem;

/** The factory Flink loads as a service for proton:// URIs. */
public class ProtonFlinkFileSystemFactory extends FlinkFileSystemFactory {

  @Override
  public String getScheme() {
    return "proton";
  }

  @Override
  FileSystem createHadoopFileSystem() {
    return new ProtonFileSystem();
  }
}

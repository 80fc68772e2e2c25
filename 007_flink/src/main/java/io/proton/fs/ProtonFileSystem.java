package io.proton.fs;

import org.apache.hadoop.fs.FileSystem;
import org.apache.hadoop.fs.FilterFileSystem;

/** Hadoop file system for proton:// that hands every call to its CoreFileSystem. */
public class ProtonFileSystem extends FilterFileSystem {

  public ProtonFileSystem() {
    super(new CoreFileSystem());
  }

  public FileSystem getDelegateFs() {
    return fs;
  }
}

package io.proton.common.object;

import org.apache.hadoop.fs.Path;

public final class ObjectUtils {

  private ObjectUtils() {}

  /** "dir/file" becomes the unqualified "/dir/file". */
  public static Path keyToPath(String key) {
    return new Path("/" + key);
  }

  /** Scheme and authority are dropped: "proton://bucket/dir/file" becomes "dir/file". */
  public static String pathToKey(Path path) {
    String p = path.toUri().getPath();
    return p.startsWith("/") ? p.substring(1) : p;
  }
}

package io.proton.common.util;

import java.net.URI;

import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.fs.FileSystem;

public final class FSUtils {

  private FSUtils() {}

  /**
   * The file system's own URI, scheme://authority/, with whatever part is missing taken from the
   * configured default file system.
   */
  public static URI normalizeURI(URI uri, Configuration conf) {
    URI defaultUri = FileSystem.getDefaultUri(conf);
    String scheme = uri.getScheme() != null ? uri.getScheme() : defaultUri.getScheme();
    String authority = uri.getAuthority() != null ? uri.getAuthority() : defaultUri.getAuthority();
    return URI.create(scheme + "://" + (authority == null ? "" : authority) + "/");
  }
}

/*
 * Completes multipart uploads by committing the file through a metadata client taken from the core
 * file system, not through object storage as the parent class does. All other storage operations
 * are inherited unchanged.
 */
package io.proton.flink;

import io.proton.common.object.Part;
import io.proton.core.bfs.object.ObjectCommitData;
import io.proton.core.meta.client.MetaClient;
import io.proton.fs.CoreFileSystem;
import io.proton.fs.ProtonFileSystem;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.net.URI;
import java.util.List;

import org.apache.hadoop.fs.FileSystem;

public class CachedStorageHelper extends StorageHelper {

  private static final int PERMISSION_MODE = 0777;
  private final MetaClient metaClient;

  public CachedStorageHelper(FileSystem fs, URI uri) {
    super(fs, uri);
    CoreFileSystem coreFs;
    // A ProtonFileSystem is unwrapped to its delegate and cast to CoreFileSystem. Any other file
    // system type fails construction, since it gives no metadata client.
    if (fs instanceof ProtonFileSystem) {
      coreFs = (CoreFileSystem) ((ProtonFileSystem) fs).getDelegateFs();
    } else if (fs instanceof CoreFileSystem) {
      coreFs = (CoreFileSystem) fs;
    } else {
      throw new IllegalStateException(
          "The fs should be ProtonFileSystem or CoreFileSystem if enable cache, but got "
              + fs.getClass());
    }
    this.metaClient = coreFs.metaClient();
  }

  @Override
  public void completeMultipartUpload(String objectKey, String uploadId, List<Part> parts) {
    ObjectCommitData commitData = new ObjectCommitData(objectKey, uploadId, parts);
    // The committed length is the sum of every part's size. For example, parts of 5 MB and 3 MB
    // give 8 MB.
    long totalBytes = 0;
    for (Part p : parts) {
      totalBytes += p.size();
    }
    try {
      metaClient.commitFile(
          keyToPath(objectKey).toString(), PERMISSION_MODE, true, commitData, totalBytes);
    } catch (IOException e) {
      throw new UncheckedIOException(e);
    }
  }
}

package io.proton.core.meta.client;

import io.proton.common.object.ObjectStorage;
import io.proton.core.bfs.object.ObjectCommitData;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.attribute.PosixFilePermissions;

import org.apache.hadoop.fs.permission.FsPermission;

/**
 * Stand-in for the client of Proton's metadata service, which can't be had here: a commit
 * completes the upload on the bucket's object storage, as the service would, checks the
 * file's length and gives it the mode.
 */
public class MetaClient {

  private final ObjectStorage storage;
  private final File bucketDir;

  public MetaClient(ObjectStorage storage, File bucketDir) {
    this.storage = storage;
    this.bucketDir = bucketDir;
  }

  public void commitFile(
      String path, int permission, boolean overwrite, ObjectCommitData commitData, long length)
      throws IOException {
    storage.completeUpload(commitData.key(), commitData.uploadId(), commitData.parts());
    File file = new File(bucketDir, commitData.key());
    long committed = file.length();
    if (committed != length) {
      throw new IOException(
          String.format("Committed %s has %d bytes, expected %d", path, committed, length));
    }
    Files.setPosixFilePermissions(
        file.toPath(),
        PosixFilePermissions.fromString(new FsPermission((short) (permission & 0777)).toString()));
  }
}

/*
 * Finishes a multipart upload from a commit point by handing its key, upload ID and parts to the
 * StorageHelper. commitAfterRecovery tolerates a failed completion when the target file already
 * exists with the recorded byte count, so a commit replayed after a restore does not fail.
 */
package io.proton.flink.writer;

import io.proton.flink.StorageHelper;

import java.io.IOException;

import org.apache.flink.core.fs.FileSystem;
import org.apache.flink.core.fs.Path;
import org.apache.flink.core.fs.RecoverableFsDataOutputStream;

/** Completes a multipart upload whose parts are all uploaded. */
public class MultipartCommitter implements RecoverableFsDataOutputStream.Committer {

  private final StorageHelper storageHelper;
  private final MultipartRecoverable recoverable;

  MultipartCommitter(StorageHelper storageHelper, MultipartRecoverable recoverable) {
    this.storageHelper = storageHelper;
    this.recoverable = recoverable;
  }

  @Override
  public void commit() throws IOException {
    storageHelper.completeMultipartUpload(
        recoverable.key(), recoverable.uploadId(), recoverable.parts());
  }

  /** Also succeeds when an earlier commit already completed the upload as a file of this size. */
  @Override
  public void commitAfterRecovery() throws IOException {
    try {
      commit();
    } catch (RuntimeException e) {
      // The key is turned back into a path and wrapped as a Flink Path, so the file can be checked
      // through Flink's file system for its scheme.
      Path path = new Path(storageHelper.keyToPath(recoverable.key()).toUri());
      FileSystem fs = path.getFileSystem();
      // Only a RuntimeException reaches this check, and an IOException from commit passes through
      // unchanged. Parts of 4, 4 and 3 bytes need an 11-byte file; anything else rethrows with the
      // first failure as the cause.
      if (!fs.exists(path) || fs.getFileStatus(path).getLen() != recoverable.numBytesInParts()) {
        throw new IOException("Cannot commit " + path + " after recovery", e);
      }
    }
  }

  @Override
  public MultipartRecoverable getRecoverable() {
    return recoverable;
  }
}

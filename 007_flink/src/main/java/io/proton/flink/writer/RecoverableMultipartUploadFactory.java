/*
 * Creates RecoverableMultipartUpload objects that share one upload thread pool and one per-stream
 * concurrency limit. A new upload starts a multipart upload for the path's key with no parts. A
 * recovered upload takes its key, upload ID, parts and byte count from a resume point and
 * downloads that point's tail object into a local temp file.
 */
package io.proton.flink.writer;

import io.proton.flink.StorageHelper;

import java.io.File;
import java.io.IOException;
import java.util.Collections;
import java.util.concurrent.ExecutorService;

import org.apache.flink.core.fs.Path;
import org.apache.flink.core.fs.RefCountedFileWithStream;
import org.apache.flink.util.function.FunctionWithException;

/** Starts multipart uploads, or takes them up again from a resume point. */
public class RecoverableMultipartUploadFactory {

  private final StorageHelper storageHelper;
  private final FunctionWithException<File, RefCountedFileWithStream, IOException> tmpFileCreator;
  private final int maxConcurrentUploadsPerStream;
  private final ExecutorService uploadThreadPool;

  public RecoverableMultipartUploadFactory(
      StorageHelper storageHelper,
      FunctionWithException<File, RefCountedFileWithStream, IOException> tmpFileCreator,
      int maxConcurrentUploadsPerStream,
      ExecutorService uploadThreadPool) {
    this.storageHelper = storageHelper;
    this.tmpFileCreator = tmpFileCreator;
    this.maxConcurrentUploadsPerStream = maxConcurrentUploadsPerStream;
    this.uploadThreadPool = uploadThreadPool;
  }

  RecoverableMultipartUpload getNewRecoverableUpload(Path path) {
    String key = StorageHelper.pathToKey(path);
    // The multipart upload is started before any byte is written, so even an empty file has an
    // upload ID to complete.
    return new RecoverableMultipartUpload(
        storageHelper,
        uploadThreadPool,
        maxConcurrentUploadsPerStream,
        key,
        storageHelper.startMultipartUpload(key),
        Collections.emptyList(),
        0,
        null);
  }

  /** The tail object, if any, is downloaded into a new temp file. */
  RecoverableMultipartUpload recoverRecoverableUpload(MultipartRecoverable recoverable)
      throws IOException {
    File tail = null;
    if (recoverable.tailKey() != null) {
      // Called with null to get a new temp file. Its stream is closed at once because only the
      // file is needed, as the download target that the output stream later restores its buffer
      // from.
      RefCountedFileWithStream tmpFile = tmpFileCreator.apply(null);
      tmpFile.getStream().close();
      tail = tmpFile.getFile();
      // The recorded tail length goes along, and the tests show that a length not matching the
      // object ends in IOException.
      storageHelper.downloadObjectToLocal(recoverable.tailKey(), tail, recoverable.tailLength());
    }
    // The recorded parts become completed futures in the upload, so later snapshots return them
    // without uploading again.
    return new RecoverableMultipartUpload(
        storageHelper,
        uploadThreadPool,
        maxConcurrentUploadsPerStream,
        recoverable.key(),
        recoverable.uploadId(),
        recoverable.parts(),
        recoverable.numBytesInParts(),
        tail);
  }
}

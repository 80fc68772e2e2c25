package io.proton.flink.writer;

import io.proton.common.object.Part;
import io.proton.flink.StorageHelper;

import java.io.File;
import java.io.IOException;
import java.io.InterruptedIOException;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CompletionException;
import java.util.concurrent.Executor;
import java.util.concurrent.Semaphore;

import javax.annotation.Nullable;

import org.apache.flink.core.fs.RefCountedFSOutputStream;

/**
 * The state of one multipart upload: its parts, uploaded on the shared pool with at most
 * maxConcurrentUploads of them in flight, and the tail file fetched back on recovery.
 */
public class RecoverableMultipartUpload {

  private final StorageHelper storageHelper;
  private final Executor uploadThreadPool;
  private final Semaphore uploadSlots;
  private final String key;
  private final String uploadId;
  private final List<CompletableFuture<Part>> parts = new ArrayList<>();
  private long numBytesInParts;
  @Nullable private final File incompletePart;

  RecoverableMultipartUpload(
      StorageHelper storageHelper,
      Executor uploadThreadPool,
      int maxConcurrentUploads,
      String key,
      String uploadId,
      List<Part> uploadedParts,
      long numBytesInParts,
      @Nullable File incompletePart) {
    this.storageHelper = storageHelper;
    this.uploadThreadPool = uploadThreadPool;
    this.uploadSlots = new Semaphore(maxConcurrentUploads);
    this.key = key;
    this.uploadId = uploadId;
    uploadedParts.forEach(part -> parts.add(CompletableFuture.completedFuture(part)));
    this.numBytesInParts = numBytesInParts;
    this.incompletePart = incompletePart;
  }

  @Nullable
  File incompletePart() {
    return incompletePart;
  }

  long numBytesInParts() {
    return numBytesInParts;
  }

  /** Takes over the file: it is closed now and released once its part is uploaded. */
  void uploadPart(RefCountedFSOutputStream file) throws IOException {
    file.flush();
    file.close();
    try {
      uploadSlots.acquire();
    } catch (InterruptedException e) {
      Thread.currentThread().interrupt();
      throw new InterruptedIOException("Interrupted while waiting to upload a part of " + key);
    }
    int partNum = parts.size() + 1;
    numBytesInParts += file.getPos();
    parts.add(
        CompletableFuture.supplyAsync(
            () -> {
              try {
                return storageHelper.uploadPart(file.getInputFile(), key, uploadId, partNum);
              } finally {
                file.release();
                uploadSlots.release();
              }
            },
            uploadThreadPool));
  }

  /** Waits for the parts in flight; a non-empty tail is stored as an object of its own. */
  MultipartRecoverable snapshot(@Nullable RefCountedFSOutputStream tail) throws IOException {
    List<Part> uploaded = new ArrayList<>();
    for (CompletableFuture<Part> part : parts) {
      try {
        uploaded.add(part.join());
      } catch (CompletionException e) {
        throw new IOException("Uploading a part of " + key + " failed", e.getCause());
      }
    }
    if (tail == null || tail.getPos() == 0) {
      return new MultipartRecoverable(key, uploadId, uploaded, numBytesInParts, null, 0);
    }
    int slash = key.lastIndexOf('/');
    String tailKey =
        key.substring(0, slash + 1) + "." + key.substring(slash + 1) + "." + UUID.randomUUID()
            + ".tail";
    storageHelper.uploadObjectFromLocal(tailKey, tail.getInputFile());
    return new MultipartRecoverable(
        key, uploadId, uploaded, numBytesInParts, tailKey, tail.getPos());
  }

  /** Waits for all parts; the tail must have gone up as the last one. */
  MultipartCommitter committer() throws IOException {
    return new MultipartCommitter(storageHelper, snapshot(null));
  }
}

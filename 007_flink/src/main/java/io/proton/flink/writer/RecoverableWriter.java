/*
 * Implements Flink's RecoverableWriter by delegation. open and recover wrap a new or recovered
 * RecoverableMultipartUpload in a RecoverableMultipartOutputStream. recoverForCommit rebuilds the
 * stream from a point and closes it for commit at once. A single MultipartRecoverableSerializer
 * covers both kinds of point. Each resume point with a tail leaves an object in the bucket until
 * cleanupRecoverableState deletes it.
 */
package io.proton.flink.writer;

import io.proton.flink.StorageHelper;

import java.io.File;
import java.io.IOException;

import org.apache.flink.core.fs.Path;
import org.apache.flink.core.fs.RecoverableFsDataOutputStream;
import org.apache.flink.core.fs.RefCountedFileWithStream;
import org.apache.flink.core.io.SimpleVersionedSerializer;
import org.apache.flink.util.function.FunctionWithException;

/**
 * Flink's exactly-once writer over multipart uploads: data goes up in parts of uploadPartSize, and a
 * file appears only when its upload is completed on commit.
 */
public class RecoverableWriter implements org.apache.flink.core.fs.RecoverableWriter {

  private final StorageHelper storageHelper;
  private final RecoverableMultipartUploadFactory uploadFactory;
  private final FunctionWithException<File, RefCountedFileWithStream, IOException> tmpFileCreator;
  private final long uploadPartSize;

  public RecoverableWriter(
      StorageHelper storageHelper,
      RecoverableMultipartUploadFactory uploadFactory,
      FunctionWithException<File, RefCountedFileWithStream, IOException> tmpFileCreator,
      long uploadPartSize) {
    this.storageHelper = storageHelper;
    this.uploadFactory = uploadFactory;
    this.tmpFileCreator = tmpFileCreator;
    this.uploadPartSize = uploadPartSize;
  }

  @Override
  public RecoverableFsDataOutputStream open(Path path) throws IOException {
    return new RecoverableMultipartOutputStream(
        uploadFactory.getNewRecoverableUpload(path), tmpFileCreator, uploadPartSize);
  }

  @Override
  public RecoverableFsDataOutputStream recover(ResumeRecoverable resumable) throws IOException {
    // The cast expects a point produced by this writer; any other type fails with
    // ClassCastException.
    return new RecoverableMultipartOutputStream(
        uploadFactory.recoverRecoverableUpload((MultipartRecoverable) resumable),
        tmpFileCreator,
        uploadPartSize);
  }

  @Override
  public boolean requiresCleanupOfRecoverableState() {
    // True because a persisted point with a tail leaves an object behind that only cleanup
    // removes.
    return true;
  }

  /** Deletes the tail object that the resume point stored. */
  @Override
  public boolean cleanupRecoverableState(ResumeRecoverable resumable) throws IOException {
    String tailKey = ((MultipartRecoverable) resumable).tailKey();
    // A point without a tail has nothing to delete and counts as cleaned up; otherwise the result
    // is deleteFile's.
    return tailKey == null || storageHelper.deleteFile(tailKey);
  }

  @Override
  public RecoverableFsDataOutputStream.Committer recoverForCommit(CommitRecoverable resumable)
      throws IOException {
    // A commit point has no tail, so the recovered stream's buffer is empty. closeForCommit then
    // uploads nothing more and only wraps the recorded parts in a committer.
    return recover((MultipartRecoverable) resumable).closeForCommit();
  }

  @Override
  @SuppressWarnings({"unchecked", "rawtypes"})
  public SimpleVersionedSerializer<CommitRecoverable> getCommitRecoverableSerializer() {
    // The raw cast lets the one MultipartRecoverable serializer stand for CommitRecoverable, since
    // every point this writer hands out is a MultipartRecoverable.
    return (SimpleVersionedSerializer) MultipartRecoverableSerializer.INSTANCE;
  }

  @Override
  @SuppressWarnings({"unchecked", "rawtypes"})
  public SimpleVersionedSerializer<ResumeRecoverable> getResumeRecoverableSerializer() {
    return (SimpleVersionedSerializer) MultipartRecoverableSerializer.INSTANCE;
  }

  @Override
  public boolean supportsResume() {
    return true;
  }
}

/*
 * Writes land in a local temp buffer file. Once the buffer holds partSize bytes, it goes to the
 * RecoverableMultipartUpload as the next part and a fresh buffer is opened. persist snapshots the
 * upload with the current buffer as its tail. closeForCommit sends any remaining bytes as a last
 * part, then returns the committer. The stream owns only the current buffer, because handed-over
 * buffers belong to the upload.
 */
package io.proton.flink.writer;

import java.io.File;
import java.io.IOException;

import org.apache.flink.core.fs.RecoverableFsDataOutputStream;
import org.apache.flink.core.fs.RefCountedBufferingFileStream;
import org.apache.flink.core.fs.RefCountedFileWithStream;
import org.apache.flink.util.function.FunctionWithException;

/** Buffers in temp files and uploads each full buffer as the next part. */
public class RecoverableMultipartOutputStream extends RecoverableFsDataOutputStream {

  private final RecoverableMultipartUpload upload;
  private final FunctionWithException<File, RefCountedFileWithStream, IOException> tmpFileCreator;
  private final long partSize;
  private RefCountedBufferingFileStream buffer;

  RecoverableMultipartOutputStream(
      RecoverableMultipartUpload upload,
      FunctionWithException<File, RefCountedFileWithStream, IOException> tmpFileCreator,
      long partSize)
      throws IOException {
    this.upload = upload;
    this.tmpFileCreator = tmpFileCreator;
    this.partSize = partSize;
    // After recovery the downloaded tail file becomes the buffer again, so new bytes are appended
    // after the restored ones.
    File tail = upload.incompletePart();
    this.buffer =
        tail == null
            ? RefCountedBufferingFileStream.openNew(tmpFileCreator)
            : RefCountedBufferingFileStream.restore(tmpFileCreator, tail);
  }

  @Override
  public void write(int b) throws IOException {
    buffer.write(b);
    uploadIfFull();
  }

  @Override
  public void write(byte[] b, int off, int len) throws IOException {
    buffer.write(b, off, len);
    uploadIfFull();
  }

  private void uploadIfFull() throws IOException {
    // Checked after each write, so one large write can yield a part bigger than partSize. With
    // partSize 4, ten single-byte writes give parts of 4 and 4, with 2 bytes left buffered.
    if (buffer.getPos() >= partSize) {
      upload.uploadPart(buffer);
      buffer = RefCountedBufferingFileStream.openNew(tmpFileCreator);
    }
  }

  @Override
  public long getPos() {
    // Two 4-byte parts plus 2 buffered bytes give 8 + 2 = 10.
    return upload.numBytesInParts() + buffer.getPos();
  }

  @Override
  public void flush() throws IOException {
    buffer.flush();
  }

  @Override
  public void sync() throws IOException {
    buffer.sync();
  }

  @Override
  public MultipartRecoverable persist() throws IOException {
    // The flush comes first so that the tail object snapshot stores holds every byte written.
    buffer.flush();
    return upload.snapshot(buffer);
  }

  @Override
  public MultipartCommitter closeForCommit() throws IOException {
    // An empty buffer is not sent. With no data at all the part list stays empty, and the writer
    // test shows the commit then gives a 0-byte file.
    if (buffer.getPos() > 0) {
      upload.uploadPart(buffer);
    } else {
      close();
    }
    return upload.committer();
  }

  /** Drops the buffer; the upload stays, to be resumed from a persisted point. */
  @Override
  public void close() {
    buffer.close();
    buffer.release();
  }
}

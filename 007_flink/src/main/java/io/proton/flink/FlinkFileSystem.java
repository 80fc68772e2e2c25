/*
 * Adapts a Hadoop file system for Flink as an object store whose recoverable writer sends data as
 * multipart uploads. The constructor fixes the part size, the concurrency limit, a temp-file
 * creator rooted in the local temp directory, and one worker pool. Each call to
 * createRecoverableWriter builds a new upload factory and writer that share these, so all writers
 * from one instance use the same thread pool.
 */
package io.proton.flink;

import io.proton.common.util.ThreadPools;
import org.apache.flink.core.fs.RefCountedFileWithStream;
import org.apache.flink.core.fs.RefCountedTmpFileCreator;
import io.proton.flink.writer.RecoverableMultipartUploadFactory;
import com.google.common.base.Preconditions;
import org.apache.flink.runtime.fs.hdfs.HadoopFileSystem;

import java.io.File;
import java.io.IOException;
import java.util.concurrent.ExecutorService;

import javax.annotation.Nullable;

import org.apache.flink.core.fs.FileSystemKind;
import org.apache.flink.core.fs.RecoverableWriter;
import org.apache.flink.util.function.FunctionWithException;
import org.apache.hadoop.fs.FileSystem;

public class FlinkFileSystem extends HadoopFileSystem {

  private static final String UPLOAD_THREAD_POOL_PREFIX = "flink-fs-upload-thread-pool";
  private final long uploadPartSize;
  private final int maxConcurrentUploadsPerStream;

  private final FunctionWithException<File, RefCountedFileWithStream, IOException> tmpFileCreator;
  private final StorageHelper storageHelper;
  private final String localTmpDir;
  private final ExecutorService uploadThreadPool;

  public FlinkFileSystem(
      FileSystem fileSystem,
      long uploadPartSize,
      int maxConcurrentUploadsPerStream,
      String localTmpDir,
      @Nullable StorageHelper storageHelper) {
    super(fileSystem);
    this.uploadPartSize = uploadPartSize;
    this.maxConcurrentUploadsPerStream = maxConcurrentUploadsPerStream;
    this.localTmpDir = Preconditions.checkNotNull(localTmpDir);
    // May be null; it is passed as is to every writer and upload factory.
    this.storageHelper = storageHelper;
    this.tmpFileCreator = RefCountedTmpFileCreator.inDirectories(new File(localTmpDir));
    // The pool size equals the per-stream upload limit, even though every writer created from this
    // instance shares the pool.
    this.uploadThreadPool =
        ThreadPools.newWorkerPool(UPLOAD_THREAD_POOL_PREFIX, maxConcurrentUploadsPerStream);
  }

  @Override
  public RecoverableWriter createRecoverableWriter() {
    RecoverableMultipartUploadFactory uploadFactory =
        new RecoverableMultipartUploadFactory(
            storageHelper,
            tmpFileCreator,
            maxConcurrentUploadsPerStream,
            uploadThreadPool);
    return new io.proton.flink.writer.RecoverableWriter(
        storageHelper, uploadFactory, tmpFileCreator, uploadPartSize);
  }

  @Override
  public FileSystemKind getKind() {
    // Reported as an object store whatever the wrapped Hadoop file system's type.
    return FileSystemKind.OBJECT_STORE;
  }

  public String localTmpDir() {
    return localTmpDir;
  }
}

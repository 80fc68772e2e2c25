/*
 * Gives the recoverable writer its storage operations. Whole-object reads, writes and deletes go
 * through the Hadoop file system. Multipart uploads go straight to an ObjectStorage client built
 * from the URI's scheme and authority and the file system's configuration. Keys and paths are
 * converted with ObjectUtils, and keyToPath here also qualifies the path against the file system.
 */
package io.proton.flink;

import io.proton.common.object.ObjectStorage;
import io.proton.common.object.ObjectStorageFactory;
import io.proton.common.object.ObjectUtils;
import io.proton.common.object.Part;
import org.apache.commons.io.IOUtils;
import org.apache.flink.runtime.fs.hdfs.HadoopFileSystem;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UncheckedIOException;
import java.net.URI;
import java.nio.file.Files;
import java.util.List;

import org.apache.hadoop.fs.FSDataInputStream;
import org.apache.hadoop.fs.FSDataOutputStream;
import org.apache.hadoop.fs.FileSystem;
import org.apache.hadoop.fs.Path;

public class StorageHelper {
  private final FileSystem fs;

  protected final ObjectStorage storage;

  public StorageHelper(FileSystem fs, URI uri) {
    this.fs = fs;
    this.storage =
        ObjectStorageFactory.create(uri.getScheme(), uri.getAuthority(), fs.getConf());
  }

  public boolean deleteFile(String key) throws IOException {
    // Non-recursive delete; the return value comes straight from the file system.
    return fs.delete(ObjectUtils.keyToPath(key), false);
  }

  public String startMultipartUpload(String key) {
    return storage.createMultipartUpload(key).uploadId();
  }

  public Part uploadPart(File file, String objectName, String uploadId, int partNum) {
    return storage.uploadPart(
        objectName,
        uploadId,
        partNum,
        () -> new BufferedInputStream(uncheckedFileInputStream(file)),
        file.length());
  }

  public void completeMultipartUpload(String objectKey, String uploadId, List<Part> parts) {
    storage.completeUpload(objectKey, uploadId, parts);
  }

  public void abortMultipartUpload(String key, String uploadId) {
    storage.abortMultipartUpload(key, uploadId);
  }

  public void uploadObjectFromLocal(String key, File sourceFile) throws IOException {
    try (FSDataOutputStream out = fs.create(ObjectUtils.keyToPath(key));
        InputStream in = uncheckedFileInputStream(sourceFile)) {
      // Copies with a 32768-byte buffer. Both streams close when the block exits, including on
      // failure.
      IOUtils.copy(in, out, 32768);
    }
  }

  public void downloadObjectToLocal(String key, File targetFile, long expectedDataSize)
      throws IOException {
    // Stays 0 if opening or copying throws, but the exception then propagates before the length
    // check.
    long totalCopyBytes = 0;
    try (OutputStream outStream = Files.newOutputStream(targetFile.toPath());
        FSDataInputStream inStream = fs.open(ObjectUtils.keyToPath(key))) {
      totalCopyBytes = IOUtils.copy(inStream, outStream, 32768);
    }
    // Both the copied count and the file on disk must match the expected size. On mismatch the
    // partial file is left in place.
    if (totalCopyBytes != expectedDataSize || totalCopyBytes != targetFile.length()) {
      throw new IOException(
          String.format(
              "Error recovering writer: Downloading the last data chunk file gives incorrect length. "
                  + "File=%d bytes, Stream=%d bytes",
              targetFile.length(), totalCopyBytes));
    }
  }

  public Path keyToPath(String key) {
    // Qualified with the file system's scheme and authority, unlike the unqualified paths used by
    // deleteFile, uploadObjectFromLocal and downloadObjectToLocal.
    return fs.makeQualified(ObjectUtils.keyToPath(key));
  }

  public static String pathToKey(org.apache.flink.core.fs.Path path) {
    return ObjectUtils.pathToKey(HadoopFileSystem.toHadoopPath(path));
  }

  public static InputStream uncheckedFileInputStream(File file) {
    try {
      return Files.newInputStream(file.toPath());
    } catch (IOException e) {
      // Wraps the checked exception so this method can be called inside the upload supplier
      // lambda.
      throw new UncheckedIOException(e);
    }
  }
}

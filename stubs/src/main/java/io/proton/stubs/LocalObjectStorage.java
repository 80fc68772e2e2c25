/*
 * Keeps objects as files under root/bucket, and each multipart upload as a directory under
 * root/.uploads that createMultipartUpload makes, uploadPart fills with one file per part number,
 * and completeUpload joins in part-number order before deleting it. After completion or abort,
 * calls with that uploadId throw IllegalStateException. A part's ETag here is the hex MD5 of its
 * bytes.
 */
package io.proton.stubs;

import io.proton.common.object.MultipartUpload;
import io.proton.common.object.ObjectStorage;
import io.proton.common.object.Part;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.security.DigestInputStream;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Comparator;
import java.util.HexFormat;
import java.util.List;
import java.util.UUID;
import java.util.function.Supplier;

import org.apache.commons.io.FileUtils;
import org.apache.hadoop.conf.Configuration;

/**
 * Stand-in for the object store behind proton://, which can't be had here: objects are the files
 * under {@code <root>/<bucket>/}, and the parts of an upload wait under
 * {@code <root>/.uploads/<uploadId>/} until completion or abort. The root is the ROOT_KEY setting.
 */
public class LocalObjectStorage implements ObjectStorage {

  public static final String ROOT_KEY = "proton.stubs.root";

  private final Path bucketDir;
  private final Path uploadsDir;

  public LocalObjectStorage(String bucket, Configuration conf) {
    Path root = Paths.get(conf.get(ROOT_KEY, ""));
    this.bucketDir = root.resolve(bucket);
    this.uploadsDir = root.resolve(".uploads");
  }

  @Override
  public MultipartUpload createMultipartUpload(String key) {
    String uploadId = UUID.randomUUID().toString();
    try {
      Files.createDirectories(uploadsDir.resolve(uploadId));
    } catch (IOException e) {
      throw new UncheckedIOException(e);
    }
    return new MultipartUpload(key, uploadId);
  }

  @Override
  public Part uploadPart(
      String key, String uploadId, int partNum, Supplier<InputStream> stream, long size) {
    try (DigestInputStream in = new DigestInputStream(stream.get(), MessageDigest.getInstance("MD5"))) {
      long copied =
          Files.copy(in, upload(uploadId).resolve(Integer.toString(partNum)),
              StandardCopyOption.REPLACE_EXISTING);
      if (copied != size) {
        throw new IOException(String.format("Part %d has %d bytes, not %d", partNum, copied, size));
      }
      return new Part(partNum, size, HexFormat.of().formatHex(in.getMessageDigest().digest()));
    } catch (IOException e) {
      throw new UncheckedIOException(e);
    } catch (NoSuchAlgorithmException e) {
      throw new IllegalStateException(e);
    }
  }

  @Override
  public void completeUpload(String key, String uploadId, List<Part> parts) {
    Path dir = upload(uploadId);
    Path target = bucketDir.resolve(key);
    try {
      Files.createDirectories(target.getParent());
      try (OutputStream out = Files.newOutputStream(target)) {
        for (Part part : parts.stream().sorted(Comparator.comparingInt(Part::num)).toList()) {
          Files.copy(dir.resolve(Integer.toString(part.num())), out);
        }
      }
      FileUtils.deleteDirectory(dir.toFile());
    } catch (IOException e) {
      throw new UncheckedIOException(e);
    }
  }

  @Override
  public void abortMultipartUpload(String key, String uploadId) {
    try {
      FileUtils.deleteDirectory(upload(uploadId).toFile());
    } catch (IOException e) {
      throw new UncheckedIOException(e);
    }
  }

  private Path upload(String uploadId) {
    Path dir = uploadsDir.resolve(uploadId);
    if (!Files.isDirectory(dir)) {
      throw new IllegalStateException("No such upload: " + uploadId);
    }
    return dir;
  }
}

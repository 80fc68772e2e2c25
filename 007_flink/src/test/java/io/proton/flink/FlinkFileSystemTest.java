package io.proton.flink;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import io.proton.common.object.Part;
import io.proton.flink.writer.MultipartRecoverable;
import io.proton.fs.ProtonFileSystem;

import java.io.File;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.attribute.PosixFilePermissions;
import java.util.List;

import org.apache.flink.configuration.Configuration;
import org.apache.flink.core.fs.FSDataOutputStream;
import org.apache.flink.core.fs.FileSystem;
import org.apache.flink.core.fs.FileSystemKind;
import org.apache.flink.core.fs.Path;
import org.apache.flink.core.fs.RecoverableFsDataOutputStream;
import org.apache.flink.core.fs.RecoverableWriter;
import org.apache.flink.core.io.SimpleVersionedSerializer;
import org.apache.hadoop.fs.LocalFileSystem;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class FlinkFileSystemTest {

  /**
   * The stub keeps this bucket's objects under root/bucket, as the file checks in
   * cachedCommitGoesThroughMetaClient show.
   */
  private static final URI BUCKET = URI.create("proton://bucket/");

  @TempDir File root;

  /** Loads proton:// as Flink does, with parts of 4 bytes. */
  private FlinkFileSystem load(boolean cache) throws IOException {
    Configuration conf = new Configuration();
    // Points the "proton" scheme at the stub through the OBJECT_STORAGE_IMPL key template.
    conf.setString("proton.object-storage.proton.impl", "io.proton.stubs.LocalObjectStorage");
    conf.setString("proton.stubs.root", root.getPath());
    // Four-byte parts make part boundaries easy to reach: ten bytes become two full parts and a
    // 2-byte tail.
    conf.setString("fs.proton.multipart.size", "4");
    conf.setString("proton.cache.enabled", Boolean.toString(cache));
    // flinkLoadsProtonAsObjectStore checks that this key does not reach the Hadoop configuration.
    conf.setString("other.key", "x");
    FileSystem.initialize(conf, null);
    return (FlinkFileSystem) FileSystem.get(BUCKET);
  }

  private static byte[] read(FileSystem fs, Path path) throws IOException {
    try (var in = fs.open(path)) {
      return in.readAllBytes();
    }
  }

  @Test
  void flinkLoadsProtonAsObjectStore() throws IOException {
    FlinkFileSystem fs = load(true);
    assertEquals(FileSystemKind.OBJECT_STORE, fs.getKind());
    org.apache.hadoop.fs.FileSystem hadoopFs = fs.getHadoopFileSystem();
    assertInstanceOf(ProtonFileSystem.class, hadoopFs);
    // The multipart size set in Flink's configuration arrives unchanged, as the string "4".
    assertEquals("4", hadoopFs.getConf().get("fs.proton.multipart.size"));
    assertEquals(null, hadoopFs.getConf().get("other.key"));
    assertInstanceOf(
        CachedStorageHelper.class, FlinkFileSystemFactory.createStorageHelper(hadoopFs, BUCKET));
    // Resolving a proton path through Flink gives a file system equal to the one loaded.
    assertEquals(fs, new Path("proton://bucket/a").getFileSystem());
  }

  @Test
  void fileOperations() throws IOException {
    FileSystem fs = load(false);
    Path file = new Path("proton://bucket/dir/a.txt");
    // Closing the stream is what makes the 5 bytes readable below.
    try (FSDataOutputStream out = fs.create(file, FileSystem.WriteMode.NO_OVERWRITE)) {
      out.write("hello".getBytes(StandardCharsets.UTF_8));
    }
    assertEquals("hello", new String(read(fs, file), StandardCharsets.UTF_8));
    assertEquals(5, fs.getFileStatus(file).getLen());
    Path moved = new Path("proton://bucket/dir/b.txt");
    assertTrue(fs.rename(file, moved));
    assertFalse(fs.exists(file));
    assertTrue(fs.mkdirs(new Path("proton://bucket/dir/sub")));
    // dir holds b.txt and the new sub directory, so the listing has two entries.
    assertEquals(2, fs.listStatus(new Path("proton://bucket/dir")).length);
    // Listing a file gives a single status, that of the file itself.
    assertEquals(moved, fs.listStatus(moved)[0].getPath());
    assertTrue(fs.delete(new Path("proton://bucket/dir"), true));
    assertFalse(fs.exists(moved));
  }

  @Test
  void writerResumesFromASerializedPointAndCommits() throws IOException {
    RecoverableWriter writer = load(false).createRecoverableWriter();
    Path path = new Path("proton://bucket/out/file");
    RecoverableFsDataOutputStream out = writer.open(path);
    // Single-byte writes: after the 4th and 8th bytes a part goes up, leaving "89" in the buffer.
    for (byte b : "0123456789".getBytes(StandardCharsets.UTF_8)) {
      out.write(b);
    }
    // persist waits for both parts and stores "89" as a separate tail object.
    MultipartRecoverable point = (MultipartRecoverable) out.persist();
    assertEquals(10, out.getPos());
    assertEquals(List.of(4L, 4L), point.parts().stream().map(Part::size).toList());
    assertEquals(2, point.tailLength());
    // close drops only the local buffer; the upload and the tail object remain for recovery.
    out.close();

    SimpleVersionedSerializer<RecoverableWriter.ResumeRecoverable> serializer =
        writer.getResumeRecoverableSerializer();
    byte[] bytes = serializer.serialize(point);
    // An equal record after the round trip means every field survived, the tail key included.
    assertEquals(point, serializer.deserialize(serializer.getVersion(), bytes));
    assertThrows(IOException.class, () -> serializer.deserialize(serializer.getVersion() + 1, bytes));

    // A writer from a fresh load recovers from the bytes alone, as it would after a restart.
    RecoverableWriter restored = load(false).createRecoverableWriter();
    out = restored.recover(serializer.deserialize(serializer.getVersion(), bytes));
    // This byte is appended after the restored "89", so the last part becomes "89!" and the parts
    // are 4, 4 and 3 bytes.
    out.write("!".getBytes(StandardCharsets.UTF_8));
    RecoverableWriter.CommitRecoverable commitPoint = out.closeForCommit().getRecoverable();
    restored.recoverForCommit(commitPoint).commit();
    assertEquals("0123456789!", new String(read(path.getFileSystem(), path), StandardCharsets.UTF_8));
    // Replayed after a restore, the commit finds the file already there.
    restored.recoverForCommit(commitPoint).commitAfterRecovery();

    // The tail object outlives the commit until cleanup deletes it.
    Path tail = new Path("proton://bucket/" + point.tailKey());
    assertTrue(path.getFileSystem().exists(tail));
    assertTrue(restored.cleanupRecoverableState(point));
    assertFalse(path.getFileSystem().exists(tail));

    Path empty = new Path("proton://bucket/out/empty");
    // An upload with no bytes at all commits as an empty file.
    writer.open(empty).closeForCommit().commit();
    assertEquals(0, empty.getFileSystem().getFileStatus(empty).getLen());
  }

  @Test
  void cachedCommitGoesThroughMetaClient() throws IOException {
    org.apache.hadoop.fs.FileSystem hadoopFs = load(true).getHadoopFileSystem();
    StorageHelper helper = FlinkFileSystemFactory.createStorageHelper(hadoopFs, BUCKET);
    File part = new File(root, "part");
    Files.writeString(part.toPath(), "hello");
    // Drives the cached helper directly: key "c", one 5-byte part, completed at once.
    String uploadId = helper.startMultipartUpload("c");
    Part first = helper.uploadPart(part, "c", uploadId, 1);
    helper.completeMultipartUpload("c", uploadId, List.of(first));
    assertEquals(5, new File(root, "bucket/c").length());
    // The committed file ends up with every permission bit set.
    assertEquals(
        "rwxrwxrwx",
        PosixFilePermissions.toString(
            Files.getPosixFilePermissions(root.toPath().resolve("bucket/c"))));

    // The metadata service checks the summed part sizes against the file it commits.
    String other = helper.startMultipartUpload("d");
    helper.uploadPart(part, "d", other, 1);
    // Same ETag as the real part but a declared size of 4 instead of 5, so only the size is wrong.
    List<Part> wrongSize = List.of(new Part(1, 4, first.eTag()));
    assertThrows(UncheckedIOException.class, () -> helper.completeMultipartUpload("d", other, wrongSize));

    LocalFileSystem foreign = org.apache.hadoop.fs.FileSystem.getLocal(hadoopFs.getConf());
    // A helper over the local file system rather than a proton one is refused.
    assertThrows(IllegalStateException.class, () -> new CachedStorageHelper(foreign, BUCKET));
  }

  @Test
  void storageHelperErrors() throws IOException {
    StorageHelper helper =
        FlinkFileSystemFactory.createStorageHelper(load(false).getHadoopFileSystem(), BUCKET);
    File local = new File(root, "local");
    Files.writeString(local.toPath(), "abc");
    helper.uploadObjectFromLocal("obj", local);
    // Asking for 4 bytes of a 3-byte object fails, and the message reports both counts.
    IOException e =
        assertThrows(IOException.class, () -> helper.downloadObjectToLocal("obj", local, 4));
    assertTrue(e.getMessage().endsWith("File=3 bytes, Stream=3 bytes"));

    String uploadId = helper.startMultipartUpload("aborted");
    Part part = helper.uploadPart(local, "aborted", uploadId, 1);
    helper.abortMultipartUpload("aborted", uploadId);
    // After an abort, completing with a part uploaded earlier fails.
    assertThrows(RuntimeException.class,
        () -> helper.completeMultipartUpload("aborted", uploadId, List.of(part)));
    assertTrue(helper.deleteFile("obj"));
  }
}

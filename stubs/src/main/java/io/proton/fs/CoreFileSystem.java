package io.proton.fs;

import io.proton.common.object.ObjectStorageFactory;
import io.proton.core.meta.client.MetaClient;
import io.proton.stubs.LocalObjectStorage;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.net.URI;

import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.fs.FileStatus;
import org.apache.hadoop.fs.Path;
import org.apache.hadoop.fs.RawLocalFileSystem;

/**
 * Stand-in for Proton's core file system, which can't be had here: proton://bucket/ over the
 * local directory {@code <root>/<bucket>/} that LocalObjectStorage writes objects to, with
 * statuses that show proton:// paths.
 */
public class CoreFileSystem extends RawLocalFileSystem {

  private URI uri;
  private File bucketDir;
  private MetaClient metaClient;

  @Override
  public void initialize(URI name, Configuration conf) throws IOException {
    super.initialize(name, conf);
    uri = URI.create(name.getScheme() + "://" + name.getAuthority());
    bucketDir = new File(conf.get(LocalObjectStorage.ROOT_KEY, ""), name.getAuthority());
    if (!bucketDir.isDirectory() && !bucketDir.mkdirs()) {
      throw new IOException("Cannot create " + bucketDir);
    }
    setWorkingDirectory(new Path(uri + "/"));
    metaClient =
        new MetaClient(
            ObjectStorageFactory.create(name.getScheme(), name.getAuthority(), conf), bucketDir);
  }

  @Override
  public URI getUri() {
    // Also called from the superclass constructor, before initialize.
    return uri == null ? super.getUri() : uri;
  }

  @Override
  public File pathToFile(Path path) {
    return new File(bucketDir, makeQualified(path).toUri().getPath());
  }

  @Override
  public FileStatus getFileStatus(Path f) throws IOException {
    File file = pathToFile(f);
    if (!file.exists()) {
      throw new FileNotFoundException("File " + f + " does not exist");
    }
    return new FileStatus(file.length(), file.isDirectory(), 1, getDefaultBlockSize(f),
        file.lastModified(), makeQualified(f));
  }

  @Override
  public FileStatus[] listStatus(Path f) throws IOException {
    // The superclass lists a directory through getFileStatus, but not a single file.
    return pathToFile(f).isFile() ? new FileStatus[] {getFileStatus(f)} : super.listStatus(f);
  }

  public MetaClient metaClient() {
    return metaClient;
  }
}

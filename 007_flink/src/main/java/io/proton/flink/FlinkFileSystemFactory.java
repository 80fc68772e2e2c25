/*
 * Builds Flink file systems for one scheme. Flink configuration arrives through configure, and its
 * matching keys are copied into a fresh Hadoop configuration. A subclass-supplied Hadoop file
 * system is initialized with that configuration. The result is wrapped in a FlinkFileSystem
 * together with the part size, the upload concurrency, the first local temp directory and a
 * storage helper chosen by the cache setting. configure must run before create, because create
 * reads the temp directories and both upload options from the stored Flink configuration.
 */
package io.proton.flink;

import io.proton.common.conf.ConfKeys;
import io.proton.common.util.FSUtils;
import com.google.common.base.Preconditions;

import java.io.IOException;
import java.net.URI;

import org.apache.flink.configuration.ConfigOption;
import org.apache.flink.configuration.ConfigOptions;
import org.apache.flink.configuration.Configuration;
import org.apache.flink.configuration.ConfigurationUtils;
import org.apache.flink.core.fs.FileSystemFactory;
import org.apache.hadoop.fs.FileSystem;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public abstract class FlinkFileSystemFactory implements FileSystemFactory {
  private static final Logger LOG = LoggerFactory.getLogger(FlinkFileSystemFactory.class);

  /**
   * Null until configure is called. hadoopConf handles null by returning a new default Hadoop
   * configuration.
   */
  private Configuration flinkConfig;

  abstract FileSystem createHadoopFileSystem();

  @Override
  public void configure(Configuration config) {
    this.flinkConfig = config;
  }

  @Override
  public org.apache.flink.core.fs.FileSystem create(URI uri) throws IOException {
    org.apache.hadoop.conf.Configuration hadoopConfig = hadoopConf();
    FileSystem fs = createHadoopFileSystem();
    // The URI is normalized against the copied Hadoop settings before initialization. The storage
    // helper below receives the URI exactly as passed in.
    fs.initialize(FSUtils.normalizeURI(uri, hadoopConfig), hadoopConfig);

    // Use the first temporary directory when multi directories are configured.
    String[] localTmpDirectories = ConfigurationUtils.parseTempDirectories(flinkConfig);
    Preconditions.checkArgument(
        localTmpDirectories.length > 0, "Cannot found any local temporary directory.");
    String localTmpDirectory = localTmpDirectories[0];

    return new FlinkFileSystem(
        fs,
        flinkConfig.getLong(multiPartUploadMinSizeConfig()),
        flinkConfig.getInteger(maxConcurrentUploadsConfig()),
        localTmpDirectory,
        createStorageHelper(fs, uri));
  }

  public static StorageHelper createStorageHelper(FileSystem fs, URI uri) {
    boolean cacheEnabled =
        fs.getConf()
            .getBoolean(ConfKeys.CACHE_ENABLED.key(), ConfKeys.CACHE_ENABLED.defaultValue());
    // The cache flag is read from the initialized file system's configuration, falling back to the
    // key's default when unset.
    return cacheEnabled ? new CachedStorageHelper(fs, uri) : new StorageHelper(fs, uri);
  }

  private org.apache.hadoop.conf.Configuration hadoopConf() {
    org.apache.hadoop.conf.Configuration conf = new org.apache.hadoop.conf.Configuration();
    if (flinkConfig == null) {
      return conf;
    }

    // Only keys under "fs.<scheme>." and "proton." are copied, verbatim.
    for (String prefix : getFsConfigPrefix()) {
      for (String key : flinkConfig.keySet()) {
        if (key.startsWith(prefix)) {
          String value = flinkConfig.getString(key, null);
          conf.set(key, value);
          LOG.debug("Adding Flink config entry for {} as {} to Hadoop config", key, value);
        }
      }
    }
    return conf;
  }

  private String[] getFsConfigPrefix() {
    // For a scheme "abc", keys such as "fs.abc.endpoint" and "proton.x" are copied, while
    // "fs.xyz.endpoint" is not.
    return new String[] {String.format("fs.%s.", getScheme()), "proton."};
  }

  private ConfigOption<Long> multiPartUploadMinSizeConfig() {
    // The key is the multipart size key formatted with this factory's scheme. Its value becomes
    // the writer's upload part size.
    return ConfigOptions.key(ConfKeys.MULTIPART_SIZE.format(getScheme()).key())
        .longType()
        .defaultValue(ConfKeys.MULTIPART_SIZE.defaultValue())
        .withDescription(
            "This option is relevant to the Recoverable Writer and sets the min size of data that buffered locally, before being sent to object storage. Flink also takes "
                + "care of checkpointing locally buffered data. Usually, this value cannot be less than 5MB or greater than 5GB.");
  }

  private ConfigOption<Integer> maxConcurrentUploadsConfig() {
    // This value sets both the writer's per-stream concurrency and the size of the shared upload
    // thread pool.
    return ConfigOptions.key(ConfKeys.MULTIPART_THREAD_POOL_SIZE.format(getScheme()).key())
        .intType()
        .defaultValue(ConfKeys.MULTIPART_THREAD_POOL_SIZE.defaultValue())
        .withDescription(
            "This option is relevant to the Recoverable Writer and limits the number of parts that can be concurrently in-flight. By default, this is set to "
                + ConfKeys.MULTIPART_THREAD_POOL_SIZE.defaultValue()
                + ".");
  }
}

/*
 * Builds the ObjectStorage of a scheme by reflection, from a class name read out of the Hadoop
 * configuration, and passes the bucket and the configuration to that class's constructor.
 */
package io.proton.common.object;

import com.google.common.base.Preconditions;

import io.proton.common.conf.ConfKeys;

import org.apache.hadoop.conf.Configuration;

public final class ObjectStorageFactory {

  private ObjectStorageFactory() {}

  /**
   * Instantiates the class named by OBJECT_STORAGE_IMPL for the scheme through its (String bucket,
   * Configuration conf) constructor.
   */
  public static ObjectStorage create(String scheme, String bucket, Configuration conf) {
    // For the scheme "proton" this is "proton.object-storage.proton.impl", the key the tests set.
    String implKey = ConfKeys.OBJECT_STORAGE_IMPL.format(scheme).key();
    String impl = conf.get(implKey);
    Preconditions.checkArgument(impl != null, "No object storage configured: %s is unset", implKey);
    try {
      return (ObjectStorage)
          conf.getClassByName(impl)
              .getConstructor(String.class, Configuration.class)
              .newInstance(bucket, conf);
    } catch (ReflectiveOperationException e) {
      // A class that cannot be found, has no such constructor or throws from it surfaces as
      // IllegalArgumentException, just like an unset key.
      throw new IllegalArgumentException("Cannot create object storage " + impl, e);
    }
  }
}

package io.proton.common.conf;

/**
 * Configuration keys. Keys holding "%s" are templates: format(scheme) gives the key of one scheme.
 */
public final class ConfKeys {

  /** Copied from the Flink configuration, as every "proton." key is. */
  public static final Key<Boolean> CACHE_ENABLED = new Key<>("proton.cache.enabled", false);

  public static final Key<Long> MULTIPART_SIZE = new Key<>("fs.%s.multipart.size", 8L << 20);

  public static final Key<Integer> MULTIPART_THREAD_POOL_SIZE =
      new Key<>("fs.%s.multipart.thread-pool.size", 4);

  /** Class name of the ObjectStorage serving a scheme. */
  public static final Key<String> OBJECT_STORAGE_IMPL =
      new Key<>("proton.object-storage.%s.impl", null);

  private ConfKeys() {}

  public static final class Key<T> {
    private final String key;
    private final T defaultValue;

    Key(String key, T defaultValue) {
      this.key = key;
      this.defaultValue = defaultValue;
    }

    public String key() {
      return key;
    }

    public T defaultValue() {
      return defaultValue;
    }

    public Key<T> format(String scheme) {
      return new Key<>(String.format(key, scheme), defaultValue);
    }
  }
}

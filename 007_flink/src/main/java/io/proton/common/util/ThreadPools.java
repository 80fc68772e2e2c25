package io.proton.common.util;

import com.google.common.util.concurrent.ThreadFactoryBuilder;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public final class ThreadPools {

  private ThreadPools() {}

  /** Fixed-size pool of daemon threads named prefix-N, so idle workers never keep a JVM alive. */
  public static ExecutorService newWorkerPool(String prefix, int poolSize) {
    return Executors.newFixedThreadPool(
        poolSize, new ThreadFactoryBuilder().setNameFormat(prefix + "-%d").setDaemon(true).build());
  }
}

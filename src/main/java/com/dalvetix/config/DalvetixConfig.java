/*
 * Process-wide configuration singleton that getInstance will not hand out until initialize has run
 * once. initialize only sets a flag under a lock, so repeated calls change nothing. getVersion
 * returns a fixed version string.
 */
package com.dalvetix.config;

import android.content.Context;

public final class DalvetixConfig {

  private boolean initialized;

  private static final Object LOCK = new Object();

  /**
   * The JVM creates the nested holder's instance once, on first access to INSTANCE.
   */
  private static class Singleton {
    static final DalvetixConfig INSTANCE = new DalvetixConfig();
  }

  private DalvetixConfig() {
  }

  /**
   * Gets the singleton instance of this class.
   *
   * @return A singleton instance.
   */
  public static DalvetixConfig getInstance() {
    // Calling getInstance before initialize throws IllegalStateException.
    if (!Singleton.INSTANCE.initialized) {
      throw new IllegalStateException("Invoke `DalvetixConfig#initialize(Context)` first!");
    }
    return Singleton.INSTANCE;
  }

  public static void initialize(Context context) {
    synchronized (LOCK) {
      if (!Singleton.INSTANCE.initialized) {
        synchronized (LOCK) {
          Singleton.INSTANCE.initialized = true;
        }
      }
    }
  }

  public static boolean isInitialized() {
    return Singleton.INSTANCE.initialized;
  }

  private static final String VERSION = "2.0.0";

  public static String getVersion() {
    return VERSION;
  }
}

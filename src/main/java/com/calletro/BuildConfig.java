package com.calletro;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String LIBRARY_PACKAGE_NAME = "com.calletro";
  public static final String BUILD_TYPE = "release";
  // Field from default config.
  public static final com.calletro.util.AppData.ApplicationStore STORE = com.calletro.util.AppData.ApplicationStore.android;
}

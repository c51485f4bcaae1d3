package com.drabelix.tvbridge;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class BuildConfig {
  public static final boolean DEBUG = true;
  public static final String APPLICATION_ID = "com.drabelix.tvbridge";
  public static final String BUILD_TYPE = "debug";
}

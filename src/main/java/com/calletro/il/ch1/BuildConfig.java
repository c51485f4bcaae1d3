package com.calletro.il.ch1;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "com.calletro.il.ch1";
  public static final String BUILD_TYPE = "release";
  public static final String FLAVOR = "mobileGoogle";
  public static final int VERSION_CODE = 957;
  public static final String VERSION_NAME = "9.9.72";
  // Fields from product flavor: mobileGoogle
  public static final String FLAVOR_platform = "mobile";
  public static final String FLAVOR_vendor = "google";
}

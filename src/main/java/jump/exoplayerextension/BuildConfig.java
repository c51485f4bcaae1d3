package jump.exoplayerextension;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class BuildConfig {
  public static final boolean DEBUG = true;
  public static final String LIBRARY_PACKAGE_NAME = "jump.exoplayerextension";
  public static final String BUILD_TYPE = "debug";
  public static final String VERSION_NAME = "1.0";
  // Fields from default config.
  public static final int VERSION_CODE = 1;
}

package jp.f.dev.android.photomapviewer;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class BuildConfig {
  public static final boolean DEBUG = Boolean.parseBoolean("false");
  public static final String APPLICATION_ID = "jp.f.dev.android.photomapviewer";
  public static final String BUILD_TYPE = "release";
  public static final int VERSION_CODE = 30;
  public static final String VERSION_NAME = "1.4.1";
  // Field from build type: release
  public static final Boolean GOOGLE_LOGIN = false;
}

package ro.ixsalio.imnuricrestine;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "ro.ixsalio.imnuricrestine";
  public static final String BUILD_TYPE = "release";
  public static final String VERSION_NAME = "3.0.7";
  // Fields from default config.
  public static final int VERSION_CODE = 37;
}

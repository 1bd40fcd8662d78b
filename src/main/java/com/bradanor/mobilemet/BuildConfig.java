package com.bradanor.mobilemet;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "com.newssynergy.wmbbweather";
  public static final String BUILD_TYPE = "release";
  public static final String FLAVOR = "com_newssynergy_wmbbweatherGooglePlay";
  public static final int VERSION_CODE = 1088;
  public static final String VERSION_NAME = "5.0.1088";
  // Field from default config.
  public static final boolean allowLogging = true;
  // Field from product flavor: com_newssynergy_wmbbweather
  public static final String FLAVOR_default = "com_newssynergy_wmbbweather";
  // Field from product flavor: googlePlay
  public static final String FLAVOR_distribution = "googlePlay";
}

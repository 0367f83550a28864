package com.dormetia;

public final class BuildConfig {
  public static final String APPLICATION_ID = "com.dormetia.aov";
  public static final String BUILD_TYPE = "release";
  public static final boolean DEBUG = false;
  public static final int VERSION_CODE = 146;
  public static final String VERSION_NAME = "7.20.15";
}

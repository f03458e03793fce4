package com.dalrelix.wralweather;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class BuildConfig {
  public static final boolean DEBUG = Boolean.parseBoolean("false");
  public static final String APPLICATION_ID = "com.mylocaltv.wralwx";
  public static final String BUILD_TYPE = "release";
  public static final String VERSION_NAME = "6.0.0";
  public static final int VERSION_CODE = 1659434530;
}

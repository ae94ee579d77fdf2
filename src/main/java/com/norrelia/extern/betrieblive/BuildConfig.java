package com.norrelia.extern.betrieblive;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "com.norrelia.extern.betrieblive";
  public static final String BUILD_TYPE = "release";
  public static final int VERSION_CODE = 141000;
  public static final String VERSION_NAME = "14.10.0";
}

package com.tordatia.app;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class BuildConfig {
  public final static boolean DEBUG = Boolean.parseBoolean("true");
  public final static String PACKAGE_NAME = "com.tordatia.app";
  public final static int VERSION_CODE = 18;
  public final static String FLAVOR = "";
  public final static String BUILD_TYPE = "release";
}

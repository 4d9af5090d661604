package com.calneno.order.photo;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "com.calneno.order.photo";
  public static final String BUILD_TYPE = "release";
}

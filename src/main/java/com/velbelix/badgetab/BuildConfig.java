package com.velbelix.badgetab;

public final class BuildConfig {
  public static final boolean DEBUG = Boolean.parseBoolean("false");
  @Deprecated
  public static final String APPLICATION_ID = "com.velbelix.badgetab";
  public static final String BUILD_TYPE ="release";
  public static final String FLAVOR ="";
  public static final int VERSION_CODE = 1000010;
  public static final String VERSION_NAME ="1.0.1";
  public static final String LIBRARY_PACKAGE_NAME ="com.velbelix.badgetab";
}

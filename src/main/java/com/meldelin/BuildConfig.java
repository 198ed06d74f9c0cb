package com.meldelin;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class BuildConfig {
  public static final boolean DEBUG = Boolean.parseBoolean("false");
  public static final String APPLICATION_ID = "com.meldelin.VPNSumo";
  public static final String BUILD_TYPE = "release";
  public static final String FLAVOR = "vpnsumo";
  public static final int VERSION_CODE = 43;
  public static final String VERSION_NAME = "1.4.1_build1";
}

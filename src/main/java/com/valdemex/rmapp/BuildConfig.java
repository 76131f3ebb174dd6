package com.valdemex.rmapp;

public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "com.valdemex.rmapp";
  public static final String BUILD_TYPE = "release";
  public static final String OAK = "YOUR_OAK_KEY";
  public static final String UTSVersion = "45433837303430";
  public static final int VERSION_CODE = 25003;
  public static final String VERSION_NAME = "2.5.3";
}

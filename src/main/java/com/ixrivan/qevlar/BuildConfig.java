package com.ixrivan.qevlar;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "air.com.ixrivan.qevlarradiology";
  public static final String BUILD_TYPE = "release";
  public static final String FLAVOR = "qevlar";
  public static final int VERSION_CODE = 2000001;
  public static final String VERSION_NAME = "3.0.1";
  public static final String HOST_ADDRESS = "https://www.quiz-server.example/";
  public static final String PASSWORD_URI = "forgotpwd/user";
  public static final String SERVER_URL = "api/ezp/v2/mobile/";
  public static final int NEW_DEMO_BUNDLE_ID = 20718;
  public static final int QEVLAR_ID = 210256;
  public static final int DEMO_BUNDLE_ID = 230166;
}

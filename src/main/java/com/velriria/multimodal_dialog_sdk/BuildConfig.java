package com.velriria.multimodal_dialog_sdk;

public final class BuildConfig {
  public static final boolean DEBUG = true;
  public static final String LIBRARY_PACKAGE_NAME = "com.velriria.multimodal_dialog_sdk";
  public static final String BUILD_TYPE = "debug";
  public static final String MULTI_SDK_VERSION = "1.0.8";
  public static final String COMPILE_TIME = "2026-03-02 11:01:36";
}

package com.privotor.shisanshui;

public final class BuildConfig {
  public static final boolean DEBUG = true;
  public static final boolean WEBVIEW_DEBUGGING_ENABLED = false;
  public static final String APPLICATION_ID = "com.privotor.shisanshui";
  public static final String BUILD_TYPE = "debug";
  public static final int VERSION_CODE = 33;
  public static final String VERSION_NAME = "0.1.32";
  public static final String MOBILE_APP_URL = "https://203.0.113.10/__app__/kk-waterfront-20261029-r8/__acceptance__/kaliao-brand-20261117-r1/index.html#mobile";
  public static final boolean VOICE_DIAGNOSTICS_ENABLED = false;
  private BuildConfig() {}
}

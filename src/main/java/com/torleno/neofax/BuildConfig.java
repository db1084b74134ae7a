package com.torleno.neofax;

public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "com.torleno.neofax";
  public static final String BUILD_TYPE = "release";
  public static final String FLAVOR = "nightlyRegression";
  public static final String FLAVOR_nightly = "nightly";
  public static final String FLAVOR_regression = "regression";
  public static final int VERSION_CODE = 320;
  public static final String VERSION_NAME = "3.4.0";
}

package com.cyvitec.vvmclient.android;

public final class BuildConfig {

  /** Whether or not the package was built for debugging. */
  public static final boolean DEBUG = false;
}

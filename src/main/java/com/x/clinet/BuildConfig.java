package com.x.clinet;

public final class BuildConfig {
  public static final boolean DEBUG = false;
}

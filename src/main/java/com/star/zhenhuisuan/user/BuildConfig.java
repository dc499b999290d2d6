package com.star.zhenhuisuan.user;

public final class BuildConfig {
  public static final boolean DEBUG = true;
}

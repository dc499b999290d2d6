/*
 * Holds a single permission name string as a nested constant.
 */
package com.star.zhenhuisuan.user;

public final class Manifest {
  public static final class permission {
    public static final String user = "getui.permission.GetuiService.com.star.zhenhuisuan.user";
  }
}

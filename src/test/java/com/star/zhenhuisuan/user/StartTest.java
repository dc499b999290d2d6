package com.star.zhenhuisuan.user;

/** The start command as a test: it fails when MainTabActivity or the filled home tab does not come up. */
public class StartTest extends AppStart {
}

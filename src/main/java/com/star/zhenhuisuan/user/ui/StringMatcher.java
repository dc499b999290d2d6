package com.star.zhenhuisuan.user.ui;

import java.util.Locale;

/**
 * Letter matching for the contact index: true when value contains keyword, ignoring case.
 */
public class StringMatcher {

	public static boolean match(String value, String keyword) {
		if (value == null || keyword == null)
			return false;
		if (keyword.length() > value.length())
			return false;
		return value.toUpperCase(Locale.US).contains(keyword.toUpperCase(Locale.US));
	}
}

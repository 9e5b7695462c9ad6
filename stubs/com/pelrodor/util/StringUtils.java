/* Stand-in for the absent web framework (see README): text checks. */
package com.pelrodor.util;

public class StringUtils {
	public static boolean hasLength(String s) {
		return s != null && s.length() > 0;
	}
}

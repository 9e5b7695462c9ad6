/* Stand-in for the absent web framework (see README): shared names. */
package com.pelrodor.web;

public class Globals {
	public static final String MAPPING_SUFFIX = "ejf";
	public static final String LOCALE_SESSION = "PELRODOR_LOCALE";
	public static final String TOKEN = "PELRODOR_TOKEN";
}

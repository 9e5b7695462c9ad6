/* Stand-in for the absent web framework (see README): MD5 digest of a text's UTF-8 bytes, as lower-case hex. */
package com.pelrodor.util;

import java.nio.charset.StandardCharsets;

import org.springframework.util.DigestUtils;

public class MD5 {
	public static String encode(String s) {
		return DigestUtils.md5DigestAsHex(s.getBytes(StandardCharsets.UTF_8));
	}
}

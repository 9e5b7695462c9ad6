/*
 * Lets a caller supply the page returned after a successful login instead of the default result.
 */
package com.lanlerex.security.mvc.ajax;

import com.pelrodor.web.Page;

public interface LoginForward {
	Page forward();
}

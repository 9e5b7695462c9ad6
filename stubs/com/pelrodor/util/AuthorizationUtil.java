/* Stand-in for the absent web framework (see README): answers role questions about the signed-in user; the app implements it. */
package com.pelrodor.util;

public interface AuthorizationUtil {
	boolean is(String roleName);

	boolean is(String operation, Object obj);

	Object getUser();
}

/* Stand-in for the absent web framework (see README): the check run before every command; this default lets every command run. */
package com.pelrodor.web.core.support;

import java.lang.reflect.Method;

public class DefaultPermissionCheck {
	public boolean checkPermission(Method method) {
		return true;
	}
}

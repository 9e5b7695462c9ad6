/*
 * An access-denied exception for permission failures, built from a message with or without a
 * cause.
 */
package com.lanlerex.security.acegi;

import org.acegisecurity.AccessDeniedException;

public class PermissionException extends AccessDeniedException {

	public PermissionException(String msg, Throwable t) {
		super(msg, t);
	}

	public PermissionException(String msg) {
		super(msg);
	}

}

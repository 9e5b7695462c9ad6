/*
 * Unchecked, so callers can throw it without declaring it.
 */
package com.lanlerex.core.service;

/**
 * 业务逻辑异常，消息可直接显示给用户
 */
public class LogicException extends RuntimeException {
	private static final long serialVersionUID = 1L;

	public LogicException(String msg) {
		super(msg);
	}
}

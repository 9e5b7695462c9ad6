/*
 * An unchecked exception that carries only a message, raised for failed ajax calls.
 */
package com.lanlerex.exeception;

/**
 * ajax调用异常
 */
public class AjaxInvokeException extends RuntimeException {
	private static final long serialVersionUID = 1L;

	public AjaxInvokeException(String msg) {
		super(msg);
	}
}

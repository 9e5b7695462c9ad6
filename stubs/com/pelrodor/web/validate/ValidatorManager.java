/* Stand-in for the absent web framework (see README): collects the errors of one request, from form binding and from the action alike. */
package com.pelrodor.web.validate;

public class ValidatorManager {
	private final Errors errors = new Errors();

	public Errors getErrors() {
		return errors;
	}

	public void addCustomError(String name, String msg, ValidateType type) {
		errors.getErrors().put(name, msg);
	}
}

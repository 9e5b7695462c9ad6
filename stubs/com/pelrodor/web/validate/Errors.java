/* Stand-in for the absent web framework (see README): a request's validation errors: message by field name. */
package com.pelrodor.web.validate;

import java.util.LinkedHashMap;
import java.util.Map;

public class Errors {
	private final Map<String, String> errors = new LinkedHashMap<String, String>();

	public boolean hasError() {
		return !errors.isEmpty();
	}

	public Map<String, String> getErrors() {
		return errors;
	}
}

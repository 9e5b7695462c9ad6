/* Stand-in for the absent web framework (see README): where an error comes from: a bound field or the action. */
package com.pelrodor.web.validate;

public enum ValidateType {
	Field, Action
}

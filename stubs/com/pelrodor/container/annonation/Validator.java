/* Stand-in for the absent web framework (see README): rules separated by ';': trim (trim the value), blank (a blank text becomes null), max:N (at most N characters); required (a value must be there). */
package com.pelrodor.container.annonation;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

@Retention(RetentionPolicy.RUNTIME)
public @interface Validator {
	String name() default "";

	String value() default "";

	boolean required() default false;
}

/* Stand-in for the absent web framework (see README): a bound property's label and its validation rules. */
package com.pelrodor.container.annonation;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.FIELD)
public @interface Field {
	String name() default "";

	Validator validator();
}

/* Stand-in for the absent web framework (see README): the form values are ids of targetClz; binding loads them as a list. */
package com.pelrodor.container.annonation;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.FIELD)
public @interface MultiPOLoad {
	Class targetClz();

	String name() default "";
}

/* Stand-in for the absent web framework (see README): the form value (named name, else the field) is an id; binding loads that entity. */
package com.pelrodor.container.annonation;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.FIELD)
public @interface POLoad {
	String name() default "";
}

/* Stand-in for the absent web framework (see README): marks a class as a module's action. */
package com.pelrodor.container.annonation;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.TYPE)
public @interface Action {
	String view() default "";

	boolean autoToken() default false;
}

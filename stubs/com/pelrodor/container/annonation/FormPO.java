/* Stand-in for the absent web framework (see README): disInject names (comma list) the properties form binding never sets. */
package com.pelrodor.container.annonation;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.TYPE)
public @interface FormPO {
	String disInject() default "";
}

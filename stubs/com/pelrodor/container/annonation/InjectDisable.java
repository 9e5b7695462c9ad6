/* Stand-in for the absent web framework (see README): marks a field the container fills (Inject) or leaves alone (InjectDisable); the wiring fills the setters by type. */
package com.pelrodor.container.annonation;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)
@Target({ ElementType.FIELD, ElementType.METHOD })
public @interface InjectDisable {
}

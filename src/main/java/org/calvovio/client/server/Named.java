/*
 * Kept at runtime so reflection can read each parameter's name.
 */
package org.calvovio.client.server;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Name of a service method's parameter.
 */
@Target(ElementType.PARAMETER)
@Retention(RetentionPolicy.RUNTIME)
public @interface Named {

	/**
	 * ServerMethodTest expects this from ServerParameter.getName.
	 */
	String value();
}

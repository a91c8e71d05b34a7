package com.welmerix.rubix.cache;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Names the aspect class and method that register a dynamic MBean for each instance of the
 * annotated class, and the type of that MBean object.
 */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.TYPE)
public @interface DynamicMBeanAspect {
	String className();

	String methodName();

	boolean registerNotification();

	Class<?> mbeanObject();
}

/*
 * Runtime-retained type annotation naming the BackendResult subclass a handler produces; every
 * handler here declares it.
 */
package com.lorvidex.neurozoid.backend.attribute;

import com.lorvidex.neurozoid.backend.result.BackendResult;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Target(ElementType.TYPE)
@Retention(RetentionPolicy.RUNTIME)
public @interface ResultType {
	/**
	 * Left unset, it names the base BackendResult type.
	 */
	Class<? extends BackendResult> Class() default BackendResult.class;
}

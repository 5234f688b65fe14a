// Replacement for the LoonAndroid IOC annotation: a view field, found by field name unless id is given.
package com.android.pc.ioc.inject;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.FIELD)
public @interface InjectView {
	/** View id; -1: the id named like the field. */
	int id() default -1;

	InjectBinder[] binders() default {};
}

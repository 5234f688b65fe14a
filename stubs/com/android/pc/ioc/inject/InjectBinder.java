// Replacement for the LoonAndroid IOC annotation: binds a listener type (OnClick) to a method of the activity.
package com.android.pc.ioc.inject;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)
@Target({})
public @interface InjectBinder {
	Class<?>[] listeners();

	/** Name of a method taking one View, public or private. */
	String method();
}

// Replacement for the LoonAndroid IOC annotation: the base (frame) layout of an abstract base activity.
package com.android.pc.ioc.inject;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.TYPE)
public @interface InjectPLayer {
	/** Layout id; used when the subclass's @InjectLayer names a parent view. */
	int value();
}

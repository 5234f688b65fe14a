// Replacement for the LoonAndroid IOC annotation: the activity's layout (see com.android.pc.ioc.Injector).
package com.android.pc.ioc.inject;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.TYPE)
public @interface InjectLayer {
	/** Layout id. */
	int value();

	/** Id of the view group in the base class's @InjectPLayer layout that receives this layout; -1: none. */
	int parent() default -1;
}

// Replacement for the LoonAndroid IOC click listener: named in @InjectBinder, calls the bound method.
package com.android.pc.ioc.view.listener;

import android.view.View;

import com.android.pc.ioc.Injector;

import java.lang.reflect.Method;

public class OnClick implements View.OnClickListener {
	private final Object target;
	private final Method method;

	/** Binds to target's method name(View), looked up from the runtime class upwards. */
	public OnClick(Object target, String name) {
		this.target = target;
		this.method = Injector.findMethod(target.getClass(), name, View.class);
	}

	@Override
	public void onClick(View v) {
		Injector.call(method, target, v);
	}
}

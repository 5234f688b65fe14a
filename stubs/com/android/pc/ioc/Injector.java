// Replacement for the LoonAndroid IOC injector: sets an activity up from its inject annotations.
package com.android.pc.ioc;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;

import com.android.pc.ioc.inject.InjectBinder;
import com.android.pc.ioc.inject.InjectInit;
import com.android.pc.ioc.inject.InjectLayer;
import com.android.pc.ioc.inject.InjectPLayer;
import com.android.pc.ioc.inject.InjectView;
import com.android.pc.ioc.view.listener.OnClick;

import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public final class Injector {
	private Injector() {
	}

	/**
	 * Content view from @InjectLayer (inflated into the @InjectPLayer layout's parent view when one
	 * is named), then the @InjectView fields and their clicks, then the @InjectInit methods; base
	 * classes before subclasses. Activities without @InjectLayer are left alone.
	 */
	public static void inject(Activity activity) {
		List<Class<?>> chain = new ArrayList<Class<?>>();
		for (Class<?> c = activity.getClass(); !c.getName().startsWith("android."); c = c.getSuperclass()) {
			chain.add(0, c);
		}
		InjectLayer layer = null;
		InjectPLayer pLayer = null;
		for (Class<?> c : chain) {
			if (c.isAnnotationPresent(InjectLayer.class)) {
				layer = c.getAnnotation(InjectLayer.class);
			}
			if (c.isAnnotationPresent(InjectPLayer.class)) {
				pLayer = c.getAnnotation(InjectPLayer.class);
			}
		}
		if (layer == null) {
			return;
		}
		if (layer.parent() != -1 && pLayer != null) {
			activity.setContentView(pLayer.value());
			ViewGroup parent = (ViewGroup) activity.findViewById(layer.parent());
			activity.getLayoutInflater().inflate(layer.value(), parent, true);
		} else {
			activity.setContentView(layer.value());
		}

		for (Class<?> c : chain) {
			for (Field f : c.getDeclaredFields()) {
				InjectView iv = f.getAnnotation(InjectView.class);
				if (iv == null) {
					continue;
				}
				int id = iv.id() != -1 ? iv.id()
						: activity.getResources().getIdentifier(f.getName(), "id", activity.getPackageName());
				View v = id == 0 ? null : activity.findViewById(id);
				if (v == null) {
					continue;	// not in this layout: the field stays null
				}
				f.setAccessible(true);
				try {
					f.set(activity, v);
				} catch (IllegalAccessException e) {
					throw new RuntimeException(e);
				}
				for (InjectBinder b : iv.binders()) {
					if (Arrays.asList(b.listeners()).contains(OnClick.class)) {
						v.setOnClickListener(new OnClick(activity, b.method()));
					}
				}
			}
		}

		for (Class<?> c : chain) {
			for (Method m : c.getDeclaredMethods()) {
				if (m.isAnnotationPresent(InjectInit.class)) {
					call(m, activity);
				}
			}
		}
	}

	/** The method name(params) declared in cls or its nearest superclass, made accessible. */
	public static Method findMethod(Class<?> cls, String name, Class<?>... params) {
		for (Class<?> c = cls; c != null; c = c.getSuperclass()) {
			try {
				Method m = c.getDeclaredMethod(name, params);
				m.setAccessible(true);
				return m;
			} catch (NoSuchMethodException e) {
				// look in the superclass
			}
		}
		throw new IllegalArgumentException("No method " + name + " in " + cls.getName());
	}

	/** Invokes m, rethrowing what the method itself threw. */
	public static Object call(Method m, Object target, Object... args) {
		try {
			m.setAccessible(true);
			return m.invoke(target, args);
		} catch (IllegalAccessException e) {
			throw new RuntimeException(e);
		} catch (InvocationTargetException e) {
			Throwable t = e.getCause();
			if (t instanceof RuntimeException) {
				throw (RuntimeException) t;
			}
			if (t instanceof Error) {
				throw (Error) t;
			}
			throw new RuntimeException(t);
		}
	}
}

/*
 * Resolves a view class from the first configuration key present among the given paths and keeps
 * its public render(String, String) method for later calls.
 */
package fr.pelnenia.ig.reflect;

import com.typesafe.config.Config;

import java.lang.reflect.Method;
import java.lang.reflect.Modifier;

import play.Environment;
import play.inject.Injector;
import play.twirl.api.Html;

/* renders the view class named in configuration, a template taking (redirect, message) */
public class Renderer {

	private final Object view;
	private final Method render;

	private Renderer(Object view, Method render) {
		this.view   = view;
		this.render = render;
	}

	public static Renderer create(Injector injector, Config config, String[] paths) throws ReflectiveOperationException {
		// Only the first key that is set is tried; if its class or method is missing, the
		// reflective exception propagates instead of trying later keys.
		for(String path : paths) {
			if(config.hasPath(path)) {
				ClassLoader loader = injector.instanceOf(Environment.class).classLoader();
				Class<?> viewClass = Class.forName(config.getString(path), true, loader);
				Method render = viewClass.getMethod("render", String.class, String.class);
				// A static render is invoked with a null receiver; otherwise the injector supplies
				// an instance.
				Object view = Modifier.isStatic(render.getModifiers()) ? null : injector.instanceOf(viewClass);
				return new Renderer(view, render);
			}
		}
		// Null when no path is set, so callers must check.
		return null;
	}

	public Html apply(String redirect, String message) throws ReflectiveOperationException {
		return (Html) render.invoke(view, redirect, message);
	}
}

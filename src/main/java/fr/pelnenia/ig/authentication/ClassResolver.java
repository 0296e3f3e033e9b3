/*
 * Loads a named class with the application's class loader, initializing it, then lets the injector
 * build an instance with its dependencies.
 */
package fr.pelnenia.ig.authentication;

import play.Environment;
import play.inject.Injector;

public class ClassResolver {

	public static Object instanceOf(Injector injector, String className) throws ClassNotFoundException {
		ClassLoader loader = injector.instanceOf(Environment.class).classLoader();
		return injector.instanceOf(Class.forName(className, true, loader));
	}
}

package ci.gouv.dgbf.extension.core;

import jakarta.enterprise.context.ApplicationScoped;

import java.lang.reflect.InvocationTargetException;

@ApplicationScoped
public class ClassHelper {

	/**
	 * Makes an instance through the constructor of those parameter types, the no-argument one when they are null.
	 */
	public <T> T instantiate(Class<T> klass,Class<?>[] parameterTypes,Object[] arguments) {
		try {
			return klass.getDeclaredConstructor(parameterTypes).newInstance(arguments);
		} catch (InstantiationException | IllegalAccessException | InvocationTargetException | NoSuchMethodException exception) {
			throw new IllegalStateException(String.format("Impossible d'instancier %s", klass), exception);
		}
	}
}

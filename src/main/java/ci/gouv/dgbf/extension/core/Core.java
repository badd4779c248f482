package ci.gouv.dgbf.extension.core;

import java.lang.reflect.Field;
import java.util.Arrays;
import java.util.Collection;
import java.util.Objects;

/**
 * Static helpers on strings, collections and fields.
 */
public class Core {

	public static boolean isStringBlank(String string) {
		return string == null || string.isBlank();
	}
	
	public static boolean isCollectionEmpty(Collection<?> collection) {
		return collection == null || collection.isEmpty();
	}
	
	/**
	 * @return null when any argument is null, else the formatted string
	 */
	public static String formatStringIfAllNotNull(String format,Object...arguments) {
		if(Arrays.stream(arguments).anyMatch(Objects::isNull))
			return null;
		return String.format(format, arguments);
	}
	
	/**
	 * @return the field of that class or of a superclass, null if none
	 */
	public static Field getField(Class<?> klass,String name) {
		for(var k = klass; k != null; k = k.getSuperclass())
			for(var field : k.getDeclaredFields())
				if(field.getName().equals(name))
					return field;
		return null;
	}
	
	public static void setFieldValue(Object instance,Field field,Object value) {
		try {
			field.setAccessible(true);
			field.set(instance, value);
		} catch (IllegalAccessException exception) {
			throw new IllegalStateException(exception);
		}
	}
}

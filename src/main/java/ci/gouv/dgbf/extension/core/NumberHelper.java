package ci.gouv.dgbf.extension.core;

import jakarta.enterprise.context.ApplicationScoped;

import java.math.BigDecimal;

@ApplicationScoped
public class NumberHelper {

	/**
	 * Converts a number into the number type asked, primitive or not.
	 * 
	 * @return the converted number, the number itself when the type is not a known number type
	 */
	public Object convert(Number number,Class<?> type) {
		if(type == Integer.class || type == int.class)
			return number.intValue();
		if(type == Long.class || type == long.class)
			return number.longValue();
		if(type == Double.class || type == double.class)
			return number.doubleValue();
		if(type == BigDecimal.class)
			return new BigDecimal(number.toString());
		return number;
	}
}

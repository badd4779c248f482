/*
 * Formats a date, a time or both as text, choosing the pattern by which fields the value supports.
 */
package ci.gouv.dgbf.extension.core;

import jakarta.enterprise.context.ApplicationScoped;

import java.time.format.DateTimeFormatter;
import java.time.temporal.ChronoField;
import java.time.temporal.TemporalAccessor;

@ApplicationScoped
public class TimeHelper {

	static final DateTimeFormatter DATE = DateTimeFormatter.ofPattern("dd/MM/yyyy");
	static final DateTimeFormatter TIME = DateTimeFormatter.ofPattern("HH:mm:ss");
	static final DateTimeFormatter DATE_TIME = DateTimeFormatter.ofPattern("dd/MM/yyyy HH:mm:ss");
	
	/**
	 * @return the date, the time or both as text
	 */
	public String format(TemporalAccessor temporal) {
		// A value with no day, such as a LocalTime, gets only the time; a LocalDateTime supports
		// both fields and gets DATE_TIME, a LocalDate only DATE.
		if(!temporal.isSupported(ChronoField.EPOCH_DAY))
			return TIME.format(temporal);
		return (temporal.isSupported(ChronoField.SECOND_OF_DAY) ? DATE_TIME : DATE).format(temporal);
	}
}

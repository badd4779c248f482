package ci.gouv.dgbf.extension.core;

import java.time.temporal.TemporalAccessor;

/**
 * One result row, read value after value in SELECT order.
 */
public class ArrayContainer {

	protected Object[] array;
	protected int index;
	protected ArrayHelper arrayHelper;
	protected NumberHelper numberHelper;
	protected TimeHelper timeHelper;
	
	public ArrayContainer(Object[] array,ArrayHelper arrayHelper,NumberHelper numberHelper,TimeHelper timeHelper) {
		this.array = array;
		this.arrayHelper = arrayHelper;
		this.numberHelper = numberHelper;
		this.timeHelper = timeHelper;
	}
	
	/**
	 * @return the next value as the type asked: as it is when it already is one, a number converted, a date or time as text
	 */
	@SuppressWarnings("unchecked")
	public <T> T getNext(Class<T> type) {
		var value = arrayHelper.getElementAt(array, index++);
		if(value instanceof Number number && !type.isInstance(value))
			return (T) numberHelper.convert(number, type);
		if(value instanceof TemporalAccessor temporal && type == String.class)
			return (T) timeHelper.format(temporal);
		return (T) value;
	}
}

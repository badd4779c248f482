package ci.gouv.dgbf.extension.core;

import jakarta.enterprise.context.ApplicationScoped;

@ApplicationScoped
public class ArrayHelper {

	/**
	 * @return the element at that index, null when the array is null or shorter
	 */
	public Object getElementAt(Object[] array,int index) {
		if(array == null || index >= array.length)
			return null;
		return array[index];
	}
}

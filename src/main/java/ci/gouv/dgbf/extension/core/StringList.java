package ci.gouv.dgbf.extension.core;

import java.util.ArrayList;
import java.util.List;

/**
 * An ordered list of strings, such as messages, filled on conditions.
 */
public class StringList {

	protected List<String> list;
	
	public List<String> getList() {
		if(list == null)
			list = new ArrayList<>();
		return list;
	}
	
	public void addIfBlank(String value,String message) {
		if(Core.isStringBlank(value))
			getList().add(message);
	}
	
	public void addIfNull(Object value,String message) {
		if(value == null)
			getList().add(message);
	}
	
	public void addIfNotNull(Object value,String string) {
		if(value != null)
			getList().add(string);
	}
	
	public boolean isListEmpty() {
		return list == null || list.isEmpty();
	}
	
	/**
	 * @return the strings joined, one a line
	 */
	public String stringify() {
		return String.join("\n", getList());
	}
}

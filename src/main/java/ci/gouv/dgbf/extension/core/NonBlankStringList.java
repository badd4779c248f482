package ci.gouv.dgbf.extension.core;

import java.util.List;

/**
 * A {@link StringList} that keeps only non-blank strings.
 */
public class NonBlankStringList extends StringList {

	public void add(String string) {
		if(!Core.isStringBlank(string))
			getList().add(string);
	}
	
	public List<String> getStrings() {
		return getList();
	}
}

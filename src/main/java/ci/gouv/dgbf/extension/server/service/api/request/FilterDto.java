/*
 * Holds a request's named criteria in a list made on first use, and looks a criterion or its value
 * up by name.
 */
package ci.gouv.dgbf.extension.server.service.api.request;

import java.util.ArrayList;
import java.util.List;

import lombok.AllArgsConstructor;
import lombok.Getter;

/**
 * The criteria asked.
 */
public class FilterDto {
	List<CriteriaDto> criteria;
	
	public List<CriteriaDto> getCriteria() {
		if(criteria == null)
			criteria = new ArrayList<>();
		return criteria;
	}
	
	public CriteriaDto getCriteriaByName(String name) {
		// When names repeat, the first match wins; a null name throws, because equals is called on
		// it.
		return getCriteria().stream().filter(criteria -> name.equals(criteria.name)).findFirst().orElse(null);
	}
	
	public Object getFieldByName(String name) {
		var criteria = getCriteriaByName(name);
		// Null both when no criterion has that name and when the matching criterion's value is
		// null.
		return criteria == null ? null : criteria.value;
	}
	
	/**
	 * A null filter counts as empty, so callers need not check for null first.
	 */
	public static boolean isEmpty(FilterDto filter) {
		return filter == null || filter.getCriteria().isEmpty();
	}
	
	@Getter @AllArgsConstructor
	public static class CriteriaDto {
		String name;
		Object value;
	}
}

/*
 * Collects the inputs of a dynamically built JPA query: projection, filter, page, result mode, and
 * predicates that pair a named parameter and its value with a JPQL condition. The instance
 * accessors create missing parts on first use, while the static getters tolerate a null holder by
 * returning null or an empty set. Predicates turns the kept conditions into a WHERE clause and
 * binds their values to a TypedQuery. All predicates must be added before the clause is built and
 * the parameters are bound.
 */
package ci.gouv.dgbf.extension.server.persistence.query;

import ci.gouv.dgbf.extension.server.service.api.request.FilterDto;
import ci.gouv.dgbf.extension.server.service.api.request.PageDto;
import ci.gouv.dgbf.extension.server.service.api.request.ProjectionDto;

import jakarta.persistence.TypedQuery;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.function.Function;
import java.util.stream.Collectors;

import lombok.Getter;
import lombok.Setter;
import lombok.experimental.Accessors;

public class DynamicQueryParameters<T> {
	
	@Getter @Setter ProjectionDto projection;
	/**
	 * Kept in insertion order; read through getProcessedProjectionsNames.
	 */
	Set<String> processedProjectionsNames = new LinkedHashSet<>();
	
	@Getter @Setter FilterDto filter;
	@Getter @Setter PageDto page;
	@Getter @Setter ResultMode resultMode;
	
	Predicates predicates;
	
	public ProjectionDto projection() {
		if(projection == null)
			projection = new ProjectionDto();
		return projection;
	}
	
	public FilterDto filter() {
		if(filter == null)
			filter = new FilterDto();
		return filter;
	}
	
	/**
	 * nullable is left false, so a null value is dropped: addPredicate("code", null, "t.code =
	 * :code") adds nothing and no condition reaches the WHERE clause.
	 */
	public void addPredicate(String parameterName, Object parameterValue, String expression) {
		var predicate = new Predicate();
		predicate.parameterName = parameterName;
		predicate.parameterValue = parameterValue;
		predicate.expression = expression;
		predicates().add(predicate);
	}
	
	Predicates predicates() {
		if(predicates == null)
			predicates = new Predicates();
		return predicates;
	}
	
	public PageDto page() {
		if(page == null)
			page = new PageDto();		
		return page;
	}

	public static enum ResultMode {
		COLLECTION,ONE,COUNT
	}
	
	/**
	 * Shared by the static getters: a null holder yields null without calling the function.
	 */
	static <T> T get(DynamicQueryParameters<?> parameters,Function<DynamicQueryParameters<?>, T> function) {
		if(parameters == null)
			return null;
		return function.apply(parameters);
	}
	
	public static ProjectionDto getProjection(DynamicQueryParameters<?> parameters) {
		return get(parameters, p -> p.projection);
	}
	
	/**
	 * Gives an empty set when there is no holder or no projection, and otherwise whatever the
	 * projection reports.
	 */
	public static Set<String> getProjectionNames(DynamicQueryParameters<?> parameters) {
		var projection = getProjection(parameters);
		if(projection == null)
			return Collections.emptySet();
		return projection.getNames();
	}
	
	static Set<String> getProcessedProjectionsNames(DynamicQueryParameters<?> parameters) {
		Set<String> names = get(parameters, p -> p.processedProjectionsNames);
		if(names == null)
			return Collections.emptySet();
		return names;
	}
	
	public static FilterDto getFilter(DynamicQueryParameters<?> parameters) {
		return get(parameters, p -> p.filter);
	}
	
	public static PageDto getPage(DynamicQueryParameters<?> parameters) {
		return get(parameters, p -> p.page);
	}
	
	public static ResultMode getResultMode(DynamicQueryParameters<?> parameters) {
		return get(parameters, p -> p.resultMode);
	}
	
	/**
	 * Falls back to COLLECTION when there is no holder or no mode.
	 */
	public static ResultMode getResultModeOrDefaultIfNull(DynamicQueryParameters<?> parameters) {
		return Optional.ofNullable(getResultMode(parameters)).orElseGet(() -> ResultMode.COLLECTION);
	}
	
	static class Predicates {
		List<Predicate> list;
		void add(Predicate predicate) {
			if(predicate == null || !predicate.addable())
				return;
			list().add(predicate);
		}
		
		List<Predicate> list(){
			if(list == null)
				list = new ArrayList<>();
			return list;
		}
		
		/**
		 * Returns "" when nothing was added, so a caller can append the result unconditionally;
		 * two conditions "a = :a" and "b = :b" give "WHERE a = :a AND b = :b".
		 */
		String buildWhere() {
			var expressions = getExpressions();
			if(expressions.isEmpty())
				return "";
			return "WHERE "+expressions.stream().collect(Collectors.joining(" AND "));
		}
		
		/**
		 * The LinkedHashSet drops repeated conditions but keeps first-seen order, so a condition
		 * added twice is written once.
		 */
		Set<String> getExpressions(){
			if(list == null)
				return Collections.emptySet();
			return new LinkedHashSet<String>(list.stream().map(predicate -> predicate.expression).toList());
		}
			
		void setParameters(TypedQuery<?> query) {
			getParametersValues().entrySet().forEach(entry -> query.setParameter(entry.getKey(), entry.getValue()));
		}
		
		/**
		 * When two predicates share a parameter name, the later value wins: values "X" then "Y"
		 * for "code" bind "Y".
		 */
		Map<String,Object> getParametersValues(){
			return Optional.ofNullable(list).orElse(Collections.emptyList()).stream().collect(Collectors.toMap(predicate -> predicate.parameterName, predicate -> predicate.parameterValue, (previous, next) -> next));
		}
	}
	
	@Getter @Setter
	@Accessors(fluent = true,chain = true)
	static class Predicate {
		String parameterName;
		Object parameterValue;
		String expression;
		boolean nullable;
		
		/**
		 * Equivalent to nullable || parameterValue != null: a null value is kept only when the
		 * predicate is marked nullable.
		 */
		boolean addable() {
			return ( nullable && parameterValue == null ) || parameterValue != null;
		}
	}
	
}

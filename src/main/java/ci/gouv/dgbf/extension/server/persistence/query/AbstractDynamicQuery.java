package ci.gouv.dgbf.extension.server.persistence.query;

import ci.gouv.dgbf.extension.core.ArrayContainer;
import ci.gouv.dgbf.extension.core.ArrayHelper;
import ci.gouv.dgbf.extension.core.ClassHelper;
import ci.gouv.dgbf.extension.core.Core;
import ci.gouv.dgbf.extension.core.NonBlankStringList;
import ci.gouv.dgbf.extension.core.NumberHelper;
import ci.gouv.dgbf.extension.core.StringList;
import ci.gouv.dgbf.extension.core.TimeHelper;
import ci.gouv.dgbf.extension.core.throwable.Thrower;
import ci.gouv.dgbf.extension.server.persistence.PersistenceHelper;
import ci.gouv.dgbf.extension.server.persistence.query.DynamicQueryParameters.ResultMode;
import ci.gouv.dgbf.extension.server.service.api.request.FilterDto;
import ci.gouv.dgbf.extension.server.service.api.request.ProjectionDto;

import jakarta.inject.Inject;
import jakarta.persistence.EntityManager;
import jakarta.persistence.Query;
import jakarta.persistence.TypedQuery;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.function.BiConsumer;
import java.util.function.Function;
import java.util.function.Supplier;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.stream.Collectors;

import lombok.Getter;
import lombok.Setter;
import lombok.experimental.Accessors;

/**
 * A generic class for dynamic querying that supports selecting, filtering, counting, and mapping of projections
 * and entity data. This class provides methods for building, validating, and executing queries in a dynamic fashion,
 * making it suitable for cases where query parameters vary widely.
 * 
 *
 * @param <R> The type of result that this query will map to.
 */
public abstract class AbstractDynamicQuery<R> {

	/**
	 * The name of the entity which this query is working on
	 */
	@Getter @Setter protected String entityName;
	/**
	 * The name of the variable which represent this entity.
	 */
	@Getter @Setter protected String variableName;
	@Inject protected ArrayHelper arrayHelper;
	@Inject protected NumberHelper numberHelper;
	@Inject protected ClassHelper classHelper;
	@Inject protected TimeHelper timeHelper;
	@Inject protected Thrower thrower;
	protected Class<R> resultClass;
	protected Projections projections;
	protected ProjectionBuilder projectionBuilder;
	protected Map<String,String> joins;
	protected JoinBuilder joinBuilder;
	protected Predicates predicates;
	protected PredicateBuilder predicateBuilder;
	protected Map<String,Boolean> defaultOrders;
	protected OrderBuilder orderBuilder;
	
	/**
	 * Constructs an {@code AbstractDynamicQuery} instance for the specified result class.
	 *
	 * @param resultClass The class type to be mapped by the query result.
	 */
	protected AbstractDynamicQuery(Class<R> resultClass) {
		this.resultClass = resultClass;
		this.variableName = "t";
		this.projections = new Projections();
		// Insertion order is kept because it becomes the order of the JOIN clauses.
		this.joins = new LinkedHashMap<>();
		this.predicates = new Predicates();
		// Insertion order is kept because it becomes the order of the ORDER BY items.
		this.defaultOrders = new LinkedHashMap<>();
	}
	
	/**
	 * Retrieves the {@link EntityManager} used to interact with the persistence layer.
	 * 
	 * @return the EntityManager instance for database operations.
	 */
	protected abstract EntityManager getEntityManager();

	/**
	 * Retrieves a list of result objects based on the provided query parameters.
	 *
	 * @param parameters The query parameters containing filters, projections, and result mode.
	 * @return A list of mapped result objects.
	 * @throws IllegalStateException If the result mode is not set to collection.
	 */
	public List<R> getMany(DynamicQueryParameters<R> parameters) {
		validateResultMode(parameters, ResultMode.COLLECTION);
		var query = buildQuery(parameters);
		var arrays = query.getResultList();
		arrays = transform(arrays, parameters);
		return map(arrays, parameters);
	}
	
	/**
	 * Validates that the result mode in the parameters matches the expected mode.
	 * 
	 *
	 * @param parameters   The query parameters.
	 * @param expected     The expected result mode.
	 * @throws IllegalStateException If the result mode does not match the expected mode.
	 */
	void validateResultMode(DynamicQueryParameters<R> parameters,ResultMode expected) {
		var resultMode = DynamicQueryParameters.getResultModeOrDefaultIfNull(parameters); 
		if(!expected.equals(resultMode))
			throw new IllegalStateException("Le mode de résultat doit être "+expected+" et non "+resultMode);
	}
	
	/**
	 * Transforms a list of object arrays according to the specified parameters.
	 * 
	 *
	 * @param arrays     The list of object arrays to be transformed.
	 * @param parameters The dynamic query parameters that may guide the transformation.
	 * 
	 * @return A list of transformed object arrays, or an empty list if the input is null.
	 */
	protected List<Object[]> transform(List<Object[]> arrays, DynamicQueryParameters<R> parameters) {
		// A null result list becomes an empty list, so map() never receives null from getMany.
		return Optional.ofNullable(arrays).orElse(Collections.emptyList()).stream().map(array -> transform(array, parameters)).toList();
	}
	
	/**
	 * Transforms a single object array according to the specified parameters.
	 * By default, this method returns the input array unchanged.
	 * 
	 *
	 * @param array      The object array to be transformed.
	 * @param parameters The dynamic query parameters that may guide the transformation.
	 * 
	 * @return The transformed object array; by default, returns the input array unchanged.
	 */
	protected Object[] transform(Object[] array, DynamicQueryParameters<R> parameters) {
		return array;
	}
	
	/**
	 * Retrieves a single result object based on the provided query parameters.
	 *
	 * @param parameters The query parameters containing filters, projections, and result mode.
	 * @return A single mapped result object.
	 * @throws IllegalStateException If the result mode is not set to one.
	 */
	public R getOne(DynamicQueryParameters<R> parameters) {
		validateResultMode(parameters, ResultMode.ONE);
		var query = buildQuery(parameters);
		var array = new SingleResultGetter<>(query).get();
		array = transform(array, parameters);
		return map(array, parameters);
	}
	
	/**
	 * Maps a list of object arrays to a list of result objects.
	 *
	 * @param arrays     The list of object arrays from the query result.
	 * @param parameters The query parameters for mapping.
	 * @return A list of mapped result objects.
	 */
	protected List<R> map(List<Object[]> arrays, DynamicQueryParameters<R> parameters) {
		return arrays.stream().map(array -> map(array, parameters)).toList();
	}
	
	/**
	 * Maps an object array to a single result object.
	 *
	 * @param array      The object array containing query result data.
	 * @param parameters The query parameters for mapping.
	 * @return A single mapped result object.
	 */
	protected R map(Object[] array, DynamicQueryParameters<R> parameters) {
		// A null row maps to null instead of an empty instance.
		if(array == null)
			return null;
		var arrayContainer = new ArrayContainer(array, arrayHelper, numberHelper, timeHelper);
		return map(arrayContainer, parameters);
	}
	
	/**
	 * Maps an array container to a single result object.
	 *
	 * @param arrayContainer The container with query result data.
	 * @param parameters     The query parameters for mapping.
	 * @return A single mapped result object.
	 */
	protected R map(ArrayContainer arrayContainer, DynamicQueryParameters<R> parameters) {
		// A new result instance is created for every row.
		var instance = classHelper.instantiate(resultClass, null, null);
		map(arrayContainer, parameters, instance);
		return instance;
	}
	
	/**
	 * Populates an existing result object with data from an array container.
	 *
	 * @param arrayContainer The container with query result data.
	 * @param parameters     The query parameters for mapping.
	 * @param instance       The instance of the result object to populate.
	 */
	protected void map(ArrayContainer arrayContainer, DynamicQueryParameters<R> parameters, R instance) {
		// Rows are filled from the names recorded while building the SELECT, in the same order the
		// columns were emitted. buildQuery must therefore run on this same parameters object
		// before mapping. Undefined projections never reach this list, so the lookup below finds
		// an entry for every name.
		DynamicQueryParameters.getProcessedProjectionsNames(parameters).forEach(name -> {
			projections.map.get(name).resultConsumer.accept(instance, arrayContainer);
		});
	}
	
	/**
	 * Executes a runnable action if a specific projection name exists in the parameters.
	 *
	 * @param parameters The query parameters.
	 * @param name       The name of the projection.
	 * @param runnable   The action to execute if the projection exists.
	 */
	protected void mapIfProjectionHasName(DynamicQueryParameters<R> parameters,String name,Runnable runnable) {
		// This checks the requested names, not the processed ones, so it also runs for names with
		// no defined projection.
		if(ProjectionDto.hasName(parameters.projection,name))
			runnable.run();
	}
	
	/**
	 * Counts the total number of results based on the provided parameters.
	 *
	 * @param parameters The query parameters containing filters and result mode.
	 * @return The count of matching results.
	 */
	public long count(DynamicQueryParameters<R> parameters) {
		var query = buildCountQuery(parameters);
		// A null count result becomes 0.
		return Optional.ofNullable(new SingleResultGetter<>(query).get()).orElseGet(() -> 0L);
	}
	
	/**
	 * Constructs the count query based on the provided parameters.
	 *
	 * @param parameters The query parameters for counting.
	 * @return A typed query for counting results.
	 */
	public TypedQuery<Long> buildCountQuery(DynamicQueryParameters<R> parameters) {
		validateResultMode(parameters,ResultMode.COUNT);
		validate(parameters);
		// Predicates are added to the parameters while the WHERE clause is built. The query string
		// must therefore be built before setParameters binds their values.
		var queryString = buildQueryString(parameters);
		var query = getEntityManager().createQuery(queryString,Long.class);
		setParameters(query, parameters);
		return query;
	}
	
	/**
	 * Constructs the main query for execution based on the provided parameters.
	 *
	 * @param parameters The query parameters for building the query.
	 * @return A typed query for fetching results.
	 */
	public TypedQuery<Object[]> buildQuery(DynamicQueryParameters<R> parameters) {
		validate(parameters);
		var queryString = buildQueryString(parameters);
		var query = getEntityManager().createQuery(queryString,Object[].class);
		// Same ordering as in the count query: the WHERE string registers the predicates that are
		// bound here.
		setParameters(query, parameters);
		setPage(query, parameters);
		return query;
	}
	
	/**
	 * Sets pagination settings on the query if the result mode is collection.
	 * 
	 *
	 * @param query      The typed query to apply pagination to.
	 * @param parameters The query parameters containing pagination details.
	 */
	protected void setPage(TypedQuery<Object[]> query, DynamicQueryParameters<R> parameters) {
		// Only collection queries are paged. ONE and COUNT queries fetch unpaged.
		if(ResultMode.COLLECTION.equals(DynamicQueryParameters.getResultModeOrDefaultIfNull(parameters)))
			PersistenceHelper.page(query, DynamicQueryParameters.getPage(parameters));
	}
	
	/**
	 * Validates the query configuration before building the query. Ensures that the entity name, variable name,
	 * and entity manager are properly set.
	 *
	 * @param parameters The query parameters to validate.
	 * @throws IllegalStateException If validation fails.
	 */
	protected void validate(DynamicQueryParameters<R> parameters) {
		var messages = new StringList();
		messages.addIfBlank(entityName, "Le nom de l'entité ne doit pas être nul");
		messages.addIfBlank(variableName, "Le nom de la variable ne doit pas être nul");
		messages.addIfNull(getEntityManager(), "Le gestionnaire d'entité ne doit pas être nul");
		// All problems are gathered and thrown together in one exception.
		if(!messages.isListEmpty())
			throw new IllegalStateException(messages.stringify());
	}
	
	/**
	 * Builds the query string based on the provided parameters, including selection, filtering, grouping, and ordering.
	 * The overall structure of the query typically follows this structure:
     * <pre>
     *     SELECT [projections] FROM [entity] [joins] [where] [group by] [order by]
     * </pre>
	 * Note that some elements may not be necessary, for example, the "joins" part depends on the joins required by the query logic. 
     *
	 * @param parameters The query parameters to build the query string.
	 * @return The constructed query string.
	 */
	public String buildQueryString(DynamicQueryParameters<R> parameters) {
		var tokens = new NonBlankStringList();
		var fromString = buildFromString(parameters);
		// The GROUP BY string is built even when it is not emitted, because the COUNT select
		// depends on whether grouping exists.
		var groupByString = buildGroupByString(parameters);
		// A blank FROM yields an empty query string. The default FROM is never blank, so this
		// matters only when buildFromString is overridden.
		if(!Core.isStringBlank(fromString)) {
			tokens.add(buildSelectString(parameters,groupByString));
			tokens.add(fromString);
			tokens.add(buildJoinString(parameters));
			tokens.add(buildWhereString(parameters));
			// GROUP BY and ORDER BY appear only for collections. A COUNT or ONE query never
			// carries them.
			if(ResultMode.COLLECTION.equals(DynamicQueryParameters.getResultModeOrDefaultIfNull(parameters))) {
				tokens.add(groupByString);
				tokens.add(buildOrderByString(parameters));
			}	
		}				
		// Tokens are joined with single spaces, for example "SELECT t.code FROM Section t ORDER BY
		// t.code ASC".
		return tokens.getStrings().stream().collect(Collectors.joining( " "));
	}
	
	/**
	 * Constructs the SELECT clause of the query. Based on the result mode in the provided parameters,
	 * it either counts entries, builds a projection of selected fields, or uses a default field if no projections
	 * are specified. The method also considers external grouping strings to adjust the SELECT accordingly.
	 * 
	 *
	 * @param parameters     The query parameters specifying projection details.
	 * @param groupByString  A pre-built GROUP BY clause string used to adjust the SELECT statement when necessary.
	 * @return A SELECT clause string, which identifies the specific fields or aggregate functions to retrieve.
     * Example of generated SELECT clause:
     * <pre>
     *     SELECT COUNT(t) // in case of count
     *     SELECT t.identifier // in case no projection is defined
     * </pre>
	 */
	protected String buildSelectString(DynamicQueryParameters<R> parameters,String groupByString) {
		String string;
		if(ResultMode.COUNT.equals(DynamicQueryParameters.getResultModeOrDefaultIfNull(parameters))) {
			// With grouping, the count has no GROUP BY and counts distinct roots instead, for
			// example "SELECT COUNT(DISTINCT(t))" rather than "SELECT COUNT(t)".
			if(Core.isStringBlank(groupByString))
				string = String.format("COUNT(%s)", variableName);
			else
				string = String.format("COUNT(DISTINCT(%s))", variableName);
		}else {
			var projectionsStrings = Optional.ofNullable(buildProjections(parameters)).orElse(Collections.emptyList())
					.stream().filter(s -> !Core.isStringBlank(s)).toList();
			// With no defined projection requested, the query selects "t.identifier". No names are
			// recorded then, so mapped instances have no fields set.
			if(Core.isCollectionEmpty(projectionsStrings))
				string = fieldName(variableName, "identifier");
			else
				string = projectionsStrings.stream().collect(Collectors.joining(","));
		}							
		return "SELECT "+string;
	}
	
	/**
	 * Each call returns a fresh builder. Its build() registers into this query's maps.
	 */
	protected ProjectionBuilder projectionBuilder() {
		projectionBuilder = new ProjectionBuilder();
		return projectionBuilder;
	}

	protected Collection<String> buildProjections(DynamicQueryParameters<R> parameters) {
		var projections = new ArrayList<String>();
		buildProjections(parameters, projections);
		return projections;
	}
	
	/**
	 * Adds the expressions of the requested projections and records their names as processed.
	 * Undefined projections are only logged.
	 */
	protected void buildProjections(DynamicQueryParameters<R> parameters,Collection<String> projections) {
		DynamicQueryParameters.getProjectionNames(parameters).forEach(name -> {
			var projection = this.projections.getMap().get(name);
			if(projection == null) {
				Logger.getLogger(getClass().getName()).log(Level.WARNING, "La projection nommée {0} pas encore été définie.",name);
			}else {
				projections.add(projection.expressionSupplier.get());
				// Recording the name here is what lets map() read the row's columns back in SELECT
				// order. A name is recorded only when its expression was actually added.
				parameters.processedProjectionsNames.add(name);	
			}
		});
	}
	
	/**
	 * @deprecated use {@link ProjectionBuilder} instead
	 */
	@Deprecated
	protected void addVariableProjection(Set<String> projections,String fieldName,String variableName) {
		projections.add(String.format("%s.%s", variableName,fieldName));
	}
	
	/**
	 * @deprecated use {@link ProjectionBuilder} instead
	 */
	@Deprecated
	protected void addVariableProjection(Set<String> projections,String fieldName) {
		addVariableProjection(projections, fieldName, variableName);
	}
	
	/**
	 * @deprecated use {@link ProjectionBuilder} instead
	 */
	@Deprecated
	protected void addVariableProjections(Set<String> projections,Set<String> fieldsNames,String variableName) {
		fieldsNames.forEach(fieldName -> addVariableProjection(projections, fieldName, variableName));
	}
	
	/**
	 * @deprecated use {@link ProjectionBuilder} instead
	 */
	@Deprecated
	protected void addVariableProjections(Set<String> projections,Set<String> fieldsNames) {
		addVariableProjections(projections, fieldsNames, variableName);
	}
	
	/**
	 * @deprecated use {@link ProjectionBuilder} instead
	 */
	@Deprecated
	protected void addVariableProjections(Set<String> projections,String...fieldsNames) {
		addVariableProjections(projections, new LinkedHashSet<>(Arrays.asList(fieldsNames)));
	}
	
	/**
	 * @deprecated use {@link ProjectionBuilder} instead
	 */
	@Deprecated
	protected void projectIfProjectionHasName(DynamicQueryParameters<R> parameters,String name,Runnable runnable) {
		if(ProjectionDto.hasName(parameters.projection,name))
			runnable.run();
	}		
	
	/**
	 * @deprecated use {@link ProjectionBuilder} instead
	 */
	@Deprecated
	public void addProjection(String name,Supplier<String> expressionSupplier,BiConsumer<R, ArrayContainer> resultConsumer) {
		projections.add(name, expressionSupplier, resultConsumer);
	}	
	
	protected String buildFromString(DynamicQueryParameters<R> parameters) {
		return String.format("FROM %s %s", entityName,variableName);
	}
	
	protected JoinBuilder joinBuilder() {
		joinBuilder = new JoinBuilder();
		return joinBuilder;
	}
	
	protected String buildJoinString(DynamicQueryParameters<R> parameters) {
		return Optional.ofNullable(buildJoins(parameters)).orElse(Collections.emptySet()).stream().collect(Collectors.joining(" "));
	}
	
	/**
	 * Builds a set of join expressions based on the provided parameters.
	 * 
	 *
	 * @param parameters   The query parameters.
	 * @return             A set of join expressions.
	 */
	protected Set<String> buildJoins(DynamicQueryParameters<R> parameters) {
		Set<String> joins = new LinkedHashSet<>();
		buildJoins(parameters, joins);
		return joins;
	}
	
	/**
	 * Populates a set with the join expressions whose names are among the requested projections.
	 * 
	 *
	 * @param parameters   The query parameters.
	 * @param joins        The set to populate with join expressions.
	 */
	protected void buildJoins(DynamicQueryParameters<R> parameters,Set<String> joins) {
		// A join is added only when a projection with the same name as the join is requested, so
		// join names must match projection names. A filter alone never adds a join. Registration
		// order is kept, and identical expressions appear once.
		joins.addAll(this.joins.entrySet().stream().filter(entry -> ProjectionDto.hasName(parameters.projection,entry.getKey())).map(Map.Entry::getValue).toList());
	}
	
	/**
	 * Constructs the WHERE clause based on the query parameters and predicate information.
	 * 
	 *
	 * @param parameters   The query parameters.
	 * @return             The constructed WHERE clause as a string.
	 */
	protected String buildWhereString(DynamicQueryParameters<R> parameters) {
		buildPredicates(parameters);
		// buildPredicates must run first, because it fills the parameters' predicates that
		// buildWhere reads.
		return parameters == null || parameters.predicates == null ? "" : parameters.predicates.buildWhere();
	}
	
	protected PredicateBuilder predicateBuilder() {
		predicateBuilder = new PredicateBuilder();
		return predicateBuilder;
	}
	
	protected void buildPredicates(DynamicQueryParameters<R> parameters) {
		var filter = DynamicQueryParameters.getFilter(parameters);
		if(!FilterDto.isEmpty(filter))
			buildPredicates(parameters, filter);
	}
	
	/**
	 * Adds to the parameters a predicate for each defined predicate whose field is present in the filter.
	 */
	protected void buildPredicates(DynamicQueryParameters<R> parameters,FilterDto filter) {
		// A predicate applies when a filter field has exactly the predicate's name. HashMap
		// iteration leaves the order of the predicates unspecified.
		predicates.map.keySet().forEach(name -> {
			if(filter.getFieldByName(name) != null) {
				var predicate = predicates.map.get(name);
				// The value is computed from the whole filter, while the expression receives only
				// the criteria for this name.
				parameters.addPredicate(name,predicate.valueFunction.apply(filter), predicate.expressionFunction.apply(filter.getCriteriaByName(name)));	
			}
		});
	}
	
	/**
	 * @deprecated use {@link PredicateBuilder} instead
	 */
	@Deprecated
	protected void addPredicateIfNotNull(StringList predicates, Object value, String predicate) {
		predicates.addIfNotNull(value, predicate);
	}
	
	protected String buildGroupByString(DynamicQueryParameters<R> parameters) {
		var groups = buildGroups(parameters);
		if(Core.isCollectionEmpty(groups))
			return "";
		return "GROUP BY " + groups.stream().collect(Collectors.joining(","));
	}
	
	/**
	 * Builds a set of group by fields based on the query parameters, if grouping is required.
	 * 
	 *
	 * @param parameters   The query parameters.
	 * @return             A set of field names to group by.
	 */
	protected Set<String> buildGroups(DynamicQueryParameters<R> parameters) {
		if(!isGrouped(parameters))
			return Collections.emptySet();
		Set<String> groups = new LinkedHashSet<>();
		buildGroups(parameters, groups);
		return groups;
	}
	
	/**
	 * Populates a set with group by fields based on the query parameters.
	 * This method is overridden if the subclass requires specific group by logic.
	 * 
	 *
	 * @param parameters   The query parameters.
	 * @param groups       The set to populate with group by fields.
	 */
	protected void buildGroups(DynamicQueryParameters<R> parameters,Set<String> groups) {
		
	}
	
	/**
	 * Determines if there is grouping to be applied by default false.
	 * 
	 *
	 * @param parameters   The query parameters.
	 * @return             True if any fields should be grouped, otherwise false.
	 */
	protected boolean isGrouped(DynamicQueryParameters<R> parameters) {
		return false;
	}
	
	protected String buildOrderByString(DynamicQueryParameters<R> parameters) {
		var orders = buildOrders(parameters);
		if(Core.isCollectionEmpty(orders))
			return "";
		return "ORDER BY " + orders.stream().collect(Collectors.joining(","));
	}
	
	/**
	 * Builds a set of order fields based on the query parameters, if ordering is required.
	 * 
	 *
	 * @param parameters   The query parameters.
	 * @return             A set of field names to order by.
	 */
	protected Set<String> buildOrders(DynamicQueryParameters<R> parameters) {
		if(!isOrdered(parameters)) return Collections.emptySet();
		Set<String> orders = new LinkedHashSet<>();
		buildOrders(parameters, orders);
		return orders;
	}
	
	/**
	 * Populates a set with the default order fields.
	 * This method is overridden if the subclass requires specific order logic.
	 * 
	 *
	 * @param parameters   The query parameters.
	 * @param orders       The set to populate with order fields.
	 */
	protected void buildOrders(DynamicQueryParameters<R> parameters,Set<String> orders) {
		// Orders keep registration order. Registering the same expression again keeps its first
		// position but takes the latest direction.
		orders.addAll(defaultOrders.entrySet().stream().map(entry -> {
			// Only an explicit FALSE gives DESC. TRUE and null both give ASC, for example "t.code
			// DESC".
			return entry.getKey() + (Boolean.FALSE.equals(entry.getValue()) ? " DESC" : " ASC");
		}).toList());
	}
	
	protected OrderBuilder orderBuilder() {
		orderBuilder = new OrderBuilder();
		return orderBuilder;
	}
	
	/**
	 * Determines if there is ordering to be applied by default based on whether order by fields have been defined.
	 * 
	 *
	 * @param parameters   The query parameters.
	 * @return             True if there are order by fields, otherwise false.
	 */
	protected boolean isOrdered(DynamicQueryParameters<R> parameters) {
		// Ordering is driven only by the registered default orders. The parameters are not
		// consulted.
		return !defaultOrders.isEmpty();
	}
	
	/**
	 * Sets parameters for the query from the query parameters and predicates.
	 * 
	 *
	 * @param query      The typed query to apply parameters to.
	 * @param parameters The query parameters containing the predicates.
	 */
	protected void setParameters(TypedQuery<?> query,DynamicQueryParameters<R> parameters) {
		if(parameters != null && parameters.predicates != null)
			parameters.predicates.setParameters(query);
	}
	
	/**
	 * Sets a single parameter on the query if the value is not null.
	 * 
	 *
	 * @param query        The query object to apply the parameter to.
	 * @param parameterName The name of the parameter.
	 * @param value        The value to set for the parameter.
	 */
	protected void setParameterIfValueNotNull(Query query,String parameterName,Object value) {
		if(value != null) {
			// A null value is skipped, so a parameter named in the query string is left unbound.
			query.setParameter(parameterName, value);
		}
	}

	/**
	 * Constructs a fully qualified field name from an array of field components.
	 * 
	 *
	 * @param field The array of field name components.
	 * @return      The fully qualified field name.
	 */
	protected String fieldName(String...field) {
		// For example, fieldName("t", "identifier") gives "t.identifier".
		return Arrays.asList(field).stream().collect(Collectors.joining("."));
	}
	
	class Projections {
		/**
		 * Adding a projection under an existing name replaces the previous one.
		 */
		@Getter @Setter Map<String,Projection> map = new HashMap<>();

		public Projections() {}
		
		Projections add(String name,Projection projection) {
			this.map.put(name, projection);
			return this;
		}
		
		public Projections add(String name,Supplier<String> expressionSupplier,BiConsumer<R, ArrayContainer> resultConsumer) {
			return add(name, new Projection().expressionSupplier(expressionSupplier).resultConsumer(resultConsumer));
		}
	}
	
	@Getter @Setter @Accessors(fluent = true)
	class Projection {
		Supplier<String> expressionSupplier;
		BiConsumer<R, ArrayContainer> resultConsumer;
	}

	@Getter @Setter @Accessors(fluent = true)
	protected class ProjectionBuilder {		
		String name;
		String nameFieldName;
		Supplier<String> expressionSupplier;
		String expression;
		/**
		 * This default matches the constructor's variableName. If variableName is changed,
		 * builders still target "t" unless told otherwise.
		 */
		String tupleVariableName = "t";
		String fieldName;
		BiConsumer<R, ArrayContainer> resultConsumer;
		
		public ProjectionBuilder() {}
		
		public void build() {
			// The name is resolved first so that the error messages below can include it. Every
			// check is collected before any is reported, and the projection is registered only
			// after them.
			this.name = buildName();
			var projection = new Projection();
			projection.expressionSupplier = buildExpressionSupplier();
			projection.resultConsumer = buildResultConsumer();
			var messages = new StringList();
			messages.addIfBlank(name, "Le nom de la projection est obligatoire");
			messages.addIfNull(projection.expressionSupplier,String.format("L'expression de la projection %s est obligatoire", name));
			messages.addIfNull(projection.resultConsumer,String.format("Le consommateur du resultat de la projection %s est obligatoire", name));
			thrower.doThrow(messages.getList(), IllegalArgumentException.class,"\n");
			projections.add(name, projection);
		}
		
		String buildName() {
			return name;
		}
		
		Supplier<String> buildExpressionSupplier() {
			// The expression is produced when the query is built, not when the projection is
			// registered.
			return Optional.ofNullable(expressionSupplier).orElse(this::buildExpression);
		}
		
		String buildExpression() {
			// For tupleVariableName "t" and fieldName "code" this gives "t.code".
			return Optional.ofNullable(expression).orElse(Core.formatStringIfAllNotNull("%s.%s", tupleVariableName,fieldName));
		}
			
		BiConsumer<R, ArrayContainer> buildResultConsumer() {
			// The default consumer exists only when fieldName is set. It stores into nameFieldName
			// when that is given, so a column read from one path can fill a field with another
			// name.
			return Optional.ofNullable(resultConsumer).orElse((Core.isStringBlank(fieldName)) ? null : (instance,arrayContainer) -> {
				var field = Core.getField(instance.getClass(), Optional.ofNullable(nameFieldName).orElse(fieldName));
				// getNext consumes the next column of the row. Every consumer must read exactly as
				// many columns as its expression selects, or every later projection reads the
				// wrong value.
				Core.setFieldValue(instance, field, arrayContainer.getNext(field.getType()));
			});
		}
	}
	
	@Getter @Setter @Accessors(fluent = true)
	protected class JoinBuilder {		
		String name;
		String expression;
		String parentTupleVariableName = "t";
		String parentFieldName = "identifier";
		Boolean leftInnerOrRight;
		String entityName;
		String tupleVariableName;
		String fieldName = "identifier";
		
		public JoinBuilder() {}
		
		public void build() {
			var builtExpression = buildExpression();
			var messages = new StringList();
			messages.addIfNull(builtExpression,"L'expression de la jointure est obligatoire");
			thrower.doThrow(messages.getList(), IllegalArgumentException.class,"\n");
			// Joins are stored under their name, and a later join with the same name replaces the
			// earlier one.
			joins.put(name, builtExpression);
		}
		
		String buildExpression() {
			// With leftInnerOrRight true, entityName "Section", tupleVariableName "s" and the
			// default fields, this yields "LEFT JOIN Section s ON s.identifier = t.identifier".
			return Optional.ofNullable(expression).orElse(Core.formatStringIfAllNotNull("%1$sJOIN %2$s %3$s ON %3$s.%4$s = %5$s.%6$s", leftInnerOrRight(),entityName,tupleVariableName,fieldName,parentTupleVariableName,parentFieldName));
		}
		
		String leftInnerOrRight() {
			// null gives a plain JOIN. The prefix carries its own trailing space so the format has
			// none.
			if(leftInnerOrRight == null)
				return "";
			return leftInnerOrRight ? "LEFT " : "RIGHT ";
		}
	}
	
	class Predicates {
		/**
		 * Adding a predicate under an existing name replaces the previous one.
		 */
		@Getter @Setter Map<String,Predicate> map = new HashMap<>();

		public Predicates() {}
		
		Predicates add(String name,Predicate predicate) {
			this.map.put(name, predicate);
			return this;
		}
	}
	
	@Getter @Setter @Accessors(fluent = true)
	class Predicate {
		Function<FilterDto.CriteriaDto, String> expressionFunction;
		Function<FilterDto, Object> valueFunction;
	}
	
	@Getter @Setter @Accessors(fluent = true)
	protected class PredicateBuilder {		
		String name;
		Function<FilterDto.CriteriaDto, String> expressionFunction;
		String expression;
		String tupleVariableName = "t";
		String fieldName;
		Function<FilterDto, Object> valueFunction;
		
		public PredicateBuilder() {}
		
		public void build() {
			this.name = buildName();
			var predicate = new Predicate();
			predicate.expressionFunction = buildExpressionFunction();
			predicate.valueFunction = buildValueFunction();
			var messages = new StringList();
			messages.addIfBlank(name, "Le nom du critère est obligatoire");
			messages.addIfNull(predicate.expressionFunction,String.format("L'expression du prédicat %s est obligatoire", name));
			messages.addIfNull(predicate.valueFunction,String.format("La valeur du paramètre du prédicat %s est obligatoire", name));
			thrower.doThrow(messages.getList(), IllegalArgumentException.class,"\n");
			predicates.add(name, predicate);
		}
		
		String buildName() {
			return name;
		}
		
		Function<FilterDto.CriteriaDto, String> buildExpressionFunction() {
			return Optional.ofNullable(expressionFunction).orElse(this::buildExpression);
		}
		
		String buildExpression(FilterDto.CriteriaDto criteria) {
			// Default form is "t.code = :code" for fieldName "code" and name "code". The named
			// parameter is the predicate name, so the value must be bound under that name. The
			// criteria argument is not used here.
			return Optional.ofNullable(expression).orElse(Core.formatStringIfAllNotNull("%s.%s = :%s", tupleVariableName,fieldName,name));
		}
		
		Function<FilterDto, Object> buildValueFunction() {
			// There is no default value function, so build() reports one that was not set.
			return valueFunction;
		}
	}
	
	@Getter @Setter @Accessors(fluent = true)
	protected class OrderBuilder {
		String expression,tupleVariableName = "t",fieldName;
		boolean ascending = true;
		
		public OrderBuilder() {}
		
		public void build() {
			var builtExpression = buildExpression();
			var messages = new StringList();
			messages.addIfNull(builtExpression,"L'expression de l'ordre est obligatoire");
			thrower.doThrow(messages.getList(), IllegalArgumentException.class,"\n");
			// The expression is the key, so building the same expression again only changes its
			// direction.
			defaultOrders.put(builtExpression, ascending);
		}
		
		String buildExpression() {
			return Optional.ofNullable(expression).orElse(Core.formatStringIfAllNotNull("%s.%s", tupleVariableName,fieldName));
		}
	}
}

/*
 * Declares the projections, join, predicates and order that the dynamic article query may use,
 * once the bean is built, and hands the injected entity manager to the base query.
 */
package ci.gouv.dgbf.extension.example;

import ci.gouv.dgbf.extension.server.persistence.query.AbstractDynamicQuery;

import jakarta.annotation.PostConstruct;
import jakarta.enterprise.context.ApplicationScoped;
import jakarta.inject.Inject;
import jakarta.persistence.EntityManager;

/**
 * Example: the dynamic query on articles, as an application declares it.
 */
@ApplicationScoped
public class ArticleQuery extends AbstractDynamicQuery<ArticleDto> {

	@Inject EntityManager entityManager;
	
	public ArticleQuery() {
		super(ArticleDto.class);
		// The tests expect this name in the query string as "FROM Article t".
		entityName = "Article";
	}
	
	@Override
	protected EntityManager getEntityManager() {
		return entityManager;
	}
	
	@PostConstruct
	void declare() {
		projectionBuilder().name("code").fieldName("code").build();
		projectionBuilder().name("name").fieldName("name").build();
		projectionBuilder().name("price").fieldName("price").build();
		// Reads the embedded audit.when value into the auditWhen field; the tests expect it there
		// as formatted text.
		projectionBuilder().name("auditWhen").fieldName("audit.when").nameFieldName("auditWhen").build();
		// Has the same name as the join below; the tests expect that asking for categoryName
		// selects c.name and adds the LEFT JOIN.
		projectionBuilder().name("categoryName").expression("c.name").resultConsumer((article,row) -> article.setCategoryName(row.getNext(String.class))).build();
		joinBuilder().name("categoryName").leftInnerOrRight(true).entityName("Category").tupleVariableName("c").parentFieldName("categoryIdentifier").build();
		predicateBuilder().name("code").fieldName("code").valueFunction(filter -> filter.getFieldByName("code")).build();
		// Lower-cases the value and wraps it in % signs, so the search matches any part of the
		// lower-cased name.
		predicateBuilder().name("search").expression("LOWER(t.name) LIKE :search").valueFunction(filter -> "%"+filter.getFieldByName("search").toString().toLowerCase()+"%").build();
		orderBuilder().fieldName("name").build();
	}
}

/*
 * Runs ArticleQuery against the example data through one Weld container that all tests share. It
 * checks the built query strings, the rows that getMany, getOne and count return, and the
 * exception messages for incomplete builders, a wrong result mode and a missing entity name. The
 * parameters helper builds each request. The entity name that one test clears is put back in a
 * finally block, so tests that run after it still query Article.
 */
package ci.gouv.dgbf.extension.server.persistence.query;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import ci.gouv.dgbf.extension.example.ArticleDto;
import ci.gouv.dgbf.extension.example.ArticleQuery;
import ci.gouv.dgbf.extension.example.Example;
import ci.gouv.dgbf.extension.server.persistence.query.DynamicQueryParameters.ResultMode;
import ci.gouv.dgbf.extension.server.service.api.request.FilterDto.CriteriaDto;

import jakarta.persistence.EntityManager;

import java.util.List;

import org.jboss.weld.environment.se.Weld;
import org.jboss.weld.environment.se.WeldContainer;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.function.Executable;

class DynamicQueryTest {

	static WeldContainer container;
	static ArticleQuery query;
	
	/**
	 * Seeds four articles and two categories once. No test writes rows, so the counts hold in any
	 * test order.
	 */
	@BeforeAll
	static void start() {
		container = new Weld().initialize();
		Example.store(container.select(EntityManager.class).get());
		query = container.select(ArticleQuery.class).get();
	}
	
	@AfterAll
	static void stop() {
		container.close();
	}
	
	/**
	 * A null result mode keeps the default, which the getOne failure message shows to be
	 * COLLECTION. A null criteria name adds no filter.
	 */
	static DynamicQueryParameters<ArticleDto> parameters(ResultMode resultMode,List<String> projections,String criteriaName,Object criteriaValue) {
		var parameters = new DynamicQueryParameters<ArticleDto>();
		parameters.setResultMode(resultMode);
		parameters.projection().getNames().addAll(projections);
		if(criteriaName != null)
			parameters.filter().getCriteria().add(new CriteriaDto(criteriaName, criteriaValue));
		return parameters;
	}
	
	@Test
	void getMany_projects_filters_orders_and_pages() {
		// "undeclared" matches no projection and is expected to be ignored. The upper-case search
		// still matches because the predicate lower-cases the value. The matches ordered by name
		// are A04, A03 and A01, so first 1 with size 5 skips A04 and returns the other two.
		var parameters = parameters(null, List.of("code","price","categoryName","auditWhen","undeclared"), "search", "MANGUE");
		parameters.page().setFirst(1);
		parameters.page().setSize(5);
		var articles = query.getMany(parameters);
		assertEquals(List.of("A03","A01"), articles.stream().map(ArticleDto::getCode).toList());
		var article = articles.get(0);
		// The entity stores price as a Long but the DTO holds an Integer, so the value is expected
		// to arrive converted.
		assertEquals(1000, article.getPrice());
		assertEquals("Boissons", article.getCategoryName());
		// The timestamp is expected as text: a date of two, two and four digits, then a time.
		assertTrue(article.getAuditWhen().matches("\\d{2}/\\d{2}/\\d{4} \\d{2}:\\d{2}:\\d{2}"), article.getAuditWhen());
		// name was not asked for, so it stays null.
		assertNull(article.getName());
		parameters.page().setFirst(0);
		parameters.page().setSize(1);
		// The same parameters paged again: first 0 with size 1 gives only the first match by name.
		assertEquals(List.of("A04"), query.getMany(parameters).stream().map(ArticleDto::getCode).toList());
	}
	
	@Test
	void queryString_joins_only_when_asked_and_skips_null_criteria() {
		// A criterion whose value is null adds no WHERE clause, and with no categoryName
		// projection there is no join.
		assertEquals("SELECT t.code FROM Article t ORDER BY t.name ASC", query.buildQueryString(parameters(null, List.of("code"), "code", null)));
		assertEquals("SELECT t.code,c.name FROM Article t LEFT JOIN Category c ON c.identifier = t.categoryIdentifier WHERE t.code = :code ORDER BY t.name ASC"
				, query.buildQueryString(parameters(null, List.of("code","categoryName"), "code", "A01")));
		// This join's parent tuple is c, so its ON clause refers to c and it needs the
		// categoryName join. The test expects both joins, in that order, although sameCategory
		// adds no column.
		query.joinBuilder().name("sameCategory").leftInnerOrRight(true).entityName("Category").tupleVariableName("s").parentTupleVariableName("c").build();
		var parameters = parameters(null, List.of("code","categoryName","sameCategory"), null, null);
		assertEquals("SELECT t.code,c.name FROM Article t LEFT JOIN Category c ON c.identifier = t.categoryIdentifier LEFT JOIN Category s ON s.identifier = c.identifier ORDER BY t.name ASC"
				, query.buildQueryString(parameters));
		// Each article's category joins to itself once, so the extra join still leaves four rows.
		assertEquals(4, query.getMany(parameters).size());
	}
	
	@Test
	void getOne_gives_the_matching_row_or_null() {
		assertEquals("Eau", query.getOne(parameters(ResultMode.ONE, List.of("name"), "code", "A02")).getName());
		// A code that matches nothing gives null, not an exception.
		assertNull(query.getOne(parameters(ResultMode.ONE, List.of("name"), "code", "Z99")));
	}
	
	@Test
	void count_honours_the_filter() {
		// Three names contain "mangue"; with no criterion all four articles are counted.
		assertEquals(3, query.count(parameters(ResultMode.COUNT, List.of(), "search", "mangue")));
		assertEquals(4, query.count(parameters(ResultMode.COUNT, List.of(), null, null)));
	}
	
	@Test
	void builders_refuse_what_they_miss() {
		// The missing messages are joined one per line. The name is missing, so it shows as null
		// inside the second message.
		assertMessage(IllegalArgumentException.class, () -> query.projectionBuilder().build()
				, "Le nom de la projection est obligatoire\nLe consommateur du resultat de la projection null est obligatoire");
		assertMessage(IllegalArgumentException.class, () -> query.predicateBuilder().fieldName("code").build()
				, "Le nom du critère est obligatoire\nLa valeur du paramètre du prédicat null est obligatoire");
		assertMessage(IllegalArgumentException.class, () -> query.joinBuilder().name("x").build(), "L'expression de la jointure est obligatoire");
		assertMessage(IllegalArgumentException.class, () -> query.orderBuilder().build(), "L'expression de l'ordre est obligatoire");
	}
	
	@Test
	void calls_refuse_another_result_mode_or_no_entity_name() {
		assertMessage(IllegalStateException.class, () -> query.getMany(parameters(ResultMode.ONE, List.of(), null, null)), "Le mode de résultat doit être COLLECTION et non ONE");
		assertMessage(IllegalStateException.class, () -> query.getOne(parameters(null, List.of(), null, null)), "Le mode de résultat doit être ONE et non COLLECTION");
		assertMessage(IllegalStateException.class, () -> query.count(parameters(ResultMode.ONE, List.of(), null, null)), "Le mode de résultat doit être COUNT et non ONE");
		// The query bean is shared by every test, so the name is restored in the finally block.
		query.setEntityName(null);
		try {
			// Even with null parameters the call is expected to fail on the entity name.
			assertMessage(IllegalStateException.class, () -> query.getMany(null), "Le nom de l'entité ne doit pas être nul");
		} finally {
			query.setEntityName("Article");
		}
	}
	
	static void assertMessage(Class<? extends RuntimeException> exceptionClass,Executable executable,String message) {
		assertEquals(message, assertThrows(exceptionClass, executable).getMessage());
	}
}

/*
 * Starts a Weld container, stores sample data through the produced entity manager, then runs the
 * ArticleQuery bean three ways: a paged and filtered list, one row by code, and a count. Each call
 * gets new DynamicQueryParameters whose result mode matches the method called. The tests show that
 * a mismatch raises an exception. DynamicQueryTest also calls store to seed its data.
 */
package ci.gouv.dgbf.extension.example;

import ci.gouv.dgbf.extension.server.persistence.entity.embeddable.Audit;
import ci.gouv.dgbf.extension.server.persistence.query.DynamicQueryParameters;
import ci.gouv.dgbf.extension.server.persistence.query.DynamicQueryParameters.ResultMode;
import ci.gouv.dgbf.extension.server.service.api.request.AbstractAuditedRequestJsonDto;
import ci.gouv.dgbf.extension.server.service.api.request.FilterDto.CriteriaDto;

import jakarta.persistence.EntityManager;

import java.util.List;

import org.jboss.weld.environment.se.Weld;

/**
 * Example: starts the container, stores a few articles and prints what the query gives.
 */
public class Example {

	public static void main(String[] arguments) {
		// try-with-resources closes the container when main ends.
		try(var container = new Weld().initialize()) {
			store(container.select(EntityManager.class).get());
			var query = container.select(ArticleQuery.class).get();
			
			var parameters = new DynamicQueryParameters<ArticleDto>();
			parameters.projection().getNames().addAll(List.of("code","name","price","categoryName"));
			// Three names contain "mangue" in any case. Ordered by name they are A04, A03 and A01,
			// and first 0 with size 2 keeps only A04 and A03.
			parameters.filter().getCriteria().add(new CriteriaDto("search", "mangue"));
			parameters.page().setFirst(0);
			parameters.page().setSize(2);
			System.out.println("getMany : "+query.getMany(parameters));
			
			// New parameters are needed because the previous ones still hold the search criterion
			// and the page.
			parameters = new DynamicQueryParameters<>();
			parameters.setResultMode(ResultMode.ONE);
			parameters.projection().getNames().addAll(List.of("code","name"));
			parameters.filter().getCriteria().add(new CriteriaDto("code", "A02"));
			System.out.println("getOne : "+query.getOne(parameters));
			
			parameters = new DynamicQueryParameters<>();
			// COUNT mode needs no projection, only the filter.
			parameters.setResultMode(ResultMode.COUNT);
			parameters.filter().getCriteria().add(new CriteriaDto("search", "mangue"));
			System.out.println("count : "+query.count(parameters));
		}
	}
	
	/**
	 * Stores two categories and four articles, each with its audit.
	 */
	public static void store(EntityManager entityManager) {
		// An empty anonymous subclass, because the request class is abstract. Only who is set, so
		// the session stays null.
		var request = new AbstractAuditedRequestJsonDto() {};
		request.setAuditWho("kouassi");
		entityManager.getTransaction().begin();
		entityManager.persist(new Category("C1", "Boissons"));
		entityManager.persist(new Category("C2", "Fruits"));
		for(var article : List.of(new Article("1", "A01", "Mangue", 300L, "C2", null),new Article("2", "A02", "Eau", 500L, "C1", null)
				,new Article("3", "A03", "Jus de mangue", 1000L, "C1", null),new Article("4", "A04", "Confiture de mangue", 1500L, "C2", null))) {
			// Each article gets its own creation audit, made from the same request, before it is
			// persisted.
			Audit.set(article, Audit.instantiate("ENREGISTRER_ARTICLE", request).whatIsCreate());
			entityManager.persist(article);
		}
		// All six rows are written in this one committed transaction.
		entityManager.getTransaction().commit();
	}
}

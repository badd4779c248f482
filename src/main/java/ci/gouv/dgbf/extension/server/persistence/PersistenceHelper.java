package ci.gouv.dgbf.extension.server.persistence;

import ci.gouv.dgbf.extension.server.service.api.request.PageDto;

import jakarta.persistence.Query;

public class PersistenceHelper {

	/**
	 * Sets the first result and the maximum number of results of the query from the page; nothing for a null page or value.
	 */
	public static void page(Query query,PageDto page) {
		if(page == null)
			return;
		if(page.getFirst() != null)
			query.setFirstResult(page.getFirst());
		if(page.getSize() != null)
			query.setMaxResults(page.getSize());
	}
}

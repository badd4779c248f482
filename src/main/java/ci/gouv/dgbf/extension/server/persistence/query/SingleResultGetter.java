package ci.gouv.dgbf.extension.server.persistence.query;

import jakarta.persistence.NoResultException;
import jakarta.persistence.TypedQuery;

/**
 * Gets the single result of a query, or null when there is none.
 */
public class SingleResultGetter<T> {

	protected TypedQuery<T> query;
	
	public SingleResultGetter(TypedQuery<T> query) {
		this.query = query;
	}
	
	public T get() {
		try {
			return query.getSingleResult();
		} catch (NoResultException exception) {
			return null;
		}
	}
}

package ci.gouv.dgbf.extension.example;

import jakarta.enterprise.context.ApplicationScoped;
import jakarta.enterprise.inject.Produces;
import jakarta.persistence.EntityManager;
import jakarta.persistence.Persistence;

/**
 * Example: gives the entity manager of the H2 in memory unit, as an application server would.
 */
@ApplicationScoped
public class EntityManagerProducer {

	/**
	 * Application scoped, so every injection point shares this one manager of the "example" unit.
	 */
	@Produces @ApplicationScoped
	EntityManager produce() {
		return Persistence.createEntityManagerFactory("example").createEntityManager();
	}
}

/*
 * Checks the Audit helpers. An instantiated audit should get a 36-character identifier, the
 * request's who, a non-blank session when the request gives a blank one, and about the current
 * time. These values should survive a round trip through the example persistence unit. A given
 * session should be kept, and getOrInstantiate should return an existing audit only when it reads
 * it from an auditable object.
 */
package ci.gouv.dgbf.extension.server.persistence.entity.embeddable;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotSame;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import ci.gouv.dgbf.extension.example.Article;
import ci.gouv.dgbf.extension.example.ArticleDto;
import ci.gouv.dgbf.extension.server.service.api.request.AbstractAuditedRequestJsonDto;

import jakarta.persistence.Persistence;

import java.time.Duration;
import java.time.LocalDateTime;

import org.junit.jupiter.api.Test;

class AuditTest {

	/**
	 * Builds an audited request with a fixed who and the given session, which may be null or
	 * blank.
	 */
	static AbstractAuditedRequestJsonDto request(String session) {
		var request = new AbstractAuditedRequestJsonDto() {};
		request.setAuditWho("kouassi");
		request.setAuditSession(session);
		return request;
	}
	
	@Test
	void instantiated_audit_is_stored_and_read_back() {
		var audit = Audit.instantiate("ENREGISTRER_ARTICLE", request(" ")).whatIsCreate();
		// 36 characters is the length of a UUID in text form.
		assertEquals(36, audit.getIdentifier().length());
		assertEquals("kouassi", audit.getWho());
		assertFalse(audit.getSession().isBlank());
		assertTrue(Duration.between(audit.getWhen(), LocalDateTime.now()).toSeconds() < 5);
		var article = new Article("1", "A01", "Mangue", 300L, null, null);
		Audit.set(article, audit);
		try(var factory = Persistence.createEntityManagerFactory("example"); var entityManager = factory.createEntityManager()) {
			entityManager.getTransaction().begin();
			entityManager.persist(article);
			entityManager.getTransaction().commit();
			// Clearing the persistence context makes find read the row from the database instead
			// of returning the instance already held.
			entityManager.clear();
			var read = entityManager.find(Article.class, "1").getAudit();
			assertEquals(audit.getIdentifier(), read.getIdentifier());
			assertEquals("ENREGISTRER_ARTICLE", read.getFunctionality());
			assertEquals("kouassi", read.getWho());
			assertEquals(AuditWhat.CREATE, read.getWhat());
			assertEquals(audit.getSession(), read.getSession());
			// the column keeps the time to the microsecond
			assertTrue(Duration.between(audit.getWhen(), read.getWhen()).abs().toNanos() < 1000, read.getWhen().toString());
		}
	}
	
	@Test
	void given_session_is_kept() {
		assertEquals("S1", Audit.instantiate("ENREGISTRER_ARTICLE", request("S1")).getSession());
	}
	
	@Test
	void getOrInstantiate_and_set_take_only_auditable() {
		var article = new Article();
		var audit = Audit.instantiate("ENREGISTRER_ARTICLE", request(null));
		Audit.set(article, audit);
		assertSame(audit, Audit.getOrInstantiate(article, "LIRE_ARTICLE", request(null)));
		// Here the object passed is an Audit, not an auditable entity, so a new audit carrying the
		// new functionality is expected.
		var other = Audit.getOrInstantiate(audit, "LIRE_ARTICLE", request(null));
		assertNotSame(audit, other);
		assertEquals("LIRE_ARTICLE", other.getFunctionality());
		// Setting an audit on a DTO that is not auditable is expected not to throw.
		Audit.set(new ArticleDto(), audit);
	}
}

/*
 * Example entity used by the example and the tests: an article with a code, a name, a price, a
 * category reference and an audit, mapped by JPA with Lombok-made accessors and constructors.
 */
package ci.gouv.dgbf.extension.example;

import ci.gouv.dgbf.extension.core.segregation.IdentifiableByString;
import ci.gouv.dgbf.extension.server.persistence.entity.Auditable;
import ci.gouv.dgbf.extension.server.persistence.entity.embeddable.Audit;

import jakarta.persistence.Embedded;
import jakarta.persistence.Entity;
import jakarta.persistence.Id;

import lombok.AllArgsConstructor;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

/**
 * Example: an audited article, that refers to its category by identifier.
 */
@Entity @Getter @Setter @NoArgsConstructor @AllArgsConstructor
public class Article implements IdentifiableByString,Auditable {
	/**
	 * This field order is the order of the all-arguments constructor that Example and AuditTest
	 * call.
	 */
	@Id String identifier;
	String code;
	String name;
	Long price;
	/**
	 * Identifier of a Category; ArticleQuery joins on it to read the category name.
	 */
	String categoryIdentifier;
	/**
	 * Embedded, so the audit values are stored as columns of the article's own table.
	 */
	@Embedded Audit audit;
}

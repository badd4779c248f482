/*
 * Example entity for an article's category, joined by identifier to read its name.
 */
package ci.gouv.dgbf.extension.example;

import jakarta.persistence.Entity;
import jakarta.persistence.Id;

import lombok.AllArgsConstructor;
import lombok.NoArgsConstructor;

/**
 * Example: the category of an article.
 */
@Entity @NoArgsConstructor @AllArgsConstructor
public class Category {
	@Id String identifier;
	String name;
}

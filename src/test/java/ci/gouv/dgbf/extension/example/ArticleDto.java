package ci.gouv.dgbf.extension.example;

import lombok.Getter;
import lombok.Setter;
import lombok.ToString;

/**
 * Example: the result class, filled with the projections asked.
 */
@Getter @Setter @ToString
public class ArticleDto {
	String code;
	String name;
	Integer price;
	String categoryName;
	/**
	 * Text rather than a time; the test expects the form dd/dd/dddd dd:dd:dd.
	 */
	String auditWhen;
}

package ci.gouv.dgbf.extension.server.service.api.request;

import lombok.Getter;
import lombok.Setter;

/**
 * The page asked: index of the first result and number of results.
 */
@Getter @Setter
public class PageDto {
	Integer first;
	Integer size;
}

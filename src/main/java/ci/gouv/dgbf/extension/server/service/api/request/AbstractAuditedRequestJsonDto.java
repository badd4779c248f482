package ci.gouv.dgbf.extension.server.service.api.request;

import lombok.Getter;
import lombok.Setter;

/**
 * A request that carries who asks it and in which session.
 */
@Getter @Setter
public abstract class AbstractAuditedRequestJsonDto implements AuditableRequest {
	String auditWho;
	String auditSession;
}

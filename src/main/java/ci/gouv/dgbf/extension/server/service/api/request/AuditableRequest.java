/*
 * Gives who makes a request and in which session, for auditing.
 */
package ci.gouv.dgbf.extension.server.service.api.request;

public interface AuditableRequest {

	String getAuditWho();
	
	String getAuditSession();
}

/*
 * Lets an entity give and replace its embedded Audit value.
 */
package ci.gouv.dgbf.extension.server.persistence.entity;

import ci.gouv.dgbf.extension.server.persistence.entity.embeddable.Audit;

public interface Auditable {

	Audit getAudit();
	
	void setAudit(Audit audit);
}

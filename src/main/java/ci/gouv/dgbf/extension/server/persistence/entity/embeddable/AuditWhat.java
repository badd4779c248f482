/*
 * Lists four kinds of operation: create, read, update and delete.
 */
package ci.gouv.dgbf.extension.server.persistence.entity.embeddable;

public enum AuditWhat {
	CREATE,READ,UPDATE,DELETE
}

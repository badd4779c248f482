/*
 * An embeddable audit record stored in the owning entity's table as six columns, whose names are
 * held in the COLUMN_ constants, with matching FIELD_ constants for attribute names. Its fluent
 * setters each return this, so calls can be chained. instantiate builds a record with a generated
 * identifier, the functionality and the current time, and takes the actor and session from an
 * AuditableRequest. getOrInstantiate reuses the audit an Auditable already carries, and set
 * attaches an audit to an Auditable.
 */
package ci.gouv.dgbf.extension.server.persistence.entity.embeddable;

import ci.gouv.dgbf.extension.core.segregation.GeneratableIdentifier;
import ci.gouv.dgbf.extension.core.segregation.IdentifiableByString;
import ci.gouv.dgbf.extension.server.persistence.entity.Auditable;
import ci.gouv.dgbf.extension.server.service.api.request.AbstractAuditedRequestJsonDto;
import ci.gouv.dgbf.extension.server.service.api.request.AuditableRequest;

import jakarta.persistence.Column;
import jakarta.persistence.Embeddable;

import java.time.LocalDateTime;
import java.util.UUID;

import lombok.Getter;
import lombok.Setter;

@Embeddable
public class Audit implements GeneratableIdentifier {

	@Getter @Setter @Column(name = COLUMN_IDENTIFIER,nullable = false) public String identifier;
	
	@Getter @Setter @Column(name = COLUMN_FUNCTIONALITY,nullable = false) public String functionality;
	@Getter @Setter @Column(name = COLUMN_WHO,nullable = false) public String who;
	@Getter @Setter @Column(name = COLUMN_WHAT,nullable = false) public AuditWhat what;
	@Getter @Setter @Column(name = COLUMN_WHEN,nullable = false) public LocalDateTime when;
	@Getter @Setter @Column(name = COLUMN_SESSION) public String session;
	
	public static final String FIELD_IDENTIFIER = "identifier";
	
	public static final String FIELD_FUNCTIONALITY = "functionality";
	public static final String FIELD_WHO = "who";
	public static final String FIELD_WHAT = "what";
	public static final String FIELD_WHEN = "when";
	public static final String FIELD_SESSION = "session";
	
	public static final String COLUMN_IDENTIFIER = "AUDIT_IDENTIFIANT";
	
	public static final String COLUMN_FUNCTIONALITY = "AUDIT_FONCTIONNALITE";
	public static final String COLUMN_WHO = "AUDIT_ACTEUR";
	public static final String COLUMN_WHAT = "AUDIT_ACTION";
	public static final String COLUMN_WHEN = "AUDIT_DATE";
	public static final String COLUMN_SESSION = "AUDIT_SESSION";
	
	/**
	 * Narrows the interface default's result to Audit so calls can keep chaining; the cast
	 * succeeds only when that default returns an Audit.
	 */
	@Override
	public Audit generateIdentifier() {
		return (Audit) GeneratableIdentifier.super.generateIdentifier();
	}
	
	public Audit whenIsNow() {
		when = LocalDateTime.now();
		return this;
	}
	
	public Audit whatIsCreate() {
		what = AuditWhat.CREATE;
		return this;
	}
	
	public Audit whatIsRead() {
		what = AuditWhat.READ;
		return this;
	}
	
	public Audit whatIsUpdate() {
		what = AuditWhat.UPDATE;
		return this;
	}
	
	public Audit whatIsDelete() {
		what = AuditWhat.DELETE;
		return this;
	}
	
	/**
	 * Stored as the actor by whoIsSystem.
	 */
	static final String SYSTEM = "SYSTEME";
	
	public Audit whoIsSystem() {
		who = SYSTEM;
		return this;
	}
	
	/**
	 * The given value always replaces the current session first; a null, empty or whitespace-only
	 * value such as "  " is then swapped for a random UUID string.
	 */
	public Audit sessionIsNewIfBlank(String value) {
		this.session = value;
		if(session == null || session.isBlank())
			session = UUID.randomUUID().toString();
		return this;
	}
	
	/**
	 * The action is never set here, so a caller must chain one of the whatIs methods. If request
	 * is not an AuditableRequest, including when it is null, the actor and session stay unset.
	 */
	public static Audit instantiate(String functionality,Object request) {
		var audit = new Audit();
		audit.generateIdentifier();
		audit.setFunctionality(functionality);
		audit.whenIsNow();
		if(request instanceof AuditableRequest r) {
			audit.setWho(r.getAuditWho());
			audit.sessionIsNewIfBlank(r.getAuditSession());
		}
		return audit;
	}
	
	/**
	 * An Auditable identifiable yields its own audit as is, and functionality and request are
	 * ignored; any other identifiable, null included, gets a fresh record from instantiate.
	 */
	public static Audit getOrInstantiate(IdentifiableByString identifiable,String functionality,AbstractAuditedRequestJsonDto request) {
		return identifiable instanceof Auditable auditable ? auditable.getAudit() : instantiate(functionality, request);
	}
		
	/**
	 * Does nothing when instance is not Auditable.
	 */
	public static void set(Object instance,Audit audit) {
		if(instance instanceof Auditable auditable)
			auditable.setAudit(audit);
	}	
}

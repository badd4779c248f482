/*
 * Contract for objects whose identifier is a string, read and set.
 */
package ci.gouv.dgbf.extension.core.segregation;

public interface IdentifiableByString {

	String getIdentifier();
	
	void setIdentifier(String identifier);
}

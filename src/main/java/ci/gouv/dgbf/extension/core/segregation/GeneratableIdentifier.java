package ci.gouv.dgbf.extension.core.segregation;

import java.util.UUID;

public interface GeneratableIdentifier extends IdentifiableByString {

	/**
	 * Sets a new random identifier.
	 * 
	 * @return this object
	 */
	default GeneratableIdentifier generateIdentifier() {
		setIdentifier(UUID.randomUUID().toString());
		return this;
	}
}

package ci.gouv.dgbf.extension.core.throwable;

import ci.gouv.dgbf.extension.core.ClassHelper;

import jakarta.enterprise.context.ApplicationScoped;
import jakarta.inject.Inject;

import java.util.Collection;

@ApplicationScoped
public class Thrower {

	@Inject ClassHelper classHelper;
	
	/**
	 * Throws an exception of that class whose message is the messages joined by the separator, when there is at least one message.
	 */
	public void doThrow(Collection<String> messages,Class<? extends RuntimeException> exceptionClass,String separator) {
		if(messages == null || messages.isEmpty())
			return;
		throw classHelper.instantiate(exceptionClass, new Class<?>[] {String.class}, new Object[] {String.join(separator, messages)});
	}
}

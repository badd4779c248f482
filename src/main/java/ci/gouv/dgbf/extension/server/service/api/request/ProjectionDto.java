/*
 * Holds the projection names asked, made on first use, kept unique and in the order added, and
 * tells whether a name is among them.
 */
package ci.gouv.dgbf.extension.server.service.api.request;

import java.util.LinkedHashSet;
import java.util.Set;

/**
 * The names of the projections asked.
 */
public class ProjectionDto {
	Set<String> names;
	
	public Set<String> getNames() {
		if(names == null)
			names = new LinkedHashSet<>();
		return names;
	}
	
	public static boolean hasName(ProjectionDto projection,String name) {
		// A null projection holds no name, so the answer is false.
		return projection != null && projection.getNames().contains(name);
	}
}

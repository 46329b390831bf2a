// Stand-in for EMF Compare 1.x's match service (not served); see README.
package org.eclipse.emf.compare.match.service;

import java.util.Map;

import org.eclipse.emf.compare.match.metamodel.MatchModel;
import org.eclipse.emf.ecore.resource.Resource;

/**
 * Matches the elements of two resources.
 */
public class MatchService {

	public static MatchModel doResourceMatch(Resource left, Resource right, Map<String, Object> options) throws InterruptedException {
		throw new UnsupportedOperationException("TODO stand-in");
	}
}

// Stand-in for EMF Compare 1.x's diff service (not served); see README.
package org.eclipse.emf.compare.diff.service;

import org.eclipse.emf.compare.diff.metamodel.DiffModel;
import org.eclipse.emf.compare.match.metamodel.MatchModel;

/**
 * Computes the differences of a match.
 */
public class DiffService {

	public static DiffModel doDiff(MatchModel match) {
		throw new UnsupportedOperationException("TODO stand-in");
	}
}

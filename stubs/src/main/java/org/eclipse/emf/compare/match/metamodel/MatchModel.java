// Stand-in for EMF Compare 1.x's match metamodel (not served); see README.
package org.eclipse.emf.compare.match.metamodel;

import org.eclipse.emf.common.util.EList;
import org.eclipse.emf.ecore.EObject;

/**
 * The matching of two (or three) models.
 */
public interface MatchModel extends EObject {

	EList<EObject> getRightRoots();

	EList<EObject> getLeftRoots();

	EList<EObject> getAncestorRoots();

	EList<EObject> getMatchedElements();

	EList<EObject> getUnmatchedElements();
}

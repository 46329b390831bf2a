// Stand-in for EMF Compare 1.x's diff metamodel (not served); see README.
package org.eclipse.emf.compare.diff.metamodel;

import org.eclipse.emf.ecore.EObject;

/**
 * The result of a comparison.
 */
public interface ComparisonSnapshot extends EObject {
}

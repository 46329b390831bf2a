// Stand-in for EMF Compare 1.x's diff metamodel (not served); see README.
package org.eclipse.emf.compare.diff.metamodel;

import org.eclipse.emf.ecore.EObject;

/**
 * A model element present on the right side only.
 */
public interface ModelElementChangeRightTarget extends DiffElement {

	EObject getRightElement();
}

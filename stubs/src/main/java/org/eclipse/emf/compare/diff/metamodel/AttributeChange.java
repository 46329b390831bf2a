// Stand-in for EMF Compare 1.x's diff metamodel (not served); see README.
package org.eclipse.emf.compare.diff.metamodel;

import org.eclipse.emf.ecore.EObject;

/**
 * An attribute changed between left and right.
 */
public interface AttributeChange extends DiffElement {

	EObject getLeftElement();

	EObject getRightElement();
}

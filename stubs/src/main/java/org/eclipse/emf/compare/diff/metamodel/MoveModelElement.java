// Stand-in for EMF Compare 1.x's diff metamodel (not served); see README.
package org.eclipse.emf.compare.diff.metamodel;

/**
 * A model element moved between left and right.
 */
public interface MoveModelElement extends UpdateModelElement {
}

// Stand-in for EMF Compare 1.x's diff metamodel (not served); see README.
package org.eclipse.emf.compare.diff.metamodel;

/**
 * Factory of the diff metamodel.
 */
public interface DiffFactory {
	DiffFactory eINSTANCE = () -> {
		throw new UnsupportedOperationException("TODO stand-in");
	};

	ComparisonResourceSnapshot createComparisonResourceSnapshot();
}

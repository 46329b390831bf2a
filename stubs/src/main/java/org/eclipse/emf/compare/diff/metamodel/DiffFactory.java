// Stand-in for EMF Compare 1.x's diff metamodel (not served); see README.
package org.eclipse.emf.compare.diff.metamodel;

import org.eclipse.emf.compare.diff.service.DiffService;

/**
 * Factory of the diff metamodel.
 */
public interface DiffFactory {
	DiffFactory eINSTANCE = DiffService.Snapshot::new;

	ComparisonResourceSnapshot createComparisonResourceSnapshot();
}

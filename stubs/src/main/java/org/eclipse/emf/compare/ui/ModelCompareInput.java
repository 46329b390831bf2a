// Stand-in for EMF Compare 1.x's compare input (not served); see README.
package org.eclipse.emf.compare.ui;

import org.eclipse.emf.ecore.resource.Resource;

/**
 * Input of the EMF Compare viewers.
 */
public class ModelCompareInput {

	public Resource getRightResource() {
		return null;
	}
}

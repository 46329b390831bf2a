// Stand-in for the Artop ECL model converter (not served); see README.
package org.artop.ecl.emf.resource;

import org.artop.ecl.emf.metamodel.IMetaModelDescriptor;

/**
 * Converts resources between two metamodel versions.
 */
public interface IModelConverter {

	IMetaModelDescriptor getMetaModelVersionDescriptor();

	IMetaModelDescriptor getResourceVersionDescriptor();
}

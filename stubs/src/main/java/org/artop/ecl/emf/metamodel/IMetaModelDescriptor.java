// Stand-in for the Artop ECL metamodel descriptor (not served); see README.
package org.artop.ecl.emf.metamodel;

/**
 * Describes a metamodel (version).
 */
public interface IMetaModelDescriptor {

	String getName();

	String getDefaultContentTypeId();
}

// Stand-in for the Artop ECL model converter registry (not served); see README.
package org.artop.ecl.emf.resource;

import java.util.List;

import org.artop.aal.common.metamodel.AutosarReleaseDescriptor;
import org.artop.ecl.emf.metamodel.IMetaModelDescriptor;

/**
 * Registered model converters: one, AUTOSAR 3.1.4 models written as 3.2.1 files (same metamodel,
 * the ARXML resource writes the namespace of the save option RESOURCE_VERSION_DESCRIPTOR).
 */
public class ModelConverterRegistry {
	public static final ModelConverterRegistry INSTANCE = new ModelConverterRegistry();

	private final List<IModelConverter> converters = List.of(new IModelConverter() {
		@Override
		public IMetaModelDescriptor getMetaModelVersionDescriptor() {
			return AutosarReleaseDescriptor.AR_3_1_4;
		}

		@Override
		public IMetaModelDescriptor getResourceVersionDescriptor() {
			return AutosarReleaseDescriptor.AR_3_2_1;
		}
	});

	public List<IModelConverter> getConverters() {
		return converters;
	}
}

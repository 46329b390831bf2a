// Stand-in for the Artop ECL model converter registry (not served); see README.
package org.artop.ecl.emf.resource;

import java.util.Collections;
import java.util.List;

/**
 * Registered model converters.
 */
public class ModelConverterRegistry {
	public static final ModelConverterRegistry INSTANCE = new ModelConverterRegistry();

	public List<IModelConverter> getConverters() {
		return Collections.emptyList();
	}
}

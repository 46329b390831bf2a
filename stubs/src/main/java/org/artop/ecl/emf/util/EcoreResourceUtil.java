// Stand-in for the Artop ECL resource utilities (not served); see README.
package org.artop.ecl.emf.util;

import java.util.HashMap;
import java.util.Map;

import org.eclipse.emf.ecore.resource.Resource;

/**
 * Resource load/save helpers.
 */
public class EcoreResourceUtil {

	public static Map<?, ?> getDefaultSaveOptions() {
		return new HashMap<Object, Object>();
	}

	public static Map<?, ?> getDefaultLoadOptions() {
		return new HashMap<Object, Object>();
	}

	public static void saveModelResource(Resource resource, Map<?, ?> options) {
		throw new UnsupportedOperationException("TODO stand-in");
	}
}

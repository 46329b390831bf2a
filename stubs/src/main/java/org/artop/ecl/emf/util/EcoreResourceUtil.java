// Stand-in for the Artop ECL resource utilities (not served); see README.
package org.artop.ecl.emf.util;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Platform;
import org.eclipse.core.runtime.Status;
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

	/**
	 * Saves the resource; a failure is logged, not thrown.
	 */
	public static void saveModelResource(Resource resource, Map<?, ?> options) {
		try {
			resource.save(options);
		} catch (IOException ex) {
			Platform.getLog(EcoreResourceUtil.class).log(new Status(IStatus.ERROR, "stubs", "Cannot save " + resource.getURI(), ex));
		}
	}
}

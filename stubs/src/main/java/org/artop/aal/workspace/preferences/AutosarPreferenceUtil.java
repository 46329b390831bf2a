// Stand-in for the Artop AUTOSAR preferences (not served); see README.
package org.artop.aal.workspace.preferences;

import org.artop.aal.common.metamodel.AutosarReleaseDescriptor;
import org.eclipse.core.resources.IProject;

/**
 * AUTOSAR project preferences.
 */
public class AutosarPreferenceUtil {

	/**
	 * Release of the project, or null.
	 */
	public static AutosarReleaseDescriptor getAutosarRelease(IProject project) {
		return null;
	}
}

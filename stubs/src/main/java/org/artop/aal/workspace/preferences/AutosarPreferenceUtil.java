// Stand-in for the Artop AUTOSAR preferences (not served); see README.
package org.artop.aal.workspace.preferences;

import org.artop.aal.common.metamodel.AutosarReleaseDescriptor;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.ProjectScope;
import org.eclipse.core.runtime.preferences.IEclipsePreferences;
import org.osgi.service.prefs.BackingStoreException;

/**
 * AUTOSAR project preferences: the release name under key "release" of the project node "stubs.autosar".
 */
public class AutosarPreferenceUtil {
	private static final String NODE = "stubs.autosar";
	private static final String RELEASE = "release";

	/**
	 * Release of the project, or null.
	 */
	public static AutosarReleaseDescriptor getAutosarRelease(IProject project) {
		if (project == null || !project.isAccessible())
			return null;
		return AutosarReleaseDescriptor.getByName(new ProjectScope(project).getNode(NODE).get(RELEASE, null));
	}

	public static void setAutosarRelease(IProject project, AutosarReleaseDescriptor release) {
		IEclipsePreferences node = new ProjectScope(project).getNode(NODE);
		node.put(RELEASE, release.getName());
		try {
			node.flush();
		} catch (BackingStoreException ex) {
			throw new IllegalStateException(ex);
		}
	}
}

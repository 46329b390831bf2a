// Stand-in for the Sellaro user attributes plug-in (not served); see README.
package com.sellaro.userattributes.gautosar;

import gautosar.ggenericstructure.ginfrastructure.GIdentifiable;

import java.util.Iterator;

import org.artop.aal.workspace.preferences.AutosarPreferenceUtil;
import org.artop.ecl.emf.util.EcorePlatformUtil;
import org.eclipse.core.resources.IProject;
import org.eclipse.emf.ecore.EObject;
import org.eclipse.emf.ecore.resource.Resource;

/**
 * User attributes of a project: the extensions whose key starts with "UA::".
 */
public class UserAttributeMgr {
	private final IProject project;

	public UserAttributeMgr(IProject project) {
		this.project = project;
	}

	/**
	 * True when one of the project's loaded AUTOSAR models carries a user attribute.
	 */
	public boolean hasRemovableAttributes() {
		for (Resource r : EcorePlatformUtil.getFilteredResources(project, AutosarPreferenceUtil.getAutosarRelease(project))) {
			for (Iterator<EObject> it = r.getAllContents(); it.hasNext();) {
				EObject o = it.next();
				if (o instanceof GIdentifiable) {
					for (String key : ((GIdentifiable) o).gGetExtensions().keySet()) {
						if (isUserAttribute(key))
							return true;
					}
				}
			}
		}
		return false;
	}

	public boolean isUserAttribute(String extensionKey) {
		return extensionKey != null && extensionKey.startsWith("UA::");
	}
}

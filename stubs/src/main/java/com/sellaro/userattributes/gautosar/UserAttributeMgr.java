// Stand-in for the Sellaro user attributes plug-in (not served); see README.
package com.sellaro.userattributes.gautosar;

import org.eclipse.core.resources.IProject;

/**
 * User attributes of a project.
 */
public class UserAttributeMgr {
	private final IProject project;

	public UserAttributeMgr(IProject project) {
		this.project = project;
	}

	public boolean hasRemovableAttributes() {
		return false;
	}
}

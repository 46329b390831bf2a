// Stand-in for EMF Workspace's synchronizer (not served); see README.
package org.eclipse.emf.workspace.util;

import org.eclipse.core.resources.IFile;
import org.eclipse.emf.ecore.resource.Resource;

/**
 * Links resources with workspace files.
 */
public class WorkspaceSynchronizer {

	/**
	 * Workspace file of the resource, or null.
	 */
	public static IFile getFile(Resource resource) {
		return null;
	}
}

// Stand-in for EMF Workspace's synchronizer (not served); see README.
package org.eclipse.emf.workspace.util;

import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IWorkspaceRoot;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.runtime.Path;
import org.eclipse.emf.common.util.URI;
import org.eclipse.emf.ecore.resource.Resource;

/**
 * Links resources with workspace files.
 */
public class WorkspaceSynchronizer {

	/**
	 * Workspace file of the resource (platform:/resource URI, or file URI inside the workspace), or null.
	 */
	public static IFile getFile(Resource resource) {
		URI uri = resource == null ? null : resource.getURI();
		if (uri != null && resource.getResourceSet() != null)
			uri = resource.getResourceSet().getURIConverter().normalize(uri);
		IWorkspaceRoot root = ResourcesPlugin.getWorkspace().getRoot();
		if (uri == null)
			return null;
		if (uri.isPlatformResource())
			return root.getFile(new Path(uri.toPlatformString(true)));
		return uri.isFile() ? root.getFileForLocation(new Path(uri.toFileString())) : null;
	}
}

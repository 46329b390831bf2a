// Stand-in for the Artop ECL platform utilities (not served); see README.
package org.artop.ecl.emf.util;

import java.util.Collections;
import java.util.List;

import org.artop.ecl.emf.metamodel.IMetaModelDescriptor;
import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IProject;
import org.eclipse.emf.ecore.EObject;
import org.eclipse.emf.ecore.resource.Resource;

/**
 * Access to the loaded models of the workspace.
 */
public class EcorePlatformUtil {

	/**
	 * Loaded resources of the project for that metamodel.
	 */
	public static List<Resource> getFilteredResources(IProject project, IMetaModelDescriptor descriptor) {
		return Collections.emptyList();
	}

	/**
	 * Loaded resources of the context's model.
	 */
	public static List<Resource> getFilteredResources(EObject context) {
		return Collections.emptyList();
	}

	/**
	 * Loaded resource of the file, or null.
	 */
	public static Resource getResource(IFile file) {
		return null;
	}
}

// Stand-in for the Artop ECL platform utilities (not served); see README.
package org.artop.ecl.emf.util;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.artop.ecl.emf.metamodel.IMetaModelDescriptor;
import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IProject;
import org.eclipse.emf.common.util.URI;
import org.eclipse.emf.ecore.EObject;
import org.eclipse.emf.ecore.resource.Resource;
import org.eclipse.emf.transaction.TransactionalEditingDomain;

import stubs.autosar.ArxmlResource;

/**
 * Access to the loaded models of the workspace.
 */
public class EcorePlatformUtil {

	/**
	 * AUTOSAR resources of the project's editing domain whose file is in the project (the domain
	 * is created and loaded first if needed).
	 */
	public static List<Resource> getFilteredResources(IProject project, IMetaModelDescriptor descriptor) {
		TransactionalEditingDomain ed = WorkspaceEditingDomainUtil.getEditingDomain(project, descriptor);
		List<Resource> list = new ArrayList<Resource>();
		if (ed != null)
			for (Resource r : ed.getResourceSet().getResources()) {
				URI uri = r.getURI();
				if (r instanceof ArxmlResource && !r.getContents().isEmpty() && uri.isPlatformResource()
						&& project.getName().equals(URI.decode(uri.segment(1))))
					list.add(r);
			}
		return list;
	}

	/**
	 * AUTOSAR resources of the context's resource set (or its own resource when it has none).
	 */
	public static List<Resource> getFilteredResources(EObject context) {
		Resource res = context == null ? null : context.eResource();
		if (res == null)
			return Collections.emptyList();
		if (res.getResourceSet() == null)
			return Collections.singletonList(res);
		List<Resource> list = new ArrayList<Resource>();
		for (Resource r : res.getResourceSet().getResources())
			if (r instanceof ArxmlResource && !r.getContents().isEmpty())
				list.add(r);
		return list;
	}

	/**
	 * Loaded resource of the file in its project's editing domain, or null.
	 */
	public static Resource getResource(IFile file) {
		TransactionalEditingDomain ed = WorkspaceEditingDomainUtil.getEditingDomain(file.getProject(), null);
		return ed == null ? null : ed.getResourceSet().getResource(URI.createPlatformResourceURI(file.getFullPath().toString(), true), false);
	}
}

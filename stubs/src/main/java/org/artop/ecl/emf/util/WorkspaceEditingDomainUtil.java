// Stand-in for the Artop ECL editing domain registry (not served); see README.
package org.artop.ecl.emf.util;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import org.artop.aal.common.metamodel.AutosarReleaseDescriptor;
import org.artop.aal.common.resource.impl.AutosarResourceSetImpl;
import org.artop.ecl.emf.metamodel.IMetaModelDescriptor;
import org.artop.ecl.platform.util.PlatformLogUtil;
import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.content.IContentDescription;
import org.eclipse.emf.common.util.URI;
import org.eclipse.emf.ecore.resource.Resource;
import org.eclipse.emf.ecore.resource.ResourceSet;
import org.eclipse.emf.transaction.TransactionalEditingDomain;

/**
 * Editing domains of the workspace models: one per project, holding all its AUTOSAR files.
 */
public class WorkspaceEditingDomainUtil {
	public static final String EDITING_DOMAIN_ID = "stubs.autosar.editingDomain";

	private static final Map<IProject, TransactionalEditingDomain> domains = new HashMap<IProject, TransactionalEditingDomain>();

	/**
	 * Editing domain of the project's models (created and loaded on first call), or null for an
	 * inaccessible project.
	 */
	public static synchronized TransactionalEditingDomain getEditingDomain(IProject project, IMetaModelDescriptor descriptor) {
		if (project == null || !project.isAccessible())
			return null;
		TransactionalEditingDomain ed = domains.get(project);
		if (ed == null) {
			domains.put(project, ed = new TransactionalEditingDomain(EDITING_DOMAIN_ID, new AutosarResourceSetImpl()));
			load(project, ed.getResourceSet());
		}
		return ed;
	}

	/**
	 * Loads every file of the project whose content type is an AUTOSAR release's, with
	 * modification tracking; a file that fails to load is logged and left out.
	 */
	private static void load(IProject project, final ResourceSet rs) {
		try {
			project.accept(r -> {
				if (r instanceof IFile) {
					try {
						IContentDescription d = ((IFile)r).getContentDescription();
						String type = d == null ? null : d.getContentType().getId();
						if (AutosarReleaseDescriptor.getByContentTypeId(type) != null) {
							Resource res = rs.createResource(URI.createPlatformResourceURI(r.getFullPath().toString(), true), type);
							try {
								res.load(EcoreResourceUtil.getDefaultLoadOptions());
								res.setTrackingModification(true);
							} catch (IOException ex) {
								rs.getResources().remove(res);
								PlatformLogUtil.logAsError(null, ex);
							}
						}
					} catch (CoreException ex) {
						PlatformLogUtil.logAsError(null, ex);
					}
				}
				return true;
			});
		} catch (CoreException ex) {
			PlatformLogUtil.logAsError(null, ex);
		}
	}
}

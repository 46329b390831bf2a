// Stand-in for the Artop ECL editing domain registry (not served); see README.
package org.artop.ecl.emf.util;

import org.artop.ecl.emf.metamodel.IMetaModelDescriptor;
import org.eclipse.core.resources.IProject;
import org.eclipse.emf.transaction.TransactionalEditingDomain;

/**
 * Editing domains of the workspace models.
 */
public class WorkspaceEditingDomainUtil {

	/**
	 * Editing domain of the project's models of that metamodel, or null.
	 */
	public static TransactionalEditingDomain getEditingDomain(IProject project, IMetaModelDescriptor descriptor) {
		return null;
	}
}

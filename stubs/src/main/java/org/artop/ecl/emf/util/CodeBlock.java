// Stand-in for the Artop ECL transactional code block (not served); see README.
package org.artop.ecl.emf.util;

import org.artop.aal.workspace.preferences.AutosarPreferenceUtil;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Platform;
import org.eclipse.core.runtime.Status;
import org.eclipse.emf.transaction.RollbackException;

/**
 * Code run inside a transaction of the project's editing domain.
 */
public abstract class CodeBlock<T> {
	private final IProject project;

	public CodeBlock(IProject project) {
		this.project = project;
	}

	public abstract T code();

	/**
	 * Runs {@link #code()} inside a read-write transaction; a rollback is logged (info) and gives null.
	 */
	public T execRW(String label) {
		try {
			return WorkspaceEditingDomainUtil.getEditingDomain(project, AutosarPreferenceUtil.getAutosarRelease(project)).write(this::code);
		} catch (RollbackException ex) {
			Platform.getLog(CodeBlock.class).log(new Status(IStatus.INFO, "stubs", label + ": " + ex.getMessage(), ex));
			return null;
		}
	}
}

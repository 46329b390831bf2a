// Stand-in for the Artop AUTOSAR project nature (not served); see README.
package org.artop.aal.workspace.natures;

import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IProjectNature;

/**
 * The AUTOSAR project nature (registered in stubs/plugin.xml); it configures nothing.
 */
public class AutosarNature implements IProjectNature {
	public static final String ID = "stubs.autosarNature";

	private IProject project;

	@Override
	public void configure() {
	}

	@Override
	public void deconfigure() {
	}

	@Override
	public IProject getProject() {
		return project;
	}

	@Override
	public void setProject(IProject project) {
		this.project = project;
	}
}

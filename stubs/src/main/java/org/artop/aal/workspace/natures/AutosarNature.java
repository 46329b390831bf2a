// Stand-in for the Artop AUTOSAR project nature (not served); see README.
package org.artop.aal.workspace.natures;

/**
 * The AUTOSAR project nature.
 */
public class AutosarNature {
	public static final String ID = "org.artop.aal.workspace.autosarnature";
}

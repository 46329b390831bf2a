// Stand-in for the Geensys pluglet scripting context (not served); see README.
package com.geensys.ecl.pluglet.scripting.context;

import org.eclipse.jface.resource.ImageDescriptor;

/**
 * Context handed by the host to an action script: the selection, and the menu contribution.
 */
public interface ActionScriptContext {

	Object getRawSelection();

	Object getSelection();

	Object[] getSelectedElements();

	boolean selectionMatches(Class<?> type);

	void setCategory(String category);

	void setLabel(String label);

	void setImageDescriptor(ImageDescriptor descriptor);
}

// Stand-in for the host's action script context (not served); see README.
package stubs.host;

import org.eclipse.jface.resource.ImageDescriptor;
import org.eclipse.jface.viewers.IStructuredSelection;

import com.geensys.ecl.pluglet.scripting.context.ActionScriptContext;

/**
 * Context of a script: the model explorer's selection, and the menu entry set by initialize.
 */
public class ScriptContext implements ActionScriptContext {
	private final IStructuredSelection selection;
	String category;
	String label;
	ImageDescriptor image;

	public ScriptContext(IStructuredSelection selection) {
		this.selection = selection;
	}

	@Override
	public Object getRawSelection() {
		return selection;
	}

	@Override
	public Object getSelection() {
		return selection.getFirstElement();
	}

	@Override
	public Object[] getSelectedElements() {
		return selection.toArray();
	}

	/**
	 * True when the selection is not empty and each selected element is a c.
	 */
	@Override
	public boolean selectionMatches(Class<?> c) {
		for (Object o : selection.toList()) {
			if (!c.isInstance(o)) return false;
		}
		return !selection.isEmpty();
	}

	@Override
	public void setCategory(String category) {
		this.category = category;
	}

	@Override
	public void setLabel(String label) {
		this.label = label;
	}

	@Override
	public void setImageDescriptor(ImageDescriptor image) {
		this.image = image;
	}
}

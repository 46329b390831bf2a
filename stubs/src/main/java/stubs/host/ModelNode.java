// Stand-in for the model explorer node of the host (not served); see README.
package stubs.host;

import org.eclipse.emf.edit.provider.AdapterFactoryItemDelegator;
import org.eclipse.jface.viewers.TreePath;

import com.geensys.ab.compatibility.BasicComposedAdapterFactory;
import com.geensys.commons.treeviewer.DelegateItemProvider;

/**
 * A model object in the model explorer; its parent is the file or the node above.
 */
public class ModelNode implements DelegateItemProvider {
	static final AdapterFactoryItemDelegator ITEMS = new AdapterFactoryItemDelegator(BasicComposedAdapterFactory.INSTANCE);

	public final Object parent;
	private final Object wrapped;

	public ModelNode(Object parent, Object wrapped) {
		this.parent = parent;
		this.wrapped = wrapped;
	}

	@Override
	public boolean isCategory() {
		return false;
	}

	@Override
	public String getText(TreePath path) {
		return ITEMS.getText(wrapped);
	}

	@Override
	public Object[] getChildren(TreePath path) {
		return wrap(this, ITEMS.getChildren(wrapped).toArray());
	}

	@Override
	public Object getWrapped() {
		return wrapped;
	}

	static Object[] wrap(Object parent, Object[] children) {
		for (int i = 0; i < children.length; i++) {
			children[i] = new ModelNode(parent, children[i]);
		}
		return children;
	}

	// A model object appears once in the tree: nodes are equal when they wrap the same object.
	@Override
	public boolean equals(Object o) {
		return o instanceof ModelNode && ((ModelNode) o).wrapped == wrapped;
	}

	@Override
	public int hashCode() {
		return System.identityHashCode(wrapped);
	}
}

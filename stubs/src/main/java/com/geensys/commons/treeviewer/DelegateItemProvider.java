// Stand-in for the Geensys model explorer tree node (not served); see README.
package com.geensys.commons.treeviewer;

import org.eclipse.jface.viewers.TreePath;

/**
 * A node of the host's model explorer wrapping a model object or a category.
 */
public interface DelegateItemProvider {

	boolean isCategory();

	String getText(TreePath path);

	Object[] getChildren(TreePath path);

	Object getWrapped();
}

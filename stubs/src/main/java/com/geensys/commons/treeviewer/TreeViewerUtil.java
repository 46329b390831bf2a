// Stand-in for the Geensys model explorer utilities (not served); see README.
package com.geensys.commons.treeviewer;

import java.util.LinkedList;

import org.eclipse.core.resources.IFile;
import org.eclipse.jface.viewers.TreePath;

import stubs.host.ModelNode;

/**
 * Model explorer utilities.
 */
public class TreeViewerUtil {

	/**
	 * Path of the node in the model explorer: project, AUTOSAR file, then the model nodes down to it.
	 */
	public static TreePath getTreePath(DelegateItemProvider item) {
		LinkedList<Object> segments = new LinkedList<Object>();
		for (Object o = item; o != null; o = o instanceof ModelNode ? ((ModelNode) o).parent : o instanceof IFile ? ((IFile) o).getProject() : null) {
			segments.addFirst(o);
		}
		return new TreePath(segments.toArray());
	}
}

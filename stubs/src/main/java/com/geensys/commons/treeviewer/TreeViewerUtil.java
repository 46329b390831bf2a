// Stand-in for the Geensys model explorer utilities (not served); see README.
package com.geensys.commons.treeviewer;

import org.eclipse.jface.viewers.TreePath;

/**
 * Model explorer utilities.
 */
public class TreeViewerUtil {

	public static TreePath getTreePath(DelegateItemProvider item) {
		throw new UnsupportedOperationException("TODO stand-in");
	}
}

// Stand-in for the Geensys model explorer dynamic category (not served); see README.
package com.geensys.commons.treeviewer.dynamic;

/**
 * A category node of the host's model explorer.
 */
public interface DynamicCategory {

	Object getWrapped();
}

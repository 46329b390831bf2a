// Stand-in for the Geensys field action manager (not served); see README.
package com.geensys.eclipse.dialogs;

/**
 * Type returned by {@link Field#getActionManager()}.
 */
public class ActionManager {

	/**
	 * Runs the field's default action (double-click).
	 */
	public void executeDefaultAction() {
		throw new UnsupportedOperationException("TODO stand-in");
	}
}

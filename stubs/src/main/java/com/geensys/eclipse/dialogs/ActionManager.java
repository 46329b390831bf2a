// Stand-in for the Geensys field action manager (not served); see README.
package com.geensys.eclipse.dialogs;

import com.geensys.swt.actions.Action;

/**
 * Type returned by {@link Field#getActionManager()}.
 */
public class ActionManager {
	private final Field field;

	ActionManager(Field field) {
		this.field = field;
	}

	/**
	 * Runs the field's default action (style 8), as on double-click.
	 */
	public void executeDefaultAction() {
		for (Action a : field.actions) {
			if (a.hasStyle(8) && !a.hasStyle(128)) {
				field.execute(a);
				return;
			}
		}
	}
}

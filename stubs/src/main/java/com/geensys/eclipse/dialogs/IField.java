// Stand-in for the Geensys dialog field API (not served); see README.
package com.geensys.eclipse.dialogs;

import org.eclipse.swt.widgets.Composite;

/**
 * A field of a dialog.
 */
public interface IField {

	void createWidgets(Composite parent, IFactory factory);
}

// Stand-in for the Geensys dialog widget factory (not served); see README.
package com.geensys.eclipse.dialogs;

import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Label;

/**
 * Creates the SWT widgets of the fields.
 */
public interface IFactory {

	Label createLabel(Composite parent, String text, int style);
}

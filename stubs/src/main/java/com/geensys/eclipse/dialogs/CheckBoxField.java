// Stand-in for the Geensys check box dialog field (not served); see README.
package com.geensys.eclipse.dialogs;

import org.eclipse.swt.widgets.Composite;

/**
 * A check box field.
 */
public class CheckBoxField extends Field {
	private boolean value;

	public CheckBoxField(String label, boolean value) {
		super(label);
		this.value = value;
	}

	public boolean getValue() {
		return value;
	}

	@Override
	public void createWidgets(Composite parent, IFactory factory) {
		throw new UnsupportedOperationException("TODO stand-in");
	}

	@Override
	public void refresh(boolean refreshContentOnly) {
	}
}

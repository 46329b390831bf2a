// Stand-in for the Geensys check box dialog field (not served); see README.
package com.geensys.eclipse.dialogs;

import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;

/**
 * A check box field.
 */
public class CheckBoxField extends Field {
	private boolean value;
	private Button button;

	public CheckBoxField(String label, boolean value) {
		super(label);
		this.value = value;
	}

	public boolean getValue() {
		return value;
	}

	@Override
	public void createWidgets(Composite parent, IFactory factory) {
		createLabel(parent, factory, labelText());
		button = new Button(parent, SWT.CHECK);
		button.setLayoutData(new GridData(SWT.LEFT, SWT.CENTER, false, false, hasToolBar() ? 1 : 2, 1));
		button.setSelection(value);
		button.setEnabled(enabled);
		button.addListener(SWT.Selection, e -> {
			boolean old = value;
			value = button.getSelection();
			propertyChanged("value", old, value);
		});
		createToolBar(parent, factory);
		createPopUpMenu(button);
	}

	@Override
	public void refresh(boolean refreshContentOnly) {
		refreshLabel();
		if (button != null && !button.isDisposed()) {
			button.setSelection(value);
			button.setEnabled(enabled);
		}
	}
}

// Stand-in for the Geensys text dialog field (not served); see README.
package com.geensys.eclipse.dialogs;

import com.geensys.eclipse.dialogs.validators.IValueValidator;

import org.eclipse.swt.widgets.Composite;

/**
 * A single-line text field.
 */
public class TextField extends Field {
	private String value;
	private IValueValidator<String> validator;

	public TextField(String label, String value) {
		super(label);
		this.value = value;
	}

	public String getValue() {
		return value;
	}

	public void setValue(String value) {
		String old = this.value;
		this.value = value;
		propertyChanged("value", old, value);
	}

	public void setValidator(IValueValidator<String> validator) {
		this.validator = validator;
	}

	@Override
	public void createWidgets(Composite parent, IFactory factory) {
		throw new UnsupportedOperationException("TODO stand-in");
	}

	@Override
	public void refresh(boolean refreshContentOnly) {
	}
}

// Stand-in for the Geensys text dialog field (not served); see README.
package com.geensys.eclipse.dialogs;

import com.geensys.eclipse.dialogs.validators.IValueValidator;
import com.geensys.swt.validators.IMessageProvider;

import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Text;

/**
 * A single-line text field; each edit sets the value.
 */
public class TextField extends Field {
	private String value;
	private IValueValidator<String> validator;
	private Text text;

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
		if (text != null && !text.isDisposed() && !text.getText().equals(value == null ? "" : value)) {
			text.setText(value == null ? "" : value);
		}
		propertyChanged("value", old, value);
	}

	public void setValidator(IValueValidator<String> validator) {
		this.validator = validator;
	}

	@Override
	public IMessageProvider validateValue() {
		return validate(validator, value);
	}

	@Override
	public void createWidgets(Composite parent, IFactory factory) {
		createLabel(parent, factory, labelText());
		text = new Text(parent, SWT.BORDER | SWT.SINGLE);
		text.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, hasToolBar() ? 1 : 2, 1));
		text.setText(value == null ? "" : value);
		text.setEnabled(enabled);
		text.addListener(SWT.Modify, e -> {
			if (!text.getText().equals(value)) {
				setValue(text.getText());
			}
		});
		createToolBar(parent, factory);
		createPopUpMenu(text);
	}

	@Override
	public void refresh(boolean refreshContentOnly) {
		refreshLabel();
		if (text != null && !text.isDisposed()) {
			if (!text.getText().equals(value == null ? "" : value)) {
				text.setText(value == null ? "" : value);
			}
			text.setEnabled(enabled);
		}
	}
}

// Stand-in for the Geensys validating dialog (not served); see README.
package com.geensys.ab.common.ui.dialogs;

import com.geensys.eclipse.dialogs.IField;
import com.geensys.swt.validators.IMessageProvider;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;

import org.eclipse.jface.dialogs.TitleAreaDialog;
import org.eclipse.swt.widgets.Shell;

/**
 * Dialog showing fields, validating them on each property change and showing the first failing
 * validator's message (otherwise the default message).
 */
public class ValidatingDialog extends TitleAreaDialog implements PropertyChangeListener {
	private String shellTitle;
	private String dialogTitle;
	private String message;
	private IField[] fields;
	private String[] buttonLabels;

	public ValidatingDialog(Shell parent, String shellTitle, String dialogTitle, String message, IField... fields) {
		super(parent);
		this.shellTitle = shellTitle;
		this.dialogTitle = dialogTitle;
		this.message = message;
		this.fields = fields;
	}

	public void setButtonLabels(String[] buttonLabels) {
		this.buttonLabels = buttonLabels;
	}

	@Override
	public void propertyChange(PropertyChangeEvent evt) {
		throw new UnsupportedOperationException("TODO stand-in");
	}

	protected void validateAll(IField activeField) {
		throw new UnsupportedOperationException("TODO stand-in");
	}

	protected void validateAlll() {
		throw new UnsupportedOperationException("TODO stand-in");
	}

	/**
	 * Message shown when every field is valid; by default the constructor's message.
	 */
	protected IMessageProvider getDefaultMessage() {
		return newMessageProvider(message);
	}

	protected IMessageProvider newMessageProvider(String msg) {
		return newMessageProvider(msg, 0);
	}

	protected IMessageProvider newMessageProvider(final String msg, final int type) {
		return new IMessageProvider() {
			@Override
			public String getMessage() {
				return msg;
			}

			@Override
			public int getMessageType() {
				return type;
			}
		};
	}
}

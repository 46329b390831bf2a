// Stand-in for the Geensys field validator base class (not served); see README.
package com.geensys.eclipse.dialogs.validators;

import com.geensys.swt.validators.IMessageProvider;

/**
 * Validator carrying the message and its type (1 information, 2 warning, 3 error: blocks OK) to
 * show when the value is not valid; isValid may change both.
 */
public abstract class ValueValidator<T> implements IValueValidator<T>, IMessageProvider {
	private String message;
	private int messageType;

	public ValueValidator() {
	}

	public ValueValidator(String defaultMessage, int type) {
		this.message = defaultMessage;
		this.messageType = type;
	}

	@Override
	public abstract boolean isValid(T value);

	public void setMessage(String message) {
		this.message = message;
	}

	public void setMessageType(int messageType) {
		this.messageType = messageType;
	}

	@Override
	public String getMessage() {
		return message;
	}

	@Override
	public int getMessageType() {
		return messageType;
	}
}

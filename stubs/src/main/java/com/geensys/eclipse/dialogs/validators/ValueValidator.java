// Stand-in for the Geensys field validator base class (not served); see README.
package com.geensys.eclipse.dialogs.validators;

/**
 * Validator carrying the message (and its type) to show when the value is not valid.
 */
public abstract class ValueValidator<T> implements IValueValidator<T> {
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

	public String getMessage() {
		return message;
	}

	public int getMessageType() {
		return messageType;
	}
}

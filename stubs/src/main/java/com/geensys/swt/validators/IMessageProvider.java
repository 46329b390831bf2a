// Stand-in for the Geensys SWT message provider (not served); see README.
package com.geensys.swt.validators;

/**
 * A message and its type (0 none, 1 information, 2 warning, 3 error).
 */
public interface IMessageProvider {

	String getMessage();

	int getMessageType();
}

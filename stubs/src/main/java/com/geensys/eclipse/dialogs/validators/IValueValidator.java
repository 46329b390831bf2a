// Stand-in for the Geensys field validator API (not served); see README.
package com.geensys.eclipse.dialogs.validators;

/**
 * Validates the value of a field.
 */
public interface IValueValidator<T> {

	boolean isValid(T value);
}

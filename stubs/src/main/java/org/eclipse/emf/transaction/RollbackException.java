// Stand-in for EMF Transaction's rollback exception (not served); see README.
package org.eclipse.emf.transaction;

import org.eclipse.core.runtime.IStatus;

/**
 * Thrown to roll back a transaction.
 */
public class RollbackException extends Exception {
	private static final long serialVersionUID = 1L;

	public RollbackException(IStatus status) {
		super(status == null ? null : status.getMessage());
	}
}

// Stand-in for EMF Transaction's resource set listener (not served); see README.
package org.eclipse.emf.transaction;

import org.eclipse.emf.common.command.Command;

/**
 * Listener of the transactions of an editing domain.
 */
public class ResourceSetListenerImpl {

	public boolean isPrecommitOnly() {
		return false;
	}

	public boolean isAggregatePrecommitListener() {
		return false;
	}

	/**
	 * Called before a transaction commits; a RollbackException rolls it back. A returned command
	 * is not run.
	 */
	public Command transactionAboutToCommit(ResourceSetChangeEvent event) throws RollbackException {
		return null;
	}
}

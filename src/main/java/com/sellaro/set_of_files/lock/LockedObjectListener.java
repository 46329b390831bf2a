/*
 * Vetoes any transaction that changes a locked model element, working as an EMF precommit
 * listener. Because it is an aggregate precommit listener, it receives the notifications of a
 * whole root transaction at once. collectModified turns them into the set of changed EObjects,
 * leaving out proxy resolution, adapter removal and edits to the lock extension itself.
 * transactionAboutToCommit asks the LockedObjectManager singleton about each object. On the first
 * locked one it shows an error dialog and throws a RollbackException, so nothing is committed.
 */
package com.sellaro.set_of_files.lock;

import com.sellaro.set_of_files.internal.Activator;

import gautosar.ggenericstructure.ginfrastructure.GIdentifiable;

import java.util.HashSet;
import java.util.Set;

import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.emf.common.command.Command;
import org.eclipse.emf.common.notify.Notification;
import org.eclipse.emf.common.util.BasicEMap;
import org.eclipse.emf.ecore.EObject;
import org.eclipse.emf.ecore.EReference;
import org.eclipse.emf.ecore.impl.ENotificationImpl;
import org.eclipse.emf.transaction.ResourceSetChangeEvent;
import org.eclipse.emf.transaction.ResourceSetListenerImpl;
import org.eclipse.emf.transaction.RollbackException;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.swt.widgets.Display;

public class LockedObjectListener extends ResourceSetListenerImpl {

	/**
	 * The status is built with INFO severity and this plug-in's bundle name; throwing it from
	 * transactionAboutToCommit makes the transaction roll back.
	 */
	protected void cancelChange(String message) throws RollbackException {
		throw new RollbackException(new Status(IStatus.INFO, Activator.getPlugin().getBundle().getSymbolicName(), message));
	}

	@Override
	public boolean isPrecommitOnly() {
		return true;
	}

	@Override
	public boolean isAggregatePrecommitListener() {
		return true;
	}

	@Override
	public Command transactionAboutToCommit(ResourceSetChangeEvent event) throws RollbackException {
		final LockedObjectManager mgr = LockedObjectManager.getInstance();

		// Collecting modified objects
		Set<EObject> modified = collectModified(event);

		// Since only one EObject is needed (not everyone) a single loop can be used
		for(final EObject obj : modified) {
			if ( ! mgr.isLocked(obj)) continue;

			// Non-null whenever isLocked held: it is the object's nearest GIdentifiable when that
			// carries its own kind, else the closest ancestor with a *_WITH_CHILDREN kind.
			final GIdentifiable id = mgr.getInheritedLockedObject(obj);
			final StringBuilder sb = new StringBuilder(id.eClass().getName()).append(" \"").append(id.gGetShortName()).append('"');
			// Identity test: the message says "locked" only when obj itself holds the kind, e.g.
			// Attempt to modify a locked element (ARPackage "Pkg").
			if (id == obj) {
				sb.insert(0, "Attempt to modify a locked element (").append(").");
			} else {
				sb.insert(0, "Attempt to modify an indirectly locked element (lock is owned by ").append(").");
			}
			// syncExec blocks the committing thread until the user closes the dialog, so the
			// rollback only follows after that.
			Display.getDefault().syncExec(new Runnable() {

				@Override
				public void run() {
					MessageDialog.openError(null, "Object is locked", sb.toString());
				}
			});
			cancelChange(sb.toString());
			break;
		}

		// No trigger command is added to the transaction.
		return null;
	}

	protected Set<EObject> collectModified(ResourceSetChangeEvent event) {
		// Collecting modified objects
		Set<EObject> collected = new HashSet<EObject>();
		if (event != null)
			for(Object notification : event.getNotifications()) {
				if (notification instanceof Notification) {
					Notification n = (Notification) notification;
					if ( ! isModifying(n)) continue;
					// Only EObject notifiers of ENotificationImpl events count; other
					// notifications are ignored.
					if (n instanceof ENotificationImpl && n.getNotifier() instanceof EObject) {
						EObject eObject = (EObject) n.getNotifier();
						// Skipping additions and removals of the lock entry is what lets lock and
						// unlock run on an element that is already locked.
						if (n.getOldValue() instanceof BasicEMap.Entry<?, ?> && LockedObjectManager.LOCK_EXTENSION_KEY.equals(((BasicEMap.Entry<?,?>)n.getOldValue()).getKey()))
							continue; // Lock extension may always be modified
						if (n.getNewValue() instanceof BasicEMap.Entry<?, ?> && LockedObjectManager.LOCK_EXTENSION_KEY.equals(((BasicEMap.Entry<?,?>)n.getNewValue()).getKey()))
							continue; // Lock extension may always be modified
						// Skips every change to a reference named containedExtensions, whatever
						// entry it holds.
						if (n.getFeature() instanceof EReference && "containedExtensions".equals(((EReference) n.getFeature()).getName()))
							continue; // Lock extension may always be modified
						if (eObject != null) collected.add(eObject);
					}
				}
			}
		return collected;
	}

	protected boolean isModifying(Notification notification) {
		switch(notification.getEventType()) {
			case Notification.REMOVING_ADAPTER :
			case Notification.RESOLVE :
				return false; // Adapter removal and proxy resolution don't change the model
			default :
				return true;
		}
	}
}

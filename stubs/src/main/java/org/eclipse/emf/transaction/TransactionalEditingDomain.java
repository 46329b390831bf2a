// Stand-in for EMF Transaction's editing domain (not served); see README.
package org.eclipse.emf.transaction;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.function.Supplier;

import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IConfigurationElement;
import org.eclipse.core.runtime.Platform;
import org.eclipse.emf.common.notify.Notification;
import org.eclipse.emf.common.util.ECollections;
import org.eclipse.emf.ecore.change.util.ChangeRecorder;
import org.eclipse.emf.ecore.resource.Resource;
import org.eclipse.emf.ecore.resource.ResourceSet;

/**
 * An editing domain whose changes are made in write transactions: the resource set's notifications are
 * recorded and handed to the listeners before commit; a rollback undoes the changes.
 */
public class TransactionalEditingDomain {
	private final ResourceSet resourceSet;
	private final List<ResourceSetListenerImpl> listeners = new ArrayList<ResourceSetListenerImpl>();
	/** The recorder of the open transaction, null outside one. */
	private ChangeRecorder recorder;

	/**
	 * Attaches the listeners of the extension point org.eclipse.emf.transaction.listeners that name this
	 * id (or no domain at all).
	 */
	public TransactionalEditingDomain(String id, ResourceSet resourceSet) {
		this.resourceSet = resourceSet;
		for (IConfigurationElement l : Platform.getExtensionRegistry().getConfigurationElementsFor("org.eclipse.emf.transaction.listeners")) {
			IConfigurationElement[] domains = l.getChildren("editingDomain");
			boolean match = domains.length == 0;
			for (IConfigurationElement d : domains)
				match |= id.equals(d.getAttribute("id"));
			if (match) {
				try {
					addResourceSetListener((ResourceSetListenerImpl) l.createExecutableExtension("class"));
				} catch (CoreException e) {
					Platform.getLog(TransactionalEditingDomain.class).log(e.getStatus());
				}
			}
		}
	}

	public ResourceSet getResourceSet() {
		return resourceSet;
	}

	public void addResourceSetListener(ResourceSetListenerImpl listener) {
		listeners.add(listener);
	}

	/**
	 * Runs code in a write transaction and returns its result. A nested call joins the open
	 * transaction. A RollbackException from a listener or a RuntimeException from code undoes every
	 * change of the transaction and is rethrown.
	 */
	public synchronized <T> T write(Supplier<T> code) throws RollbackException {
		if (recorder != null)
			return code.get();
		final List<Resource> resources = new ArrayList<Resource>(resourceSet.getResources());
		final List<Notification> notifications = new ArrayList<Notification>();
		// Adapts the resource set, its resources (also those added later) and their contents
		recorder = new ChangeRecorder(resourceSet) {
			@Override
			public void notifyChanged(Notification n) {
				super.notifyChanged(n);
				if (isRecording() && !n.isTouch())
					notifications.add(n);
			}
		};
		try {
			T result = code.get();
			// Nested writes join this one, so every listener, aggregate or not, gets one event here.
			if (!notifications.isEmpty()) {
				ResourceSetChangeEvent event = new ResourceSetChangeEvent(Collections.unmodifiableList(notifications));
				for (ResourceSetListenerImpl l : new ArrayList<ResourceSetListenerImpl>(listeners))
					l.transactionAboutToCommit(event);
			}
			return result;
		} catch (RollbackException | RuntimeException e) {
			recorder.endRecording().apply();
			ECollections.setEList(resourceSet.getResources(), resources);
			throw e;
		} finally {
			recorder.dispose();
			recorder = null;
		}
	}
}

// Stand-in for EMF Transaction's editing domain (not served); see README.
package org.eclipse.emf.transaction;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.emf.ecore.resource.ResourceSet;

/**
 * An editing domain whose changes are made in transactions.
 */
public class TransactionalEditingDomain {
	private final String id;
	private final ResourceSet resourceSet;
	private final List<ResourceSetListenerImpl> listeners = new ArrayList<ResourceSetListenerImpl>();

	public TransactionalEditingDomain(String id, ResourceSet resourceSet) {
		this.id = id;
		this.resourceSet = resourceSet;
	}

	public ResourceSet getResourceSet() {
		return resourceSet;
	}

	public String getID() {
		return id;
	}

	public void addResourceSetListener(ResourceSetListenerImpl listener) {
		listeners.add(listener);
	}
}

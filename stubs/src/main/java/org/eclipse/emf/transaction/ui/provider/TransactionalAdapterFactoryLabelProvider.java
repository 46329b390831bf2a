// Stand-in for EMF Transaction UI's label provider (not served); see README.
package org.eclipse.emf.transaction.ui.provider;

import org.eclipse.emf.common.notify.AdapterFactory;
import org.eclipse.emf.edit.ui.provider.AdapterFactoryLabelProvider;
import org.eclipse.emf.transaction.TransactionalEditingDomain;

/**
 * Label provider reading the model inside the editing domain.
 */
public class TransactionalAdapterFactoryLabelProvider extends AdapterFactoryLabelProvider {
	private final TransactionalEditingDomain domain;

	public TransactionalAdapterFactoryLabelProvider(TransactionalEditingDomain domain, AdapterFactory adapterFactory) {
		super(adapterFactory);
		this.domain = domain;
	}
}

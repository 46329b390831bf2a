// Stand-in for EMF Transaction UI's label provider (not served); see README.
package org.eclipse.emf.transaction.ui.provider;

import org.eclipse.emf.common.notify.AdapterFactory;
import org.eclipse.emf.edit.ui.provider.AdapterFactoryLabelProvider;
import org.eclipse.emf.transaction.TransactionalEditingDomain;

/**
 * EMF.Edit's label provider. The stand-in domain has no read transactions, so labels are read directly.
 */
public class TransactionalAdapterFactoryLabelProvider extends AdapterFactoryLabelProvider {

	public TransactionalAdapterFactoryLabelProvider(TransactionalEditingDomain domain, AdapterFactory adapterFactory) {
		super(adapterFactory);
	}
}

// Stand-in for the Geensys composed item-provider adapter factory (not served); see README.
package com.geensys.ab.compatibility;

import org.eclipse.emf.common.notify.AdapterFactory;
import org.eclipse.emf.edit.provider.ComposedAdapterFactory;

/**
 * Composed adapter factory of the registered item providers.
 */
public class BasicComposedAdapterFactory {
	public static final AdapterFactory INSTANCE = new ComposedAdapterFactory(ComposedAdapterFactory.Descriptor.Registry.INSTANCE);
}

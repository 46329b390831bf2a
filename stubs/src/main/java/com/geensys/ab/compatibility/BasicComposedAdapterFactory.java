// Stand-in for the Geensys composed item-provider adapter factory (not served); see README.
package com.geensys.ab.compatibility;

import org.eclipse.emf.common.notify.AdapterFactory;
import org.eclipse.emf.edit.provider.ComposedAdapterFactory;
import org.eclipse.emf.edit.provider.ReflectiveItemProviderAdapterFactory;
import org.eclipse.emf.edit.provider.resource.ResourceItemProviderAdapterFactory;

/**
 * Composed adapter factory of the item providers: resources and (reflectively) every model object.
 */
public class BasicComposedAdapterFactory {
	public static final AdapterFactory INSTANCE = new ComposedAdapterFactory(new AdapterFactory[] {
			new ResourceItemProviderAdapterFactory(), new ReflectiveItemProviderAdapterFactory() });
}

// Stand-in for the Artop AUTOSAR resource set (not served); see README.
package org.artop.aal.common.resource.impl;

import org.artop.aal.common.metamodel.AutosarReleaseDescriptor;
import org.eclipse.emf.common.util.URI;
import org.eclipse.emf.ecore.resource.Resource;
import org.eclipse.emf.ecore.resource.impl.ResourceSetImpl;

import stubs.autosar.ArxmlResource;

/**
 * Resource set for AUTOSAR resources: an AUTOSAR content type gives an ARXML resource of that release.
 */
public class AutosarResourceSetImpl extends ResourceSetImpl {

	@Override
	public Resource createResource(URI uri, String contentType) {
		AutosarReleaseDescriptor release = AutosarReleaseDescriptor.getByContentTypeId(contentType);
		if (release == null)
			return super.createResource(uri, contentType);
		ArxmlResource r = new ArxmlResource(uri);
		r.setRelease(release);
		getResources().add(r);
		return r;
	}
}

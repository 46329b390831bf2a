// Stand-in for the Artop AUTOSAR release descriptor (not served); see README.
package org.artop.aal.common.metamodel;

import java.net.URI;
import java.util.Collection;
import java.util.Collections;
import java.util.List;

import org.artop.ecl.emf.metamodel.IMetaModelDescriptor;

/**
 * Describes an AUTOSAR release.
 */
public class AutosarReleaseDescriptor implements IMetaModelDescriptor {
	private final String name;
	private final String namespace;
	private final String defaultContentTypeId;

	public AutosarReleaseDescriptor(String name, String namespace, String defaultContentTypeId) {
		this.name = name;
		this.namespace = namespace;
		this.defaultContentTypeId = defaultContentTypeId;
	}

	@Override
	public String getName() {
		return name;
	}

	@Override
	public String getDefaultContentTypeId() {
		return defaultContentTypeId;
	}

	public String getNamespace() {
		return namespace;
	}

	public List<URI> getCompatibleNamespaceURIs() {
		return Collections.emptyList();
	}

	public Collection<String> getContentTypeIds() {
		return Collections.singletonList(defaultContentTypeId);
	}
}

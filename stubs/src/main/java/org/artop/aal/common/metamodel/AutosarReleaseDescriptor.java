// Stand-in for the Artop AUTOSAR release descriptor (not served); see README.
package org.artop.aal.common.metamodel;

import java.net.URI;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import org.artop.ecl.emf.metamodel.IMetaModelDescriptor;

/**
 * Describes an AUTOSAR release: name, XML namespace and content type (registered in
 * stubs/plugin.xml). Releases of the same major version are compatible: they share the metamodel.
 */
public class AutosarReleaseDescriptor implements IMetaModelDescriptor {
	public static final AutosarReleaseDescriptor AR_3_1_4 = new AutosarReleaseDescriptor("3.1.4");
	public static final AutosarReleaseDescriptor AR_3_2_1 = new AutosarReleaseDescriptor("3.2.1");

	private final String version;

	private AutosarReleaseDescriptor(String version) {
		this.version = version;
	}

	public static List<AutosarReleaseDescriptor> getAll() {
		return List.of(AR_3_1_4, AR_3_2_1);
	}

	/**
	 * Release of that name, or null.
	 */
	public static AutosarReleaseDescriptor getByName(String name) {
		for (AutosarReleaseDescriptor r : getAll())
			if (r.getName().equals(name))
				return r;
		return null;
	}

	/**
	 * Release of that content type id, or null.
	 */
	public static AutosarReleaseDescriptor getByContentTypeId(String contentTypeId) {
		for (AutosarReleaseDescriptor r : getAll())
			if (r.getDefaultContentTypeId().equals(contentTypeId))
				return r;
		return null;
	}

	@Override
	public String getName() {
		return "AUTOSAR " + version;
	}

	@Override
	public String getDefaultContentTypeId() {
		return "stubs.autosar" + version.replace(".", "");
	}

	public String getNamespace() {
		return "http://autosar.org/" + version;
	}

	/**
	 * This release first, then the others of the same major version.
	 */
	protected List<AutosarReleaseDescriptor> getCompatibleReleases() {
		List<AutosarReleaseDescriptor> list = new ArrayList<AutosarReleaseDescriptor>(List.of(this));
		for (AutosarReleaseDescriptor r : getAll())
			if (r != this && r.version.charAt(0) == version.charAt(0))
				list.add(r);
		return list;
	}

	public List<URI> getCompatibleNamespaceURIs() {
		List<URI> list = new ArrayList<URI>();
		for (AutosarReleaseDescriptor r : getCompatibleReleases())
			list.add(URI.create(r.getNamespace()));
		return list;
	}

	public Collection<String> getContentTypeIds() {
		List<String> list = new ArrayList<String>();
		for (AutosarReleaseDescriptor r : getCompatibleReleases())
			list.add(r.getDefaultContentTypeId());
		return list;
	}

	@Override
	public String toString() {
		return getName();
	}
}

// Stand-in for the Artop AUTOSAR resource set (not served); see README.
package org.artop.aal.common.resource.impl;

import org.eclipse.emf.ecore.resource.impl.ResourceSetImpl;

/**
 * Resource set for AUTOSAR resources; createResource(URI, String) is inherited.
 */
public class AutosarResourceSetImpl extends ResourceSetImpl {
}

// Stand-in for the Artop generic AUTOSAR metamodel (not served); see README.
package gautosar.ggenericstructure.ginfrastructure;

import org.eclipse.emf.common.util.EList;
import org.eclipse.emf.ecore.EObject;

/**
 * Root object of an AUTOSAR resource.
 */
public interface GAUTOSAR extends EObject {

	EList<GARPackage> gGetArPackages();
}

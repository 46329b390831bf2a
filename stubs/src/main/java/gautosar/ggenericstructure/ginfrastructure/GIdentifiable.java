// Stand-in for the Artop generic AUTOSAR metamodel (not served); see README.
package gautosar.ggenericstructure.ginfrastructure;

import java.util.Map;

import org.eclipse.emf.ecore.EObject;

/**
 * An AUTOSAR element with a short name.
 */
public interface GIdentifiable extends EObject {

	String gGetShortName();

	String gGetCategory();

	void gSetCategory(String category);

	/**
	 * Live, writable view of the element's extensions.
	 */
	Map<String, Object> gGetExtensions();
}

// Stand-in for the Artop generic AUTOSAR metamodel (not served); see README.
package gautosar.ggenericstructure.ginfrastructure;

/**
 * An element that can be put into an AUTOSAR package.
 */
public interface GPackageableElement extends GIdentifiable {
}

// Stand-in for the Artop generic AUTOSAR metamodel (not served); see README.
package gautosar.ggenericstructure.ginfrastructure;

/**
 * An AUTOSAR package.
 */
public interface GARPackage extends GIdentifiable {
}

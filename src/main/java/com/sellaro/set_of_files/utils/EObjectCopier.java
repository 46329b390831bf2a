package com.sellaro.set_of_files.utils;

import gautosar.ggenericstructure.ginfrastructure.GIdentifiable;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Map;

import org.eclipse.emf.ecore.EAttribute;
import org.eclipse.emf.ecore.EObject;
import org.eclipse.emf.ecore.EReference;
import org.eclipse.emf.ecore.EStructuralFeature;
import org.eclipse.emf.ecore.util.EcoreUtil;

/**
 * Just enable mutliple predicates on the copier.
 * The root EObject to copy will always be copied. But deep (containers or contents) copy is specifiable.
 * Depending on deep copy option, this class feeds automatically the copy map when craete elements (by replicating containers hierarchy).
 */
public class EObjectCopier extends EcoreUtil.Copier {
	private static final long serialVersionUID = 1L;

	/**
	 * Switched off only for the duration of shallowCopy.
	 */
	private boolean deep = true;

	private boolean copyUnsetAttr = true;

	public EObjectCopier() {
		// Resolves proxies and, for referenced objects that are not copied, keeps references to
		// the originals.
		super(true, true);
	}

	/**
	 * If some attributes are not set on the source object, they will be not set on the copied instance if this option is enable.
	 * By default, this option is enabled.
	 * @return true if this copier erase unset attributes on copied objects
	 */
	public boolean copyUnsetAttr() {
		return copyUnsetAttr;
	}

	/**
	 * If some attributes are not set on the source object, they will be not set on the copied instance if this option is enable.
	 */
	public void setCopyUnsetAttr(boolean b) {
		copyUnsetAttr = b;
	}

	/**
	 * Predicate for the deep copy of contained objects. By default, all contents are copied.
	 * @return true if the copy will be deep so copy contents (children).
	 */
	protected boolean copyDeeply(EReference eReference, EObject eObject, EObject copyEObject) {
		return deep;
	}

	/**
	 * Copy the contents (children) if the predicate authorize it.
	 */
	@Override
	protected void copyContainment(EReference eReference, EObject eObject, EObject copyEObject) {
		// Skipped children are not copied and get no entry in the copy map.
		if (copyDeeply(eReference, eObject, copyEObject)) {
			super.copyContainment(eReference, eObject, copyEObject);
		}
	}

	/**
	 * Copies the attribute, unsets it on the copy when it is unset on the source, and copies the extensions along with the short name.
	 */
	@Override
	protected void copyAttribute(EAttribute eAttribute, EObject eObject, EObject copyEObject) {
		super.copyAttribute(eAttribute, eObject, copyEObject);
		if ( ! eObject.eIsSet(eAttribute) && copyUnsetAttr()) {
			copyEObject.eUnset(eAttribute);
		}
		// copyAttribute runs once per attribute, so tying this to shortName copies the extensions
		// once per identifiable element.
		if (eObject instanceof GIdentifiable && copyEObject instanceof GIdentifiable && "shortName".equals(eAttribute.getName())) {
			copyExtension((GIdentifiable) eObject, (GIdentifiable) copyEObject);
		}
	}

	protected void copyExtension(final GIdentifiable src, final GIdentifiable dst) {
		for (Map.Entry<String, Object> me : src.gGetExtensions().entrySet()) {
			if (!canCopyExtension(src, me.getKey())) continue;
			// EObject values are copied through this copier and so recorded in its map; other
			// values are shared as they are.
			if (me.getValue() instanceof EObject) {
				dst.gGetExtensions().put(me.getKey(), copy((EObject) me.getValue()));
			} else {
				dst.gGetExtensions().put(me.getKey(), me.getValue());
			}
		}
	}

	protected boolean canCopyExtension(GIdentifiable src, String name) {
		return true;
	}

	/**
	 * Just a convenience method on usual method "copy".
	 * @param source the object to copy
	 * @return the copied object
	 */
	public EObject deepCopy(EObject source) {
		return copy(source);
	}

	/**
	 * Convenience method to make a copy of the object.
	 * Copying object here becomes shallow by disabling programmatically deep predicate. This option is set back to true after this call.
	 * @param source the source object to copy
	 * @return the copied object. The returned object is actually not a deep copy.
	 */
	public EObject shallowCopy(EObject source) {
		try {
			// finally restores deep even when copy throws; it is reset to true, not to its earlier
			// value.
			deep = false;
			return copy(source);
		} finally {
			deep = true;
		}
	}

	/**
	 * If the deep copy is enable object hierarchy must be recreated.<br>
	 * If we have not done this, that means that including or referenced elements are themselves copied.In order to have a real copy copier, copies of included/referenced elements are used in copies of their container/referencers.<br>
	 * This copier feed itself in addition to copying element. Thus, during this phase, copied containers will be stored as copy of his source (us). Copies of feed data are used for containers hierarchy.
	 */
	public void copyContainers() {
		// Iterates over a snapshot because copyHierarchy adds the parent copies it creates to this
		// map. Copies that already have a container were placed with their parent and are skipped.
		// Call after copy; cross references of new parent copies are filled only by a later
		// copyReferences.
		for(Map.Entry<EObject, EObject> me : new ArrayList<Map.Entry<EObject, EObject>>(entrySet())) {
			EObject source = me.getKey();
			EObject copy = me.getValue();
			if (copy.eContainer() == null) { // At this stage, last container isn't itself copied (actually feed). Thus copying hierarchy is required.
				copyHierarchy(source, copy);
			}
		}
	}

	/**
	 * Method which does the work of copyContainers method.
	 * In order to have a real copy copier, copies of included/referenced elements are used in copies of their container/referencers.<br>
	 * This copier feed itself in addition to copying element. Thus, during this phase, copied containers will be stored as copy of his source (us). Copies of feed data are used for containers hierarchy. See copyContainers method for more details.<br>
	 * The method "get" (or the derives method getForCopyHierarchy) is used to obtain replaced containers ("get" method become a copy mapper service).
	 * @param source the feeded element which containers must be created and set
	 * @param copiedSource the copied object
	 * @see #copyContainers()
	 */
	protected void copyHierarchy(EObject source, EObject copiedSource) {
		// Example: only C is copied, and C lies in B inside A. B is shallow-copied and C' is put
		// into B' through C's containing feature, then A' is created and B' is put into it.
		// Parents already copied are reused through getForCopyHierarchy.
		for(EObject parent = source.eContainer(); parent != null; parent = parent.eContainer()) {
			EObject copiedParent = getForCopyHierarchy(parent);
			if (copiedParent == null) {
				// A shallow copy holds the parent's attributes but none of its contents, so only
				// copied descendants end up inside it. It is also recorded in the map, so siblings
				// reuse it.
				copiedParent = shallowCopy(parent);
			}
			// Read from the child, before the loop moves up one level.
			final EStructuralFeature feat = source.eContainingFeature();
			final Object v = copiedParent.eGet(feat);
			if (v instanceof Collection<?>) {
				Collection<Object> col = (Collection<Object>) v;
				// The contains check keeps a reused parent copy from holding the child twice; a
				// single-valued feature is simply replaced.
				if ( ! col.contains(copiedSource))
					col.add(copiedSource);
			} else {
				copiedParent.eSet(feat, copiedSource);
			}
			source = parent;
			copiedSource = copiedParent;
		}
	}

	/**
	 * Basic method to redefined to perform more functionalities. For example, if you have another object to copy in parallal of the root object you can rewrite "get" method so its
	 * returned value as an object that will be compute when "get" method is call with it.
	 * Hier we just deal with our internal copy mapper service (the method "get").
	 * @param obj the elt for which a copy is teieded
	 * @return the (in)real copy of the source object
	 */
	protected EObject getForCopyHierarchy(EObject obj) {
		// null means no copy exists yet, and copyHierarchy then creates a shallow one.
		return get(obj);
	}
}

package com.sellaro.set_of_files.utils.nodes;

import gautosar.ggenericstructure.ginfrastructure.GIdentifiable;

import java.util.HashSet;
import java.util.Set;

import org.eclipse.emf.ecore.EObject;

/**
 * An {@link EObjectNode} specialized to AR models
 */
public class ArNode<T extends EObject> 
extends EObjectNode<T> {
	/**
	 * {@inheritDoc}
	 * <p>
	 *  In case the referenced {@link EObject} implements GIdentifiable, its
	 *  short name is returned.
	 * </p>
	 */
	@Override
	protected String getEObjectName(EObject o) {
		// Identifiable elements are named by their short name rather than by EClass name and
		// sibling position, so the name stays the same when siblings are added or removed.
		if (o instanceof GIdentifiable) {
			return ((GIdentifiable)o).gGetShortName();
		}
		return super.getEObjectName(o);
	}
	
	@Override
	protected EObjectNode<T> newInstance() { return new ArNode<T>(); }
	
	@Override
	protected int emfCmp(EObject o1, EObject o2) {
		// Only applies when both sides are identifiable; otherwise the base ordering by feature,
		// EClass name and element name is used.
		if (o1 instanceof GIdentifiable && o2 instanceof GIdentifiable) {
			Class<?> class1 = o1.getClass(), class2 = o2.getClass();
			int d = featCmp(o1.eContainingFeature(), o2.eContainingFeature());
			if (d == 0 && class1 != class2) {
				// The two objects may be compared...
				
				// Build the list of superclasses of o1
				Set<Class<?>> hierarchy = new HashSet<Class<?>>();
				// The set holds the superclasses of o1's class only, not the class itself.
				for (Class<?> cls = class1.getSuperclass(); cls != null; cls = cls.getSuperclass()) {
					hierarchy.add(cls);
				}
				
				// Find the first comparable superclass of o2
				Class<?> common2 = class2, sup = common2.getSuperclass();
				// Climbs o2's class chain until its superclass is shared with o1. common2 ends as
				// the class just below that shared ancestor on o2's side, and sup is that
				// ancestor.
				while (sup != null && !hierarchy.contains(sup)) {
					common2 = sup;
					sup = sup.getSuperclass();
				}
				
				// Find the child class of common that is a superclass of o1
				Class<?> common1 = class1;
				// Finds o1's class sitting just below the same ancestor. Example: C extends B
				// extends A, and D extends A. Then common2 is D, sup is A, common1 is B, and B is
				// compared with D.
				while (common1 != null && common1.getSuperclass() != sup) {
					common1 = common1.getSuperclass();
				}
				
				// Compare common1,common2
				String name1 = common1.getSimpleName(), name2 = common2.getSimpleName();
					// Abstract EClasses have generated names starting with a given prefix
					// We do not take it into account
				if (name1.startsWith("Abstract")) name1 = name1.substring(8);
				// The 8 characters removed are the "Abstract" prefix, so AbstractFoo and Foo sort
				// under the same name.
				if (name2.startsWith("Abstract")) name2 = name2.substring(8);
				d = name1.compareTo(name2);
				// Equal type names fall through to the base comparison.
				if (d != 0) return d;
			}
		}
		return super.emfCmp(o1, o2);
	}
}

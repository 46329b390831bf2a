package com.sellaro.set_of_files.utils.nodes;

import com.sellaro.set_of_files.utils.Util;

import gautosar.ggenericstructure.ginfrastructure.GIdentifiable;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.eclipse.emf.ecore.EObject;

/**
 * Extends {@link ArNode} to manipulate model element as if there could
 * either modify elements in an {@link ArPackage} but also, at the same
 * time, in all its dependent extending {@link ArPackage}s.
 * In case where two {@link EObject} do exists in both the parent and
 * an extending {@link ArPackage}, links to contents of the parent's
 * {@link EObject} are not preserved.
 */
public class MergedArNode<T extends EObject> 
extends ArNode<T> {
	/**
	 * An utility to get equivalent objects in the
	 * merged {@link ArPackage}
	 */
	protected Util util;
	/**
	 * Constructor of {@link MergedArNode}
	 * @param eObject
	 * 	An {@link EObject} from which this new node
	 * 	will represent the whole merged namespace
	 * @param util
	 * 	An utility to get equivalent objects within
	 * 	the same namespace (see {@link #util})
	 */
	public MergedArNode(T eObject, Util util) {
		// newInstance passes a null object here; newInstance(T, EReference) fills it in
		// afterwards.
		this.util = util;
		this.eReference = null;
		this.eObject = eObject;
	}
	
	@Override
	protected EObjectNode<T> newInstance() { return new MergedArNode<T>(null, util); }
	
	/**
	 * In case {@link GIdentifiable}s are compared,
	 * their representatives are compared instead
	 * @see #internalHash(Object)
	 */
	@SuppressWarnings("unchecked")
	@Override
	protected boolean eq(T o1, T o2) {
		if (o1 instanceof GIdentifiable) {
			// Representatives are compared, so the same element found in different merged packages
			// makes equal nodes.
			o1 = (T) util.getRepresentative((GIdentifiable)o1);
		}
		if (o2 instanceof GIdentifiable) {
			o2 = (T) util.getRepresentative((GIdentifiable)o2);
		}
		return super.eq(o1,o2);
	}
	
	@Override
	protected int internalHash(Object o) {
		// Hashes the representative to stay consistent with eq.
		if (o instanceof GIdentifiable) {
			o = util.getRepresentative((GIdentifiable)o);
		}
		return super.internalHash(o);
	}
	
	/**
	 * Actually navigates the merged {@link ArPackage}'s content
	 * @param eObject The {@link EObject} from which to
	 * 	search contents
	 * @return The merged contents of all representatives in case
	 * 	the given {@link EObject} is a {@link GIdentifiable} or
	 * 	a usual content in other cases
	 */
	@Override
	protected List<EObject> eContents(EObject eObject) {
		if (eObject instanceof GIdentifiable) {
			// Collect the contents of every representative
			// of the given {@link EObject}.
			List<EObject> res = new ArrayList<EObject>();
			// Short names are deduplicated across all representatives: the first child found with
			// a name wins, in the order given by getAllRepresentatives.
			Set<String> known = new HashSet<String>();
			for (GIdentifiable other : util.getAllRepresentatives((GIdentifiable)eObject)) {
				for (EObject obj : super.eContents(other)) {
					// In case the object cannot be identified, we make no further
					// tests involving the fact that two objects from two different
					// namespaces (but with the same short name) may be merged.
					if (!(obj instanceof GIdentifiable)) { res.add(obj); continue; }
					// Only the first object found with a given short name is kept.
					if (known.add(((GIdentifiable)obj).gGetShortName())) res.add(obj);
				}
			}
			return res;
		}
		return super.eContents(eObject);
	}
}

package com.sellaro.set_of_files.utils.nodes;

import com.sellaro.set_of_files.utils.Util;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeSet;

import org.eclipse.core.resources.IFile;
import org.eclipse.emf.common.util.TreeIterator;
import org.eclipse.emf.ecore.EClass;
import org.eclipse.emf.ecore.EObject;
import org.eclipse.emf.ecore.EReference;
import org.eclipse.emf.ecore.EStructuralFeature;
import org.eclipse.emf.ecore.resource.Resource;
import org.eclipse.emf.workspace.util.WorkspaceSynchronizer;

/**
 * An {@link EObjectNode} can be exactly one of the following
 * states:
 * - a node embedding an {@link EObject}
 * - a node embedding an {@link EReference}.
 * It represents model elements as a tree, in other words
 * as a hierarchy of {@link EObjectNode}s.
 * The configuration of {@link EObjectNode} achieves
 * thus a kind of "containment" dependency between nodes
 * taking the root {@link EObjectNode} as the
 * source of this dependency tree.
 * {@link EObjectNode} offers getters and browsing functions
 * similar to {@link EObject} ones but which give some more
 * control on the structure and hierarchy that is built.
 */
public class EObjectNode<T extends EObject> {
	/**
	 * The embedded {@link EReference}, {@code null} for an {@link EObject} node
	 */
	protected EReference eReference;
	/**
	 * The embedded {@link EObject}
	 */
	protected T eObject;
	
	/**
	 * A {@link Visitor} which is notified of each
	 * {@link EObjectNode} during a tree browsing
	 * operation.
	 */
	public static class Visitor {
		
		/**
		 * Status of a browsing operation
		 * determining further actions
		 */
		public static enum Status {
			/** The browser should continue and explore children */
			CONTINUE,
			/** The browser should not explore anymore this {@link EObjectNode}'s children */
			PRUNE,
			/** The browser should stop */
			STOP 
		}
		
		/**
		 * Called by the {@link EObjectNode#visit(Visitor)}
		 * method when a {@link EObjectNode} is being visited.
		 * This method returns a status that will determine further
		 * actions of the browser.
		 * 
		 * @param eObjectNode
		 * 	The {@link EObjectNode} to be visited
		 * @return
		 * 	The next status to apply to browser
		 * @see Status
		 */
		public Status accept(EObjectNode<?> eObjectNode) { return Status.CONTINUE; }
	}
	
	/**
	 * Tells if, when all children of an {@link EObject} node come
	 * from a single containment {@link EReference}, they are
	 * returned directly instead of through a reference node
	 * @see #getEObjectNodeChildren(boolean)
	 */
	protected boolean NO_SINGLE_FEATURE() { return true; }
	
	/**
	 * Creates a new {@link EObject} node embedding the given {@link EObject}
	 */
	public <E extends EObjectNode<T>> E newInstance(T eObject) { return newInstance(eObject, null); }
	
	/**
	 * Constructor of instance of {@link EObjectNode}.
	 * @param eObject
	 * 	A reference to an {@link EObject} (mandatory)
	 * @param eReference
	 * 	{@code null} or a reference to an {@link EReference} that is
	 * 	a feature of {@link #eObject} whose children is the
	 * 	content of this node.
	 */
	protected <E extends EObjectNode<T>> E newInstance(T eObject, EReference eReference) { 
		// newInstance() is overridden by subclasses, so children and parents keep the subclass
		// type and its overrides. Fields are set here rather than through a constructor.
		E nd = newInstance();
		nd.eObject = eObject;
		nd.eReference = eReference;
		return nd;
	}
	
	/**
	 * This is cast fool for avoiding "unchecked casts" warnings, i.e.
	 * the interdiction to cast "EObjectNode<T>" to "E".
	 * @see #newInstance(EObject, EReference)
	 */
	@SuppressWarnings("unchecked")
	protected <E extends EObjectNode<T>>  E newInstance() { return (E) new EObjectNode<T>(); }
	
	/**
	 * Two {@link EObjectNode}s are equal if and only if
	 * there {@link #eObject} and their {@link #eReference}s
	 * are equal
	 */
	@Override
	public boolean equals(Object obj) {
		if (obj instanceof EObjectNode<?>) {
			EObjectNode<T> other = (EObjectNode<T>)obj;
			// A null reference matches only a null reference, so an object node never equals a
			// reference node of the same object.
			if ((other.eReference==null ? this.eReference==null : eq(other.eReference,this.eReference))
				 && eq(other.eObject, this.eObject)) return true;
			return false;
		}
		return false;
	}
	
	/**
	 * Customary operation used {@link #equals(Object)}
	 * for comparing {@link EReference}s.
	 */
	protected boolean eq(EReference o1, EReference o2) {
		return Util.eq(o1, o2);
	}
	
	/**
	 * Customary operation used {@link #equals(Object)}
	 * for comparing {@link EObject} with respect to
	 * the user's logics.
	 */
	protected boolean eq(T o1, T o2) {
		return Util.eq(o1, o2);
	}
	
	@Override
	public int hashCode() {
		// Must agree with equals: a subclass that overrides eq must make internalHash give equal
		// hashes for objects it treats as equal.
		return internalHash(eReference)*31+internalHash(eObject);
	}
	
	/**
	 * Customary operation used {@link #hashCode()}
	 * for hashing elements that might be {@code null} objects
	 */
	protected int internalHash(Object o) {
		return o==null?0:o.hashCode();
	}
	
	/**
	 * Customary operation used by {@link #getEObjectName(EObject)}
	 * to get the {@link Resource} of a root {@link EObject}
	 */
	protected Resource eResource(EObject eObject) {
		return eObject.eResource();
	}
	
	/**
	 * Customary operation used to navigate up to containing
	 * {@link EObject} containers.
	 * Overriden implementation may request some browsing in the
	 * {@link EObjectNode} tree (expensive but sometimes necessary).
	 */
	protected EObject eParent(EObject eObject) {
		return eObject.eContainer();
	}
	
	/**
	 * Customary operation used to navigate down to contained
	 * {@link EObject}s.
	 * Overriden implementation may request some browsing in the
	 * {@link EObjectNode} tree (expensive but sometimes necessary).
	 */
	protected List<EObject> eContents(EObject eObject) {
		// A node whose object is null has no contents instead of failing.
		if (eObject==null) return Collections.emptyList();
		return eObject.eContents();
	}
	
	/**
	 * Tells if this {@link EObjectNode} is an {@link EReference} node
	 */
	public boolean isReferenceNode() {
		// A null eReference means this is an object node; the two states exclude each other.
		if (eReference != null) return true;
		return false;
	}
	
	/**
	 * Tells if this {@link EObjectNode} is an {@link EObject} node
	 */
	public boolean isEObjectNode() { return !isReferenceNode(); }
	
	/**
	 * Accessor to {@link #eReference}
	 * @return
	 * 	The current {@link #eReference} or
	 * 	{@code null} if this {@link EObjectNode}
	 * 	is not an {@link EReference} node
	 */
	public EReference eReference() { return eReference; }
	
	/**
	 * Accessor to {@link #eObject}
	 * @return
	 * 	The embedded {@link EObject}. May be {@code null}
	 */
	@SuppressWarnings("unchecked")
	public <E extends T> E eObject() { 
		// Unchecked: the E chosen by the caller is not checked here, so a wrong choice fails where
		// the result is used.
		return (E) eObject;
	}
	
	/**
	 * Accessor for the current model element represented in
	 * this node (gives as a result the name of the embedded
	 * {@link EObject} or the name of the embedded {@link EReference})
	 * @return
	 * 	The name of the current model element
	 */
	public String getName() { return isEObjectNode() ? getEObjectName(eObject()) : getReferenceName(eReference()); }
	
	/**
	 * Customary method for computing resource names
	 * @param r The resource for which a name is requested
	 * @return Its name (path in the workspace)
	 */
	protected String getResourceName(Resource r) {
		// The resource must map to a workspace file; the name is its full workspace path.
		IFile f = WorkspaceSynchronizer.getFile(r);
		return f.getFullPath().toString();
	}
	
	/**
	 * Customary method for computing {@link EReference} names
	 * @param ref The {@link EReference} for which a name is requested
	 * @return Its name
	 */
	protected String getReferenceName(EReference ref) { return ref.getName(); }
	
	/**
	 * Customary method for computing {@link EObject} names
	 * @param o The {@link EObject} for which a name is requested
	 * @return Its name (either the name of the associated
	 * {@link EClass} or the name of the resource it belongs to
	 * in case this reference is the root of a containment tree
	 * inside a {@link Resource}).
	 */
	protected String getEObjectName(EObject o) {
		EObject p = eParent(o);
		// A root element, with no container, is named after its resource.
		if (p==null) return getResourceName(eResource(o));
		EClass eClass = o.eClass();
		// i is the 1-based rank among siblings with the same EClass. For contents [Port, Conn,
		// Port], the second Port is named "Port#2" and the first plain "Port".
		int i=1;
		for (EObject n : eContents(p)) {
			if (n==o) return eClass.getName() + (i>1 ? "#"+i : "");
			if (n.eClass() == eClass) i++;
		}
		// Reached only when o is not among eContents(p), which can happen when eContents is
		// overridden.
		return eClass.getName()+"@"+o.hashCode();
	}
	
	/**
	 * Customary method for comparing {@link EStructuralFeature}s.
	 * Default implementation compares their names.
	 * @param feat1 The first feature
	 * @param feat2 The second feature
	 * @return The result of the comparison of the feature names
	 */
	protected int featCmp(EStructuralFeature feat1, EStructuralFeature feat2) {
		// Only names are compared, so features with the same name in different classes compare
		// equal.
		return feat1.getName().compareTo(feat2.getName());
	}
	
	/**
	 * @param o1 The first {@link EObject}
	 * @param o2 The second {@link EObject}
	 * @return The result of the comparison of the given {@link EObject}s
	 */
	protected int emfCmp(EObject o1, EObject o2) {
		// - compare by container feature name
		// - then by model element type
		// - then by element name
		int d = featCmp(o1.eContainmentFeature(), o2.eContainmentFeature());
		if (d==0) d = o1.eClass().getName().compareTo(o2.eClass().getName());
		// numCmp puts "Port#2" before "Port#10", where a plain string comparison would not.
		if (d==0) d = numCmp(getEObjectName(o1), getEObjectName(o2));
		return d;
	}
	/**
	 * Customary method for comparing {@link Resource}s
	 * Default implementation identifies them by their names
	 * @param r1 The first resource
	 * @param r2 The second resource
	 * @return The result of the comparison of the given resources
	 */
	protected int resCmp(Resource r1, Resource r2) { return getResourceName(r1).compareTo(getResourceName(r2)); }
	
	/**
	 * Customary method for comparing string that may
	 * be followed by numbers
	 * @param s1 The first string
	 * @param s2 The second string
	 * @return The result of the numeric comparison when both strings are equal
	 * up to numeric suffixes. Otherwize, the result of the alphabetical comparison.
	 */
	protected int numCmp(String s1, String s2) {
		// Each string is split into a prefix and a trailing number. A string with no trailing
		// digits gets value 0 and keeps its full text.
		int i1 = numIdx(s1);
		long n1 = numVal(s1, i1);
		s1 = s1.substring(0, i1);
		int i2 = numIdx(s2);
		long n2 = numVal(s2,i2);
		s2 = s2.substring(0, i2);
		int d = s1.compareTo(s2);
		// The numbers are compared only when the prefixes are equal.
		if (d==0) d = n1<n2 ? -1 : (n1==n2 ? 0 : 1);
		return d;
	}
	
	/**
	 * Return the index at which starts a numeral
	 * at the end of given string (the string length if no numeral)
	 */
	protected int numIdx(String s) {
		// Scans back over trailing digits: "x12" gives 1, "abc" gives 3, "123" and "" give 0.
		int i = s.length()-1;
		while (i>=0 && s.charAt(i)>='0' && s.charAt(i)<='9') i--;
		return ++i;
	}
	
	/**
	 * Return the numeral value that starts
	 * at a given index in a given string
	 */
	protected long numVal(String s, int start) {
		long n=0;
		// Leading zeros are ignored, so "a7" and "a007" compare equal.
		for (int i=start, l=s.length(); i<l; i++)  n=n*10+s.charAt(i)-'0';
		return n;
	}
	
	/**
	 * Accessor to children of this node (if any).
	 * @param ordered `false` by default but `true` ask
	 * for a more user-friendly ordering of the children.
	 * This can be more or less expensive depending on the
	 * implementation (default does sort children with
	 * EReference name and EObject).
	 * @return The list of children for this node or
	 * an empty list if none
	 */
	public <E extends EObjectNode<T>> List<E> getChildren(boolean ordered) {
		List<E> children = Collections.emptyList();
		if (isReferenceNode())  children = getReferenceNodeChildren(ordered);
		else if (isEObjectNode()) children = getEObjectNodeChildren(ordered);
		// Lists of size 0 and 1 are replaced by immutable ones; only larger results are modifiable
		// ArrayLists.
		switch (children.size()) {
			case 0:  children = Collections.emptyList(); break;
			case 1:  children = Collections.singletonList(children.get(0)); break;
		}
		return children;
	}
	
	/**
	 * Tells if an {@link EObject} instance should be accepted
	 * as "child" of this {@link EObjectNode}.
	 * By default, all objects are acceptable but for very
	 * specific usages, you may need to overload this behavior
	 * @param obj The candidate
	 * @return {@code true} or {@code false}
	 */
	protected boolean isAcceptableAsChildren(EObject obj) { return true; }
	
	/**
	 * Implement {@link #getChildren(boolean)} for the case
	 * where current node is an {@link EReference} node.
	 * @see #getChildren(boolean)
	 */
	@SuppressWarnings("unchecked")
	private <E extends EObjectNode<T>> List<E> getReferenceNodeChildren(boolean ordered) {
		Object val;
		EObject eObject = eObject();
		EReference eRef = eReference();
		
		// If eRef is not a containment of this class, children are descendants at any depth whose
		// containment feature is eRef.
		if (!eObject.eClass().getEAllContainments().contains(eRef)) {
			// the underlying reference is not a containment reference
			List<EObject> list = new ArrayList<EObject>();
			TreeIterator<EObject> i = eObject.eAllContents();
			while (i.hasNext()) {
				EObject o = i.next();
				if (o.eContainmentFeature()==eRef)  {
					list.add(o);
					// Stops descending into a match, so matches nested inside a match are not
					// collected.
					i.prune();
				}
			}
			val = list;
		} else {
			// eGet gives a List for many-valued references, and the value or null for
			// single-valued ones.
			val =  eObject.eGet(eRef);
			if (val == null) val = Collections.emptyList();
			else if (!(val instanceof List<?>)) val = Collections.singletonList(val); 
		}
		
		List<EObject> list = new ArrayList<EObject>(((List<?>)val).size());
		// Values that are not EObjects are dropped.
		for (Object o: (List<?>)val) if (o instanceof EObject) list.add((EObject)o);
		
		if (ordered) {
			Collections.sort(list, new Comparator<EObject>() {
				@Override
				public int compare(EObject o1, EObject o2) {
					return emfCmp(o1, o2);
				}
			});
		}
		
		List<E> res = new ArrayList<E>(list.size());
		for (EObject o : list) {
			// Filtering happens after sorting, so accepted children keep the sorted order.
			if (isAcceptableAsChildren(o)) {
				res.add(newInstance((T) o, null));
			}
		}
		return res;
	}
	
	/**
	 * Implement {@link #getChildren(boolean)} for the case
	 * where current node is an {@link EObject} node.
	 * @see #getChildren(boolean)
	 */
	@SuppressWarnings("unchecked")
	protected <E extends EObjectNode<T>> List<E> getEObjectNodeChildren(boolean ordered) {
		// Group the acceptable contents by containment feature
		Map<EReference,List<T>> map = new HashMap<EReference,List<T>>();
		T eObject = eObject();
		// Uses the overridable eContents, so subclasses can supply merged contents here.
		for (EObject o : eContents(eObject)) {
			if (isAcceptableAsChildren(o)) {
				// HashMap key order is unspecified; only ordered=true gives a stable order of
				// reference nodes.
				List<T> list = map.get(o.eContainmentFeature());
				if (list==null) map.put(o.eContainmentFeature(), list = new ArrayList<T>());
				list.add((T) o);
			}
		}
		
		// Special cases:
		// --------------
		// no containment --> no children
		// a single containment --> children is directly the set of elements of this containment
		if (map.isEmpty()) return Collections.emptyList();
		// With one feature, object children are returned directly and no reference node is
		// created.
		if (map.size()==1 && NO_SINGLE_FEATURE()) {
			List<T> list = map.values().iterator().next();
			if (ordered && list.size()>1) Collections.sort(list, new Comparator<EObject>() {
				@Override
				public int compare(EObject o1, EObject o2) {
					return emfCmp(o1,o2);
				}
			});
			List<E> res = new ArrayList<E>(list.size());
			for (T t : list) {
				res.add(newInstance(t, null));
			}
			return res;
		}
		// Otherwise, children Nodes are the references
		// The actual list of children and their order will
		// be constructed with further calls to getChildren
		// on each of the references so returned...
		Collection<EReference> col = map.keySet();
		if (ordered && col.size()>1) {
			// Keys that featCmp reports equal keep only the first in the TreeSet.
			Collection<EReference> sorted = new TreeSet<EReference>(new Comparator<EReference>() {
				@Override
				public int compare(EReference o1, EReference o2) {
					return featCmp(o1,o2);
				}
			});
			sorted.addAll(col);
			col = sorted;
		}
		List<E> res = new ArrayList<E>(col.size());
		for (EReference ref : col) {
			// A reference node shares this node's object; its own children are resolved on a later
			// getChildren call.
			res.add(newInstance(eObject, ref));
		}
		return res;
	}
	
	/**
	 * Tells if an {@link EObject} instance should be accepted
	 * as `parent` of this {@link EObjectNode}'s {@link EObject} in
	 * {@link EObjectNode} reducing to this {@link EObject} (i.e.
	 * a {@link EObjectNode} of type {@link EObject}).
	 * By default, all objects are acceptable but for very
	 * specific usages, you may need to overload this behaviour
	 * @param p The candidate
	 * @return {@code true} or {@code false}
	 */
	protected boolean isAcceptableAsParent(EObject p) { return true; }
	
	/**
	 * Accessor to the unique parent node of this node
	 * @return
	 * 	{@code null} if this {@link EObjectNode} has
	 * no parent (e.g. a root node) or the unique
	 * parent node of this node.
	 */
	public EObjectNode<T> getParent() {
		final T o = eObject();
		// The parent of a reference node is the object node of the same object.
		if (isReferenceNode()) return newInstance(o);
		
		EObject p = eParent(o);
		if (p!=null && isAcceptableAsParent(p)) {
			@SuppressWarnings("unchecked")
			T t = (T)p;
			EObjectNode<T> parent = newInstance(t, null);
			// The node is effectively reachable only if
			// nested into the parent element's
			// containment hierarchy
			if (parent.getChildren(false).contains(this)) return parent;
			// In that case the parent is the intermediate reference node for this object's
			// containment feature.
			return newInstance(t, o.eContainmentFeature());
		}
		return null;
	}
	
	@Override
	public String toString() { return getName(); }
	
	/** 
	 * Entry point for the visitor's design pattern applied
	 * to {@link EObjectNode} hierarchies.
	 * Using this method avoids starting by first browsing
	 * a whole sub-tree as done with {@link #getChildren(boolean)}
	 * and then visit this whole sub-tree structure.
	 * @param visitor
	 * 	The visitor to which to notify of the visited
	 *  node and which returns a status determining
	 *  the following actions of the browser
	 * @return
	 *  {@code false} if the visitor asked to stop the browsing,
	 *  {@code true} otherwise.
	 */
	public boolean visit(Visitor visitor) {
		// CONTINUE falls through to the children; PRUNE skips them while siblings are still
		// visited.
		switch(visitor.accept(this)) {
			case PRUNE:
				return true;
			case STOP:
				return false;
		}
		for (EObjectNode<T> nd : this.<EObjectNode<T>>getChildren(false))
			if (!nd.visit(visitor)) return false;
		return true;
	}
}

// Stand-in for EMF Compare 1.x's match service (not served); see README.
package org.eclipse.emf.compare.match.service;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.eclipse.emf.common.util.BasicEList;
import org.eclipse.emf.common.util.EList;
import org.eclipse.emf.common.util.TreeIterator;
import org.eclipse.emf.common.util.UniqueEList;
import org.eclipse.emf.compare.match.metamodel.MatchModel;
import org.eclipse.emf.ecore.EObject;
import org.eclipse.emf.ecore.EStructuralFeature;
import org.eclipse.emf.ecore.impl.MinimalEObjectImpl;
import org.eclipse.emf.ecore.resource.Resource;
import org.eclipse.emf.ecore.util.EcoreUtil;

/**
 * Matches the elements of two resources by identity path: EClass name and short name (or the rank among
 * siblings of the same class and name), up the containment. Elements still unmatched are then paired by
 * class and short name alone when that is unique on both sides (moved elements).
 */
public class MatchService {

	/** A matched pair. */
	public static class Match extends MinimalEObjectImpl.Container {
		public final EObject left, right;

		Match(EObject left, EObject right) {
			this.left = left;
			this.right = right;
		}
	}

	/** An element found on one side only, its container being matched (or it is a root). */
	public static class Unmatch extends MinimalEObjectImpl.Container {
		public final EObject element;
		public final boolean left;

		Unmatch(EObject element, boolean left) {
			this.element = element;
			this.left = left;
		}
	}

	static class Model extends MinimalEObjectImpl.Container implements MatchModel {
		final EList<EObject> leftRoots = new UniqueEList<>(), rightRoots = new UniqueEList<>(), ancestorRoots = new UniqueEList<>();
		final EList<EObject> matched = new BasicEList<>(), unmatched = new BasicEList<>();

		public EList<EObject> getLeftRoots() {
			return leftRoots;
		}

		public EList<EObject> getRightRoots() {
			return rightRoots;
		}

		public EList<EObject> getAncestorRoots() {
			return ancestorRoots;
		}

		public EList<EObject> getMatchedElements() {
			return matched;
		}

		public EList<EObject> getUnmatchedElements() {
			return unmatched;
		}
	}

	public static MatchModel doResourceMatch(Resource left, Resource right, Map<String, Object> options) throws InterruptedException {
		Model m = new Model();
		m.leftRoots.addAll(left.getContents());
		m.rightRoots.addAll(right.getContents());
		Map<EObject, EObject> l2r = new IdentityHashMap<>(), r2l = new IdentityHashMap<>();
		matchChildren(left.getContents(), right.getContents(), l2r, r2l);
		// moved elements: same class and short name, unique among the unmatched ones of each side
		Map<String, List<EObject>> lByName = unmatchedByName(left, l2r), rByName = unmatchedByName(right, r2l);
		for (Map.Entry<String, List<EObject>> e : lByName.entrySet()) {
			List<EObject> rs = rByName.get(e.getKey());
			EObject l = e.getValue().get(0);
			if (e.getValue().size() == 1 && rs != null && rs.size() == 1 && !l2r.containsKey(l) && !r2l.containsKey(rs.get(0))) {
				match(l, rs.get(0), l2r, r2l);
			}
		}
		for (EObject l : all(left)) {
			if (l2r.containsKey(l)) {
				m.matched.add(new Match(l, l2r.get(l)));
			}
		}
		addUnmatched(m, left, l2r, true);
		addUnmatched(m, right, r2l, false);
		return m;
	}

	private static void match(EObject l, EObject r, Map<EObject, EObject> l2r, Map<EObject, EObject> r2l) {
		l2r.put(l, r);
		r2l.put(r, l);
		matchChildren(l.eContents(), r.eContents(), l2r, r2l);
	}

	private static void matchChildren(List<EObject> ls, List<EObject> rs, Map<EObject, EObject> l2r, Map<EObject, EObject> r2l) {
		Map<String, EObject> rKeys = keys(rs);
		for (Map.Entry<String, EObject> e : keys(ls).entrySet()) {
			EObject r = rKeys.get(e.getKey());
			if (r != null && !r2l.containsKey(r)) {
				match(e.getValue(), r, l2r, r2l);
			}
		}
	}

	/** Keys of sibling elements: class, short name and rank among siblings with the same class and name. */
	private static Map<String, EObject> keys(List<EObject> siblings) {
		Map<String, EObject> keys = new LinkedHashMap<>();
		Map<String, Integer> ranks = new HashMap<>();
		for (EObject o : siblings) {
			String base = o.eClass().getName() + ":" + (name(o) == null ? "" : name(o));
			int rank = ranks.merge(base, 1, Integer::sum) - 1;
			keys.put(base + "#" + rank, o);
		}
		return keys;
	}

	/** The value of the element's "shortName" feature, or null. */
	public static String name(EObject o) {
		EStructuralFeature f = o.eClass().getEStructuralFeature("shortName");
		Object n = f == null ? null : o.eGet(f);
		return n == null ? null : n.toString();
	}

	/** The identity path of an element (a proxy: its URI). */
	public static String path(EObject o) {
		if (o.eIsProxy()) {
			return EcoreUtil.getURI(o).toString();
		}
		EObject c = o.eContainer();
		List<EObject> siblings = c != null ? c.eContents() : o.eResource() != null ? o.eResource().getContents() : List.of(o);
		for (Map.Entry<String, EObject> e : keys(siblings).entrySet()) {
			if (e.getValue() == o) {
				return (c == null ? "" : path(c)) + "/" + e.getKey();
			}
		}
		return "/" + o.eClass().getName();
	}

	private static List<EObject> all(Resource res) {
		List<EObject> all = new ArrayList<>();
		for (TreeIterator<EObject> it = res.getAllContents(); it.hasNext();) {
			all.add(it.next());
		}
		return all;
	}

	private static Map<String, List<EObject>> unmatchedByName(Resource res, Map<EObject, EObject> matched) {
		Map<String, List<EObject>> byName = new LinkedHashMap<>();
		for (EObject o : all(res)) {
			if (!matched.containsKey(o) && name(o) != null) {
				byName.computeIfAbsent(o.eClass().getName() + ":" + name(o), k -> new ArrayList<>()).add(o);
			}
		}
		return byName;
	}

	private static void addUnmatched(Model m, Resource res, Map<EObject, EObject> matched, boolean left) {
		for (EObject o : all(res)) {
			if (!matched.containsKey(o) && (o.eContainer() == null || matched.containsKey(o.eContainer()))) {
				m.unmatched.add(new Unmatch(o, left));
			}
		}
	}
}

// Stand-in for EMF Compare 1.x's diff service and diff metamodel implementation (not served); see README.
package org.eclipse.emf.compare.diff.service;

import java.util.Collections;
import java.util.Date;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import org.eclipse.emf.common.util.EList;
import org.eclipse.emf.compare.diff.metamodel.AttributeChange;
import org.eclipse.emf.compare.diff.metamodel.ComparisonResourceSnapshot;
import org.eclipse.emf.compare.diff.metamodel.DiffElement;
import org.eclipse.emf.compare.diff.metamodel.DiffModel;
import org.eclipse.emf.compare.diff.metamodel.ModelElementChangeLeftTarget;
import org.eclipse.emf.compare.diff.metamodel.ModelElementChangeRightTarget;
import org.eclipse.emf.compare.diff.metamodel.MoveModelElement;
import org.eclipse.emf.compare.diff.metamodel.UpdateReference;
import org.eclipse.emf.compare.match.metamodel.MatchModel;
import org.eclipse.emf.compare.match.service.MatchService;
import org.eclipse.emf.ecore.EAttribute;
import org.eclipse.emf.ecore.EClass;
import org.eclipse.emf.ecore.EObject;
import org.eclipse.emf.ecore.EPackage;
import org.eclipse.emf.ecore.EReference;
import org.eclipse.emf.ecore.EStructuralFeature;
import org.eclipse.emf.ecore.EcoreFactory;
import org.eclipse.emf.ecore.impl.DynamicEObjectImpl;
import org.eclipse.emf.ecore.impl.MinimalEObjectImpl;

/**
 * Computes the differences of a match: per matched pair, one AttributeChange per differing attribute,
 * one UpdateReference per differing cross reference (targets compared by match, else by identity path) and
 * a MoveModelElement when the containers do not match; per unmatched element, a ModelElementChangeLeftTarget
 * (left only) or ModelElementChangeRightTarget (right only). Differences are grouped following the left
 * containment. The diff elements are EObjects of a small metamodel, so EcoreUtil.delete removes them.
 */
public class DiffService {
	static final EClass MODEL, ELEMENT;
	static {
		EcoreFactory f = EcoreFactory.eINSTANCE;
		EPackage p = f.createEPackage();
		p.setName("diff");
		p.setNsURI("stubs:emf.compare.diff");
		MODEL = f.createEClass();
		MODEL.setName("DiffModel");
		ELEMENT = f.createEClass();
		ELEMENT.setName("DiffElement");
		p.getEClassifiers().add(MODEL);
		p.getEClassifiers().add(ELEMENT);
		for (EClass c : List.of(MODEL, ELEMENT)) {
			EReference r = f.createEReference();
			r.setName(c == MODEL ? "differences" : "subDiffElements");
			r.setEType(ELEMENT);
			r.setContainment(true);
			r.setUpperBound(-1);
			c.getEStructuralFeatures().add(r);
		}
	}

	/** A difference: left and right element, the feature concerned (if any). */
	public static class Element extends DynamicEObjectImpl implements DiffElement {
		final EObject left, right;
		public final EStructuralFeature feature;

		Element(EObject left, EObject right, EStructuralFeature feature) {
			super(ELEMENT);
			this.left = left;
			this.right = right;
			this.feature = feature;
		}

		@SuppressWarnings("unchecked")
		public EList<DiffElement> getSubDiffElements() {
			return (EList<DiffElement>) eGet(ELEMENT.getEStructuralFeatures().get(0));
		}

		public EObject getLeftElement() {
			return left;
		}

		public EObject getRightElement() {
			return right;
		}
	}

	/** The differences inside one (left) element. */
	public static class Group extends Element {
		Group(EObject left, EObject right) {
			super(left, right, null);
		}
	}

	static class Attribute extends Element implements AttributeChange {
		Attribute(EObject left, EObject right, EStructuralFeature feature) {
			super(left, right, feature);
		}
	}

	static class Reference extends Element implements UpdateReference {
		Reference(EObject left, EObject right, EStructuralFeature feature) {
			super(left, right, feature);
		}
	}

	static class Move extends Element implements MoveModelElement {
		Move(EObject left, EObject right) {
			super(left, right, null);
		}
	}

	static class LeftTarget extends Element implements ModelElementChangeLeftTarget {
		LeftTarget(EObject left) {
			super(left, null, null);
		}
	}

	static class RightTarget extends Element implements ModelElementChangeRightTarget {
		RightTarget(EObject right) {
			super(null, right, null);
		}
	}

	static class Model extends DynamicEObjectImpl implements DiffModel {
		Model() {
			super(MODEL);
		}

		@SuppressWarnings("unchecked")
		public EList<DiffElement> getDifferences() {
			return (EList<DiffElement>) eGet(MODEL.getEStructuralFeatures().get(0));
		}
	}

	/** The comparison snapshot made by DiffFactory. */
	public static class Snapshot extends MinimalEObjectImpl.Container implements ComparisonResourceSnapshot {
		/**
		 * The diff and match sit in plain fields, so this snapshot does not contain them the way
		 * an EMF Compare snapshot does, and they are not among its eContents.
		 */
		private DiffModel diff;
		private MatchModel match;

		public void setDate(Date date) {
			// not shown
		}

		public void setDiff(DiffModel diff) {
			this.diff = diff;
		}

		public void setMatch(MatchModel match) {
			this.match = match;
		}

		public DiffModel getDiff() {
			return diff;
		}

		public MatchModel getMatch() {
			return match;
		}
	}

	/**
	 * Reports only attribute, cross-reference, move and one-sided element differences, with at
	 * most one difference per feature of a matched pair; EMF Compare 1.x also has kinds such as
	 * AttributeChangeLeftTarget, ReferenceChangeLeftTarget and ReferenceOrderChange, which this
	 * stub folds into one AttributeChange or UpdateReference for the whole feature value.
	 */
	public static DiffModel doDiff(MatchModel match) {
		Model model = new Model();
		Map<EObject, EObject> l2r = new IdentityHashMap<>(), r2l = new IdentityHashMap<>();
		for (EObject o : match.getMatchedElements()) {
			MatchService.Match m = (MatchService.Match) o;
			l2r.put(m.left, m.right);
			r2l.put(m.right, m.left);
		}
		Map<EObject, Group> groups = new IdentityHashMap<>();
		for (EObject o : match.getMatchedElements()) {
			EObject l = ((MatchService.Match) o).left, r = ((MatchService.Match) o).right;
			for (EAttribute a : l.eClass().getEAllAttributes()) {
				EStructuralFeature ra = r.eClass().getEStructuralFeature(a.getName());
				if (!a.isDerived() && !a.isTransient() && !Objects.equals(l.eGet(a), ra == null ? null : r.eGet(ra))) {
					add(model, groups, l2r, l, new Attribute(l, r, a));
				}
			}
			for (EReference ref : l.eClass().getEAllReferences()) {
				EStructuralFeature rr = r.eClass().getEStructuralFeature(ref.getName());
				if (!ref.isContainment() && !ref.isContainer() && !ref.isDerived() && !ref.isTransient()
						&& !sameTargets(targets(l, ref), targets(r, rr), l2r)) {
					add(model, groups, l2r, l, new Reference(l, r, ref));
				}
			}
			EObject lc = l.eContainer();
			if ((lc == null ? null : l2r.get(lc)) != r.eContainer()) {
				add(model, groups, l2r, l, new Move(l, r));
			}
		}
		for (EObject o : match.getUnmatchedElements()) {
			MatchService.Unmatch u = (MatchService.Unmatch) o;
			EObject c = u.element.eContainer();
			if (u.left) {
				add(model, groups, l2r, c, new LeftTarget(u.element));
			} else {
				add(model, groups, l2r, c == null ? null : r2l.get(c), new RightTarget(u.element));
			}
		}
		return model;
	}

	/** Adds the difference to the group of the left element (top level when null). */
	private static void add(Model model, Map<EObject, Group> groups, Map<EObject, EObject> l2r, EObject l, DiffElement d) {
		(l == null ? model.getDifferences() : group(model, groups, l2r, l).getSubDiffElements()).add(d);
	}

	private static Group group(Model model, Map<EObject, Group> groups, Map<EObject, EObject> l2r, EObject l) {
		Group g = groups.get(l);
		if (g == null) {
			groups.put(l, g = new Group(l, l2r.get(l)));
			add(model, groups, l2r, l.eContainer(), g);
		}
		return g;
	}

	@SuppressWarnings("unchecked")
	private static List<EObject> targets(EObject o, EStructuralFeature ref) {
		Object v = ref == null ? null : o.eGet(ref);
		return v == null ? Collections.emptyList() : ref.isMany() ? (List<EObject>) v : List.of((EObject) v);
	}

	private static boolean sameTargets(List<EObject> ls, List<EObject> rs, Map<EObject, EObject> l2r) {
		if (ls.size() != rs.size()) {
			return false;
		}
		for (int i = 0; i < ls.size(); i++) {
			if (l2r.get(ls.get(i)) != rs.get(i) && !MatchService.path(ls.get(i)).equals(MatchService.path(rs.get(i)))) {
				return false;
			}
		}
		return true;
	}
}

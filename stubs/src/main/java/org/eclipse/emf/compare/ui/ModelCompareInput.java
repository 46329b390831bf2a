// Stand-in for EMF Compare 1.x's compare input (not served); see README.
package org.eclipse.emf.compare.ui;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.Collections;

import org.eclipse.compare.CompareUI;
import org.eclipse.compare.IEncodedStreamContentAccessor;
import org.eclipse.compare.ITypedElement;
import org.eclipse.compare.structuremergeviewer.DiffNode;
import org.eclipse.compare.structuremergeviewer.Differencer;
import org.eclipse.compare.structuremergeviewer.IDiffContainer;
import org.eclipse.emf.compare.diff.metamodel.DiffElement;
import org.eclipse.emf.compare.diff.metamodel.DiffModel;
import org.eclipse.emf.compare.diff.metamodel.ModelElementChangeLeftTarget;
import org.eclipse.emf.compare.diff.metamodel.ModelElementChangeRightTarget;
import org.eclipse.emf.compare.diff.metamodel.MoveModelElement;
import org.eclipse.emf.compare.diff.service.DiffService;
import org.eclipse.emf.compare.match.metamodel.MatchModel;
import org.eclipse.emf.compare.match.service.MatchService;
import org.eclipse.emf.ecore.EAttribute;
import org.eclipse.emf.ecore.EObject;
import org.eclipse.emf.ecore.EReference;
import org.eclipse.emf.ecore.resource.Resource;
import org.eclipse.swt.graphics.Image;

/**
 * Input of the compare viewers: a tree of diff nodes, one per difference (grouped by element), whose
 * sides are text listings of the left and right elements' features.
 */
public class ModelCompareInput extends DiffNode {
	private final MatchModel match;

	/**
	 * The tree is built once, here, from the diff model, and each side of a difference is a UTF-8
	 * text listing of one element. The compare UI therefore shows text, whereas EMF Compare's own
	 * input feeds its model content viewers.
	 */
	public ModelCompareInput(MatchModel match, DiffModel diff) {
		super(Differencer.NO_CHANGE);
		this.match = match;
		for (DiffElement d : diff.getDifferences()) {
			add(this, d);
		}
	}

	public Resource getRightResource() {
		return match.getRightRoots().isEmpty() ? null : match.getRightRoots().get(0).eResource();
	}

	/** Adds the node of d (a group only when it holds differences). */
	private static void add(IDiffContainer parent, DiffElement d) {
		DiffService.Element e = (DiffService.Element) d;
		EObject l = e.getLeftElement(), r = e.getRightElement();
		int kind = d instanceof DiffService.Group ? Differencer.NO_CHANGE
				: d instanceof ModelElementChangeLeftTarget ? Differencer.DELETION
				: d instanceof ModelElementChangeRightTarget ? Differencer.ADDITION : Differencer.CHANGE;
		String name = label(l != null ? l : r) + (e.feature != null ? ": " + e.feature.getName() + " changed"
				: d instanceof MoveModelElement ? " moved"
				: kind == Differencer.DELETION ? " (left only)" : kind == Differencer.ADDITION ? " (right only)" : "");
		DiffNode n = new DiffNode(null, kind, null, kind == Differencer.NO_CHANGE ? null : side(l), kind == Differencer.NO_CHANGE ? null : side(r)) {
			@Override
			public String getName() {
				return name;
			}

			@Override
			public Image getImage() {
				return CompareUI.getImage(kind == Differencer.NO_CHANGE ? FOLDER_TYPE : TEXT_TYPE);
			}
		};
		for (DiffElement sub : d.getSubDiffElements()) {
			add(n, sub);
		}
		if (kind != Differencer.NO_CHANGE || n.hasChildren()) {
			n.setParent(parent);
			parent.add(n);
		}
	}

	private static ITypedElement side(EObject o) {
		if (o == null) {
			return null;
		}
		StringBuilder text = new StringBuilder(label(o)).append('\n');
		for (EAttribute a : o.eClass().getEAllAttributes()) {
			text.append(a.getName()).append(" = ").append(o.eGet(a)).append('\n');
		}
		for (EReference ref : o.eClass().getEAllReferences()) {
			if (!ref.isContainment() && !ref.isContainer()) {
				text.append(ref.getName()).append(" ->");
				for (Object t : ref.isMany() ? (Iterable<?>) o.eGet(ref) : Collections.singleton(o.eGet(ref))) {
					text.append(' ').append(t == null ? null : qualifiedName((EObject) t));
				}
				text.append('\n');
			}
		}
		return new Side(label(o), text.toString().getBytes(StandardCharsets.UTF_8));
	}

	/** One side of a difference: the text listing of an element. */
	private record Side(String name, byte[] bytes) implements ITypedElement, IEncodedStreamContentAccessor {
		public String getName() {
			return name;
		}

		public Image getImage() {
			return null;
		}

		public String getType() {
			return TEXT_TYPE;
		}

		public InputStream getContents() {
			return new ByteArrayInputStream(bytes);
		}

		public String getCharset() {
			return "UTF-8";
		}
	}

	private static String label(EObject o) {
		String n = MatchService.name(o);
		return o.eClass().getName() + (n == null ? "" : " " + n);
	}

	/** The short names up the containment, e.g. /Pkg/Elem. */
	private static String qualifiedName(EObject o) {
		String q = "";
		for (EObject c = o; c != null; c = c.eContainer()) {
			q = MatchService.name(c) == null ? q : "/" + MatchService.name(c) + q;
		}
		return q.isEmpty() ? MatchService.path(o) : q;
	}
}

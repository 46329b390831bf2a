package com.sellaro.set_of_files.utils.ui;

import com.sellaro.set_of_files.internal.Activator;
import com.sellaro.set_of_files.utils.Util;
import com.geensys.ab.common.ui.dialogs.ValidatingDialog;
import com.geensys.ab.compatibility.BasicComposedAdapterFactory;

import gautosar.ggenericstructure.ginfrastructure.GIdentifiable;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.artop.aal.common.metamodel.AutosarReleaseDescriptor;
import org.artop.aal.workspace.preferences.AutosarPreferenceUtil;
import org.artop.ecl.emf.util.WorkspaceEditingDomainUtil;
import org.eclipse.core.resources.IProject;
import org.eclipse.emf.common.util.TreeIterator;
import org.eclipse.emf.ecore.EObject;
import org.eclipse.emf.ecore.EStructuralFeature;
import org.eclipse.emf.transaction.TransactionalEditingDomain;
import org.eclipse.emf.transaction.ui.provider.TransactionalAdapterFactoryLabelProvider;
import org.eclipse.emf.workspace.util.WorkspaceSynchronizer;
import org.eclipse.swt.graphics.Image;

/**
 * Abstract class extended by all UI functions.
 * 
 * It manages interactions with AUTOSAR selection dialog, main image allocation
 * and cleaning.
 * 
 */
public abstract class AbstractUI implements Runnable {

	public Util util;
	protected EObject context;
	public IProject prj;
	protected TransactionalEditingDomain ed;
	public TransactionalAdapterFactoryLabelProvider labelProvider;
	protected AutosarReleaseDescriptor autosarReleaseDescriptor;
	public ValidatingDialog dlg;

	/**
	 * Images allocated by this UI, keyed by path and released in {@link #dispose()}
	 */
	protected Map<String, Image> allocatedImages = new HashMap<String, Image>();
	
	/**
	 * AUTOSAR file image to be used for all AUTOSAR files
	 */
	protected Image autosarFileImg;
	
	/**
	 * Folder image to be used for all folders in UI
	 */
	protected Image folderImg;

	/**
	 * Run the code and dispose the images
	 */
	public void runAndDispose() {

		// The finally block frees the images even when run throws.
		try {
			run();
		} finally {
			dispose();
		}
	}

	/**
	 * Set the main class variables
	 * 
	 * @param proj - AUTOSAR project
	 */
	public AbstractUI(IProject proj) {
		// The project must be set first: the release, the editing domain and the label provider
		// are each derived from the value set just before.
		prj = proj;
		autosarReleaseDescriptor = AutosarPreferenceUtil.getAutosarRelease(prj);
		ed = WorkspaceEditingDomainUtil.getEditingDomain(prj, autosarReleaseDescriptor);
		labelProvider = new TransactionalAdapterFactoryLabelProvider(ed,BasicComposedAdapterFactory.INSTANCE);
		util = new Util();
		// Both images go through getImage, so they are freed by dispose along with any others.
		autosarFileImg = getImage("/icons/oldAutosarFile.ico");
		folderImg = getImage("/icons/Folder.png");
	}

	/**
	 * Set the main class variables
	 * 
	 * @param context - AUTOSAR element
	 */
	public AbstractUI(EObject context) {

		// Java requires this(...) first, so context is assigned afterwards. The element must lie
		// in a resource backed by a workspace file.
		this(WorkspaceSynchronizer.getFile(context.eResource()).getProject());
		this.context = context;
	}

	/**
	 * Dispose images
	 */
	public void dispose() {
		if (this.allocatedImages == null) {
			return;
		}
		for (Image img : this.allocatedImages.values()) {
			if (!img.isDisposed()) {
				img.dispose();
			}
		}
		// A second dispose returns at once. getImage must not be called after this, since the map
		// is gone.
		this.allocatedImages = null;
	}

	/**
	 * Returns the image for the path, creating it and adding it to the
	 * allocated images map on first use
	 */
	protected Image getImage(String path) {
		Image img = allocatedImages.get(path);
		
		// Each path is created once and reused, so dispose frees each image exactly once.
		if (img == null)
			allocatedImages.put(path, img = Activator.getImageDescriptor(path).createImage());
		return img;
	}

	/**
	 * Extracts elements from the {@link Collection} to a list, with a
	 * possibility to sort them.
	 * 
	 * @param col
	 *            collection with the elements
	 * @param sort
	 *            indicates if the result will be ordered
	 * @return a list with the elements from the collection
	 */
	protected List<GIdentifiable> order(Collection<? extends GIdentifiable> col, boolean sort) {
		if (!sort) {
			// An unsorted List is returned as the same instance, not a copy. Any other collection
			// is copied.
			if (col instanceof List) {
				return (List<GIdentifiable>) col;
			}
			return new ArrayList<GIdentifiable>(col);
		}
		List<GIdentifiable> list = new ArrayList<GIdentifiable>(col);
		Collections.sort(list, new Comparator<GIdentifiable>() {
			public int compare(GIdentifiable o1, GIdentifiable o2) {
				return cmpOrder(o1, o2);
			}
		});
		return list;
	}

	/**
	 * Compares two {@link GIdentifiable}s by the role, type name, sub-type
	 * name, short name and hash.
	 */
	protected int cmpOrder(GIdentifiable o1, GIdentifiable o2) {
		// Both elements must have a container, since the name of the containing feature is read.
		// Ties fall through to the class, the EClass name, the short name and finally the hash
		// code.
		EStructuralFeature f1 = o1.eContainingFeature();
		EStructuralFeature f2 = o2.eContainingFeature();
		int c = cmpOrder(f1.getName(), f2.getName());
		if (c == 0) {
			c = cmpOrder(o1.getClass(), o2.getClass());
		}
		if (c == 0) {
			c = cmpOrder(o1.eClass().getName(), o2.eClass().getName());
		}
		if (c == 0) {
			c = cmpOrder(o1.gGetShortName(), o2.gGetShortName());
		}
		if (c == 0) {
			c = o1.hashCode() - o2.hashCode();
		}
		return c;
	}

	/**
	 * Compares two {@link String}s with ignoring case.
	 */
	protected int cmpOrder(String s1, String s2) {
		if (s1 == null) {
			// A null string sorts before any non-null one.
			return s2 == null ? 0 : -1;
		}
		if (s2 == null) {
			return 1;
		}
		return s1.compareToIgnoreCase(s2);
	}

	/**
	 * Compares classes hierarchically to find the common parent and make the
	 * decision on who is before the other.
	 */
	protected int cmpOrder(Class<? extends GIdentifiable> class1, Class<? extends GIdentifiable> class2) {
		if (class1 == class2) {
			return 0;
		}
		// This holds only the ancestors of class1, not class1 itself.
		Set<Class<?>> hierarchy = new HashSet<Class<?>>();
		for (Class<?> cls = class1.getSuperclass(); cls != null; cls = cls.getSuperclass()) {
			hierarchy.add(cls);
		}
		Class<?> common1, common2 = class2;
		Class<?> sup;
		// This climbs class2 to the ancestor just below the first superclass it shares with
		// class1. For A and B both extending Base, common2 is B and sup is Base.
		for (sup = common2.getSuperclass(); sup != null && !hierarchy.contains(sup); sup = sup.getSuperclass()) {
			common2 = sup;
		}
		for (common1 = class1; common1 != null && common1.getSuperclass() != sup; common1 = common1.getSuperclass()) {
			// climb to the ancestor directly below the common superclass
		}
		String name1 = common1.getSimpleName();
		String name2 = common2.getSimpleName();
		// A leading "Abstract" is ignored, so AbstractFoo is ordered as Foo.
		return cmpOrder(name1.replaceFirst("^Abstract", ""), name2.replaceFirst("^Abstract", ""));
	}

	/**
	 * Extracts or collects all elements referenced from the {@code source} AUTOSAR element
	 * first tree level or full tree i.e. all AUTOSAR objects referenced by the source.
	 * 
	 * @param source {@link Collection <EObject>} containing AUTOSAR objects that are source for the referenced AUTOSAR objects
	 * @param deep if set to <b>true</b> function extracts not only first tree level but also deeper levels of the referenced AUTOSAR objects
	 * @param referenced already found referenced AUTOSAR objects
	 * 
	 * @return set containing the referenced AUTOSAR objects of source parameter object
	 */
	protected Set<EObject> collectAllReferenced(Collection<EObject> source, boolean deep, Set<EObject> referenced) {
		
		if (referenced == null)
			referenced = new HashSet<EObject>();
		
		// This is a work list. With deep set, each newly found object is queued once, because
		// referenced.add returns false for objects already known. The loop therefore ends even
		// when references form cycles.
		Set<EObject> todo = new HashSet<EObject>(source);
		
		while (todo.size() > 0) {
			// take any element of the set
			Iterator<EObject> it = todo.iterator();
			
			EObject obj = it.next();
			// remove that element
			it.remove();
			
			EObject par = obj.eContainer();
			
			// iterate through the object hierarchy and add all objects
			TreeIterator<EObject> elements = obj.eAllContents();
			while (elements.hasNext()) {
				EObject o = elements.next();
				
				
				// All nested contents are collected, not only direct children.
				if (referenced.add(o)) {
					if (deep)
						todo.add(o);
				}
			}
			
			for (EObject o : obj.eCrossReferences()) {
				// A cross reference back to the element's own container is skipped.
				if (o != par && referenced.add(o)) {
					if (deep)
						todo.add(o);
				}
			}
				
		}
		// Source elements appear here only if they are reached from another element. Elements
		// already in a passed-in set are not explored again.
		return referenced;
	}
}

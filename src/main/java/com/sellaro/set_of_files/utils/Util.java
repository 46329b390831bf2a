/*
 * Helpers for AUTOSAR EMF models and the Eclipse workspace. The static methods read features by
 * name, test types by EClass name, run work on the UI thread or as a Job inside a write block, and
 * collect root objects from projects, folders and files. Instances cache which features are
 * splitable and, for each element, its representatives: elements with the same chain of short
 * names under any AUTOSAR root. The representatives of an element are found from those of its
 * parent. A top-level ARPackage is instead matched across all roots from getAllRoots, so several
 * files can act as one merged model.
 */
package com.sellaro.set_of_files.utils;

import com.sellaro.set_of_files.internal.Activator;

import gautosar.ggenericstructure.ginfrastructure.GARPackage;
import gautosar.ggenericstructure.ginfrastructure.GAUTOSAR;
import gautosar.ggenericstructure.ginfrastructure.GIdentifiable;
import gautosar.ggenericstructure.ginfrastructure.GPackageableElement;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.WeakHashMap;

import org.artop.aal.common.metamodel.AutosarReleaseDescriptor;
import org.artop.aal.workspace.preferences.AutosarPreferenceUtil;
import org.artop.ecl.emf.util.CodeBlock;
import org.artop.ecl.emf.util.EcorePlatformUtil;
import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IFolder;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.core.runtime.jobs.Job;
import org.eclipse.emf.common.util.EMap;
import org.eclipse.emf.ecore.EAnnotation;
import org.eclipse.emf.ecore.EClass;
import org.eclipse.emf.ecore.EClassifier;
import org.eclipse.emf.ecore.EObject;
import org.eclipse.emf.ecore.EReference;
import org.eclipse.emf.ecore.EStructuralFeature;
import org.eclipse.emf.ecore.resource.Resource;
import org.eclipse.swt.widgets.Display;

public class Util {
	public static boolean eq(Object o1, Object o2) {
		return o1 == null ? o2 == null : o1.equals(o2);
	}

	/**
	 * Example: hashCode(a, b) is a.hashCode() * 31 + b.hashCode(), and a null argument adds 0.
	 */
	public static int hashCode(Object... objs) {
		int h = 0;
		for (Object o : objs)
			h = h * 31 + (o == null ? 0 : o.hashCode());

		return h;
	}

	public static boolean isIdentifiable(EObject o) {
		return isa("Identifiable", o);
	}

	public static boolean isPackage(EObject o) {
		return isa("ARPackage", o);
	}

	public static boolean isPackageable(EObject o) {
		return isa("PackageableElement", o);
	}

	public static String getShortName(EObject o) {
		return eGet(o, "shortName");
	}

	public static List<EObject> getSubPackages(EObject aPackage) {
		if (!isPackage(aPackage))
			return Collections.emptyList();

		return eGet(aPackage, "subPackages");
	}

	public static List<EObject> getElements(EObject aPackage) {
		if (!isPackage(aPackage))
			return Collections.emptyList();

		return eGet(aPackage, "elements");
	}

	/**
	 * The cast is unchecked: a null object or a missing feature gives null, and a value of the
	 * wrong type fails with ClassCastException where the caller assigns it.
	 */
	@SuppressWarnings("unchecked")
	private static <E> E eGet(EObject o, String feature) {
		if (o == null)
			return null;

		EStructuralFeature f = o.eClass().getEStructuralFeature(feature);
		if (f != null)
			return (E)o.eGet(f);

		return null;
	}

	/**
	 * Matches by EClass name among the class and its supertypes, so a class of that name from any
	 * package counts. Non-EObjects give false.
	 */
	protected static boolean isa(String type, Object o) {
		if (o == null)
			return false;

		Map<EClass, Boolean> map = isaCache.get(type);

		if (map == null)
			map = new WeakHashMap<EClass, Boolean>();

		if (o instanceof EObject) {
			EClass ecls = ((EObject)o).eClass();
			Boolean cached = map.get(ecls);
			if (cached != null)
				return cached;

			// The class itself is added to its supertypes so an exact match is found too, and the
			// answer is then recorded for this EClass in map.
			List<EClass> types = new ArrayList<EClass>(ecls.getEAllSuperTypes());
			types.add(ecls);
			for (EClass cls: types)
				if (type.equals(cls.getName())) {
					map.put(ecls, Boolean.TRUE);
					return true;
				}

			map.put(ecls, Boolean.FALSE);
		}

		return false;
	}

	private static Map<String, Map<EClass, Boolean>> isaCache = new HashMap<String, Map<EClass, Boolean>>();

	public static void runInUIThread(Runnable run, boolean sync) {
		// On the UI thread the current display is used. On any other thread the current display is
		// null, so the default one is used.
		Display d = Display.getCurrent();
		if (d == null)
			d = Display.getDefault();

		if (sync)
			d.syncExec(run);
		else
			d.asyncExec(run);
	}

	/**
	 * The name is used both as the Job name and as the label of the write block.
	 */
	public static abstract class RunnableWithProgressMonitor {
		public RunnableWithProgressMonitor(String name) {
			this.name = name;
		}

		protected String getName() {
			return name;
		}

		private String name;

		public abstract void run(IProgressMonitor monitor);
	}

	public static void runInEditingDomain(final IProject prj, final RunnableWithProgressMonitor run, boolean sync) {
		// The Job runs the runnable inside a CodeBlock bound to prj through execRW, and the Job
		// returns the resulting status.
		Job job = new Job(run.getName()) {
			@Override
			protected IStatus run(final IProgressMonitor monitor) {
				IStatus status = new CodeBlock<IStatus>(prj) {
					@Override
					public IStatus code() {
						try {
							run.run(monitor);
							return Status.OK_STATUS;
						} catch (Exception ex) {
							return Activator.newStatus(IStatus.ERROR, null, ex);
						}
					}
				}.execRW(run.getName());

				return status;
			}
		};
		job.schedule();
		// With sync the caller waits for the Job to finish. An interrupt is logged, and the method
		// then returns while the Job may still be running.
		if (sync)
			try {
				job.join();
			} catch (InterruptedException e) {
				Activator.logAsError(e);
			}
	}

	/**
	 * Retrieve the AUTOSAR release from the <b>IProject</b>
	 */
	public static AutosarReleaseDescriptor getAutosarRelease(IProject p) {
		AutosarReleaseDescriptor autosarRelease = AutosarPreferenceUtil.getAutosarRelease(p);
		// When the project has no release of its own, its referenced projects are searched
		// depth-first and the first release found wins. A CoreException is logged and null is
		// returned.
		if (autosarRelease == null && p.isAccessible())
			try {
				for (IProject referenced: p.getReferencedProjects()) {
					autosarRelease = getAutosarRelease(referenced);

					if (autosarRelease != null)
						return autosarRelease;
				}
			} catch (CoreException ex) {
				Activator.logAsError(ex);
			}
		return autosarRelease;
	}

	public static List<EObject> getRootObjects(Object o) {
		if (o instanceof EObject)
			return Collections.singletonList((EObject)o);
		else if (o instanceof IProject) {
			List<EObject> l = new ArrayList<EObject>();
			IProject prj = (IProject)o;
			// Each filtered resource for the project's release contributes only its first content
			// object.
			for (Resource r: EcorePlatformUtil.getFilteredResources(prj, getAutosarRelease(prj)))
				l.add(r.getContents().get(0));

			return l;
		} else if (o instanceof IFile) {
			IFile f = (IFile)o;
			Resource r = EcorePlatformUtil.getResource(f);
			// A file with no resource falls through to the empty list.
			if (r != null)
				return Collections.singletonList(r.getContents().get(0));
		} else if (o instanceof IFolder) {
			List<EObject> l = new ArrayList<EObject>();

			try {
				for (IResource r: ((IFolder)o).members())
					l.addAll(getRootObjects(r));

				return l;

			} catch (CoreException ex) {
				// Members gathered before the failure are still returned.
				Activator.logAsError(ex);
			}
			return l;
		}

		return Collections.emptyList();
	}

	/**
	 * Keeps the input order and includes instances of subclasses of cls.
	 */
	public static <E> List<E> filter(Collection<?> col, Class<E> cls) {
		List<E> list = new ArrayList<E>(col.size());
		for (Object o: col)
			if (cls.isInstance(o))
				list.add(cls.cast(o));

		return list;
	}

	public boolean isSplitable(Object obj) {
		if (obj instanceof EObject && isSplitableClass(((EObject)obj).eClass()))
			return true;

		return false;
	}

	public boolean isSplitableClass(EClass cls) {
		if (getSplitableFeatures(cls).size() > 0)
			return true;

		return false;
	}

	public List<EStructuralFeature> getSplitableFeatures(EClass cls) {
		// Results are cached per EClass, and a class with no splitable feature maps to the shared
		// empty list.
		List<EStructuralFeature> list = splitableCls.get(cls);
		if (list == null) {
			list = new ArrayList<EStructuralFeature>(2);
			for (EStructuralFeature feat: cls.getEAllStructuralFeatures())
				if (isSplitableFeature(feat))
					list.add(feat);

			if (list.size() > 0)
				((ArrayList<EStructuralFeature>)list).trimToSize();
			else
				list = Collections.emptyList();

			splitableCls.put(cls, list);
		}
		return list;
	}

	protected Map<EClassifier, List<EStructuralFeature>> splitableCls = new HashMap<EClassifier, List<EStructuralFeature>>();
	/**
	 * True only when the feature's owner is a classifier whose package namespace URI contains
	 * "/gautosar/".
	 */
	public static boolean isArtopFeature(EStructuralFeature f) {
		if (f.eContainer() instanceof EClassifier
		 && isArtopClass((EClassifier)f.eContainer()))
			return true;

		return false;
	}

	public static boolean isArtopClass(EClassifier cls) {
		return cls.getEPackage().getNsURI().contains("/gautosar/");
	}

	public boolean isSplitableFeature(EStructuralFeature feat) {
		if (feat == null)
			return false;

		// A Stereotype annotation decides alone: "splitable" or "atpSplitable", in any case, gives
		// true. Without it, a containment reference typed ARPackage or a GPackageableElement
		// subtype gives true. Each answer is cached per feature.
		Boolean val = splitableFeatures.get(feat);
		if (val == null) {
			val = Boolean.FALSE;
			EAnnotation stereotype = feat.getEAnnotation("Stereotype");
			if (stereotype != null) {
				EMap<String, String> details = stereotype.getDetails();
				String field = details.get("Stereotype");
				val = "splitable".equalsIgnoreCase(field)
						||  "atpSplitable".equalsIgnoreCase(field);
			} else if (feat instanceof EReference
					&& ((EReference)feat).isContainment()
					&& feat.getEType() != null
					&& ("ARPackage".equals(feat.getEType().getName())
						  || GPackageableElement.class.isAssignableFrom(feat.getEType().getInstanceClass())))
				val = Boolean.TRUE;

			splitableFeatures.put(feat, val);
		}

		return val;
	}

	protected Map<EStructuralFeature, Boolean> splitableFeatures = new HashMap<EStructuralFeature, Boolean>();


	public <T extends GIdentifiable> List<T> getRepresentatives(Collection<T> elements) {
		// The Set removes duplicates when several elements share a representative, so the returned
		// order is unspecified.
		Set<T> ret = new HashSet<T>(elements.size());
		for (T elt : elements)
			ret.add(getRepresentative(elt));

		return new ArrayList<T>(ret);
	}

	public <T extends GIdentifiable> T getRepresentative(T elt) {
		return getAllRepresentatives(elt).get(0);
	}

	/**
	 * Example: files 1 and 2 each hold package A containing element X. For X1, the parent A1 has
	 * no identifiable parent, so A1 and A2 are collected from all roots. Their children named X
	 * then give [X1, X2], and getRepresentative returns the first one.
	 */
	@SuppressWarnings("rawtypes")
	public <T extends GIdentifiable> List<T> getAllRepresentatives(T curr) {
		List<T> result = (List<T>) allSameMap.get(curr);
		if (result == SINGLETON_INDICATOR)
			return Collections.singletonList(curr);

		if (result == null) {
			// The unmodifiable wrapper is entered before the recursion and views result, so
			// elements added later show through the stored entry.
			allSameMap.put(curr, Collections.unmodifiableList(result = new ArrayList<T>()));

			EObject parent = curr.eContainer();
			while (parent != null && !(parent instanceof GIdentifiable))
				parent = parent.eContainer();

			if (parent != null) {
				// Same-named children are collected under every representative of the parent, so
				// curr itself is found among them.
				for (GIdentifiable otherParent : getAllRepresentatives((GIdentifiable)curr.eContainer()))
					for (EObject child : otherParent.eContents())
						if (child instanceof GIdentifiable && sameName(curr, (GIdentifiable)child)) {
							result.add((T)child);
						}
			} else if (curr instanceof GARPackage) {
				for (GAUTOSAR autosar : getAllRoots(curr))
					for (GARPackage pkg : autosar.gGetArPackages())
						if (sameName(curr, pkg)) {
							result.add((T)pkg);
						}
			}
			// A single match is stored as SINGLETON_INDICATOR, so later calls answer
			// singletonList(curr). Two or more matches keep the list, trimmed to size.
			switch (result.size())
			{
				case 0:
					allSameMap.put(curr, Collections.<T>emptyList());
					break;

				case 1:
					allSameMap.put(curr, SINGLETON_INDICATOR);
					break;

				default:
					((ArrayList<T>)result).trimToSize();
			}
		}

		return result;
	}

	private Map<GIdentifiable, List<? extends GIdentifiable>> allSameMap = new HashMap<GIdentifiable, List<? extends GIdentifiable>>();
	private final List<GIdentifiable> SINGLETON_INDICATOR = Collections.singletonList(null);

	private boolean sameName(GIdentifiable g1, GIdentifiable g2) {
		// A null short name on g1 never matches, even when g2's short name is also null.
		if (g1 != null && g2 != null
				&& g1.gGetShortName() != null
				&& g1.gGetShortName().equals(g2.gGetShortName()))
					return true;

		return false;
	}

	public List<GARPackage> getMergedRootPackages(EObject context) {
		Map<String, GARPackage> map = new HashMap<String, GARPackage>();
		// A later package with the same short name overwrites an earlier one. Mapping each to its
		// representative makes the result independent of which one is kept, although the HashMap
		// leaves the order unspecified.
		for (GAUTOSAR autosar : getAllRoots(context)) {
			for (GARPackage pkg: autosar.gGetArPackages())
				map.put(pkg.gGetShortName(), pkg);
		}

		List<GARPackage> ret = new ArrayList<GARPackage>(map.size());
		for (GARPackage pkg : map.values())
			ret.add(getRepresentative(pkg));

		return ret;
	}

	public static List<GAUTOSAR> getAllAutosar(EObject context) {
		List<GAUTOSAR> ret = new ArrayList<GAUTOSAR>();
		// Only top-level GAUTOSAR contents of the filtered resources for context are collected.
		for (Resource r: EcorePlatformUtil.getFilteredResources(context))
			for (EObject autosar : r.getContents())
				if (autosar instanceof GAUTOSAR)
					ret.add((GAUTOSAR)autosar);

		return ret;
	}

	/**
	 * getAllRepresentatives and getMergedRootPackages obtain their roots only through this method,
	 * so an override changes which models are merged.
	 */
	protected List<GAUTOSAR> getAllRoots(EObject context) {
		return getAllAutosar(context);
	}

	public static <T1, T2 extends T1> List<T1> cast(List<T2> obj, Class<T1> cls) {
		// No copy is made: the same list object is returned under the wider element type.
		return (List)obj;
	}

	/**
	 * Return the fully qualified path of an {@link GIdentifiable}, built from the short names
	 * of all its identifiable containers.
	 */
	public static String getQualifiedName(GIdentifiable id) {
		// Example: X in package B inside package A gives "/X", then "/B/X", then "/A/B/X".
		// Containers that are not identifiable add nothing.
		StringBuffer sb = new StringBuffer("/").append(id.gGetShortName());
		EObject o = id.eContainer();
		while (o != null) {
			if (o instanceof GIdentifiable)
				sb.insert(0, ((GIdentifiable)o).gGetShortName()).insert(0, '/');
			o = o.eContainer();
		}

		return sb.toString();
	}
}

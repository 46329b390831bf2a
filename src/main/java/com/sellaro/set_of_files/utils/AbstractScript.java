/*
 * Base for selection-driven scripts: run calls doRun only when isActivable finds at least one
 * object, and it turns any exception except cancellation into a logged error. collectObjects walks
 * the raw selection recursively through structured selections, tree items, folders, projects,
 * resources, packages and model objects. From each model object it climbs to the nearest ancestor
 * that isInteresting accepts. Only objects from the first project met are kept, and that project
 * is remembered in a one-slot array shared by the whole walk. A positive max stops the walk once
 * more than max objects are gathered.
 */
package com.sellaro.set_of_files.utils;

import com.sellaro.set_of_files.internal.Activator;
import com.geensys.ab.common.utils.ExpiringCache;
import com.geensys.commons.treeviewer.DelegateItemProvider;
import com.geensys.commons.treeviewer.TreeViewerUtil;
import com.geensys.commons.treeviewer.dynamic.DynamicCategory;
import com.geensys.ecl.pluglet.scripting.context.ActionScriptContext;
import com.geensys.ecl.pluglet.scripting.iscript.IActionScript;

import gautosar.ggenericstructure.ginfrastructure.GARPackage;

import java.util.Collection;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;

import org.artop.aal.common.metamodel.AutosarReleaseDescriptor;
import org.artop.ecl.emf.util.EcorePlatformUtil;
import org.eclipse.core.resources.IContainer;
import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.runtime.OperationCanceledException;
import org.eclipse.emf.common.util.TreeIterator;
import org.eclipse.emf.ecore.EObject;
import org.eclipse.emf.ecore.resource.Resource;
import org.eclipse.emf.workspace.util.WorkspaceSynchronizer;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.jface.viewers.TreePath;
import org.eclipse.ui.statushandlers.StatusManager;

/** Base class for the special purposed scripts that use the selection and do some processing.
  */
public abstract class AbstractScript implements IActionScript {
	@Override
	public void initialize(ActionScriptContext sc) {}

	@Override
	public void release(ActionScriptContext sc) {}

	@Override
	public boolean run(ActionScriptContext sc) {
		try {
			if (isActivable(sc)) {
				doRun(sc);
			}
			// Returns true also when the script is not activable, since nothing failed.
			return true;
		} catch (OperationCanceledException ex) {
			// To honor the Cancel
			throw ex;
		} catch (Exception ex) {
			Activator.logAsError(ex, StatusManager.LOG | StatusManager.BLOCK);
			return false;
		}
	}

	protected abstract void doRun(ActionScriptContext sc);

	@Override
	public boolean isActivable(ActionScriptContext sc) {
		// max 1 aborts the walk as soon as a second object is found, which is enough to know the
		// result is not empty.
		if (getInterestingObjects(sc, 1).size() > 0) return true;
		return false;
	}

	protected Collection<Object> getInterestingObjects(ActionScriptContext sc, int max) {
		// One-slot array used as an out-parameter: samePrj fills slot 0 with the first project
		// seen, and all recursive calls compare against it.
		IProject [] projects = new IProject [1];
		Set<Object> ret = new HashSet<>();
		collectObjects(sc.getRawSelection(), ret, max, projects);
		return ret;
	}

	protected abstract boolean isInteresting(Object o);

	protected boolean collectInARPackage() {return true; }

	/**
	 * The first call stores curr, even null; later calls match only an equal non-null project,
	 * e.g. first A then B gives false for B.
	 */
	protected boolean samePrj(IProject curr, IProject [] prev) {
		if (prev [0] == null) {
			prev [0] = curr;
		}
		if (curr != null && curr.equals(prev [0])) return true;
		return false;
	}

	/**
	 * Static, so every script instance shares the cached children of tree items.
	 */
	protected static ExpiringCache cache = new ExpiringCache(5000);
	
	protected boolean collectObjects(Object o, Collection<Object> collected, int max, IProject [] prj) {
		if (o instanceof IStructuredSelection) {
			for(Object v : ((IStructuredSelection) o).toArray()) {
				if ( ! collectObjects(v, collected, max, prj)) return false;
			}
		}
		if (o instanceof DelegateItemProvider) {
			final DelegateItemProvider item = (DelegateItemProvider) o;
			// Children of the tree item are fetched through the shared cache keyed by the item; a
			// category labelled "Linked Ports" yields no children, so its contents are never
			// collected.
			Object [] os = new ExpiringCache.EvalWhenMissing <Object[]>() {
				public Object key() { return item;}
				@Override
				public Object [] value() {
					TreePath treePath = TreeViewerUtil.getTreePath(item);
					if (item.isCategory()) {
						String label = item.getText(treePath);
						if ("Linked Ports".equals(label))
							return new Object [0];
					}
					return item.getChildren(treePath);
				}
			}.getFrom(cache);
			for(Object v : os) {
				if ( ! collectObjects(v, collected, max, prj)) return false;
			}
			// After its children, a category or dynamic category stops here; any other item's
			// wrapped object falls through to the checks below.
			o = item.getWrapped();
			if (item.isCategory() || o instanceof DynamicCategory)
				return true;
		}
		if (o instanceof IContainer) {
			IContainer c = (IContainer) o;
			IProject p = c.getProject();
			// A folder from another project is skipped but returns true, so the rest of the
			// selection is still walked.
			if ( ! samePrj(p, prj)) return true;

			AutosarReleaseDescriptor rel = Util.getAutosarRelease(p);
			if (rel != null) {
				for(Resource r : EcorePlatformUtil.getFilteredResources(p, rel)) {
					IFile file = WorkspaceSynchronizer.getFile(r);
					// Only resources whose file lies somewhere under this container are walked.
					if (contains(c, file) && ! collectObjects(r, collected, max, prj)) {
						return false;
					}
				}
			}
		}
		// A project is also an IContainer, so it passed the branch above as well; this branch has
		// no project check, and objects are filtered by project further down.
		if (o instanceof IProject) {
			IProject p = (IProject) o;
			AutosarReleaseDescriptor rel = Util.getAutosarRelease(p);
			if (rel != null) {
				for(Resource r : EcorePlatformUtil.getFilteredResources(p, rel)) {
					if ( ! collectObjects(r, collected, max, prj)) {
						return false;
					}
				}
			}
		}
		if (o instanceof Resource) {
			for(TreeIterator<EObject> iterator = ((Resource) o).getAllContents(); iterator.hasNext(); ) {
				if ( ! collectObjects(iterator.next(), collected, max, prj)) {
					// break rather than return: the size test at the end still returns false, so
					// the limit stops the outer walk too.
					break;
				}
			}
		}
		if (o instanceof GARPackage && collectInARPackage()) {
			for(Iterator<EObject> iterator = ((EObject) o).eAllContents(); iterator.hasNext(); ) {
				if ( ! collectObjects(iterator.next(), collected, max, prj)) {
					break;
				}
			}
		}
		// Climbs to the nearest interesting container; o ends as null when none qualifies.
		if (o instanceof EObject) {
			while(o != null && ! isInteresting(o)) o = ((EObject) o).eContainer();
		}
		if (isInteresting(o) && o instanceof EObject) {
			Resource r = ((EObject) o).eResource();
			IFile file = WorkspaceSynchronizer.getFile(r);
			// An object outside any workspace file gets a null project, which samePrj never
			// accepts.
			IProject p = file == null ? null : file.getProject();
			if ( samePrj(p, prj)) {
				collected.add(o);
			}
		}
		// max of zero or less means no limit; false propagates up through every caller and ends
		// the walk.
		if (max > 0 && collected.size() > max) return false;
		return true;
	}

	protected static boolean contains(IContainer c, IFile f) {
		// Walks up from the file's folder, so a file directly in c or in any subfolder of it
		// counts.
		for(IContainer p = f.getParent(); p != null; p = p.getParent()) {
			if (p.equals(c)) return true;
		}
		return false;
	}
}

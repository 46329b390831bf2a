/*
 * Adds an "Export..." action that lets the user choose split-level AUTOSAR elements of a project
 * and write copies of them to files under a folder, with chosen lock statuses and signatures.
 * doRun collects the selected identifiables and opens the UI dialog. In that dialog the left tree
 * (f_before) lists every AUTOSAR file of the project, and the right tree (f_after) shows only what
 * will be exported; property-change listeners keep the two trees' checked elements and selections
 * in step. Lock edits go to a local manager seeded from the global one, and only performOK writes
 * statuses through globalSetStatus, onto the exported copies. On Apply, performOK copies the
 * checked elements, signs the copies, applies the lock statuses, and saves one resource per
 * exported file, backing up any file it would overwrite.
 */
package com.sellaro.set_of_files.export_;

import com.sellaro.set_of_files.internal.Activator;
import com.sellaro.set_of_files.lock.LocalLockedObjectManager;
import com.sellaro.set_of_files.lock.LockedObjectDecorator;
import com.sellaro.set_of_files.lock.LockedObjectManager;
import com.sellaro.set_of_files.utils.AbstractScript;
import com.sellaro.set_of_files.utils.IdentifiableSigner;
import com.sellaro.set_of_files.utils.Util;
import com.sellaro.set_of_files.utils.nodes.ArNode;
import com.sellaro.set_of_files.utils.nodes.EObjectNode;
import com.sellaro.set_of_files.utils.ui.AbstractUI;
import com.sellaro.set_of_files.utils.ui.AutoGrayedTreeField;
import com.sellaro.set_of_files.utils.ui.ColumnCompositeField;
import com.sellaro.set_of_files.utils.ui.ValidatingDialogWithProgress;
import com.sellaro.userattributes.gautosar.UserAttributeMgr;
import com.geensys.ab.common.ui.dialogs.ValidatingDialog;
import com.geensys.ecl.pluglet.scripting.context.ActionScriptContext;
import com.geensys.eclipse.dialogs.CheckBoxField;
import com.geensys.eclipse.dialogs.ChoiceField;
import com.geensys.eclipse.dialogs.IFactory;
import com.geensys.eclipse.dialogs.TextField;
import com.geensys.eclipse.dialogs.validators.ValueValidator;
import com.geensys.swt.actions.Action;
import com.geensys.swt.validators.IMessageProvider;

import gautosar.ggenericstructure.ginfrastructure.GAUTOSAR;
import gautosar.ggenericstructure.ginfrastructure.GIdentifiable;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.io.File;
import java.io.IOException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.artop.aal.common.metamodel.AutosarReleaseDescriptor;
import org.artop.aal.common.resource.impl.AutosarResourceSetImpl;
import org.artop.aal.workspace.preferences.AutosarPreferenceUtil;
import org.artop.ecl.emf.metamodel.IMetaModelDescriptor;
import org.artop.ecl.emf.resource.IModelConverter;
import org.artop.ecl.emf.resource.ModelConverterRegistry;
import org.artop.ecl.emf.util.EcoreResourceUtil;
import org.artop.ecl.platform.util.PlatformLogUtil;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.NullProgressMonitor;
import org.eclipse.emf.common.util.TreeIterator;
import org.eclipse.emf.common.util.URI;
import org.eclipse.emf.ecore.EClass;
import org.eclipse.emf.ecore.EObject;
import org.eclipse.emf.ecore.EReference;
import org.eclipse.emf.ecore.resource.Resource;
import org.eclipse.emf.workspace.util.WorkspaceSynchronizer;
import org.eclipse.jface.dialogs.Dialog;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.viewers.ArrayContentProvider;
import org.eclipse.jface.viewers.LabelProvider;
import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.DirectoryDialog;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.ui.dialogs.ListDialog;
import org.eclipse.ui.statushandlers.StatusManager;

public class ExportScript extends AbstractScript {

	/**
	 * Set only while getInterestingObjects runs and reset to null in its finally block;
	 * isInteresting and ExportTree.isCheckableElement test it for null.
	 */
	Util util;

	/**
	 * Static, so a folder picked through Browse is prefilled in f_folder the next time the dialog
	 * opens, for as long as the class stays loaded.
	 */
	protected static String last_folder;

	/**
	 * Holds the whole dialog state: the two trees, the option fields and the local lock manager.
	 * The constructor derives the initial export and selection, run() builds and opens the dialog,
	 * and performOK does the export on Apply.
	 */
	class UI extends AbstractUI {
		/**
		 * Identifiables to preselect in f_before; empty when the action was started on a project.
		 */
		protected Collection<GIdentifiable> init_sel;
		/**
		 * For each initial selection, its nearest ancestor-or-self held by a splitable feature;
		 * resetUI checks these and initLockStatus locks them.
		 */
		protected Collection<EObject> init_exp;

		protected ArTree f_before;
		protected ExportTree f_after;
		/**
		 * Lays the two trees side by side and carries the toolbar actions shared by both.
		 */
		protected ColumnCompositeField f_trees;
		protected TextField f_folder;
		protected CheckBoxField f_removeUserAttributes;
		protected ChoiceField<IMetaModelDescriptor> f_release;
		/**
		 * Created in run(), so it is still null during the first initLockStatus call from the
		 * constructor, which is why that method tests it before notifying.
		 */
		protected ValidatingDialog dlg;

		/**
		 * Two-column tree of Node objects whose check states come from AutoGrayedTreeField; icons
		 * get lock overlays when a decorator is given.
		 */
		class ArTree extends AutoGrayedTreeField<Node> {
			protected LockedObjectDecorator decorator;

			public ArTree(LockedObjectDecorator decorator) {
				super(null, null, null);
				label = null;
				this.decorator = decorator;
				addColumn(colLabel(0), 300);
				addColumn(colLabel(1), 150);
				setHeaderVisible(true);
			}

			protected int getDefaultStyle() {
				return SWT.BORDER;
			}

			/**
			 * Subclasses extend this with more column numbers; any number not handled here yields
			 * an empty header.
			 */
			protected String colLabel(int num) {
				switch (num) {
				case 0:
					return "Object";
				case 1:
					return "Type";
				}
				return "";
			}

			@Override
			public Node getParent(Node element) {
				return (Node) element.getParent();
			}

			/**
			 * Both child getters delegate to Node.getChildren and differ only in the flag passed;
			 * the f_after subclass filters both the same way.
			 */
			public List<Node> getChildren(Node element) {
				return element.getChildren(true);
			}

			public List<Node> getChildrenFast(Node element) {
				return element.getChildren(false);
			}

			@Override
			public String getText(int colIndex, Node element) {
				switch (colIndex) {
				case 0:
					return element.getName();
				case 1:
					// Reference nodes have no type cell, and AUTOSAR file roots show "File"
					// instead of their class name.
					if (!element.isReferenceNode())
						return element.eObject() instanceof GAUTOSAR ? "File" : element.eObject().eClass().getName();
					else
						return "";
				}
				return "";
			}

			public Image getImage(Node element) {
				Image image = element.getImage();
				// Without a decorator the node's own icon is shown unchanged.
				if (decorator != null)
					image = decorator.getDecoratedImage(element.eObject(), image);
				return image;
			}

			/**
			 * Returns all checked and grayed elements
			 */
			public List<Node> getCheckedOrGrayedNodes() {
				// GRAYED nodes count as well as CHECKED ones; the tree listeners use this list to
				// find which file roots have anything exported.
				List<Node> list = new ArrayList<Node>();
				for (Node nd : getElementsWithStates()) {
					if (getState(nd) != TreeState.NONE)
						list.add(nd);
				}
				return list;
			}

			/**
			 * Elements outside the "checkable" part of the tree are shown grayed when their nearest "checkable"
			 * ancestor is checked.
			 */
			@Override
			protected TreeState getState(Node element) {
				// A non-checkable node without its own state takes its look from the nearest
				// checkable ancestor. Example: a non-checkable child of a checked package reports
				// GRAYED, and a child of an unchecked one reports NONE. Checkable nodes and nodes
				// with their own state keep the base state.
				TreeState state = super.getState(element);
				if (state == TreeState.NONE && !isCheckableElement(element)) {
					do {
						element = (Node) element.getParent();
						state = super.getState(element);
						if (isCheckableElement(element))
							return state == TreeState.CHECKED ? TreeState.GRAYED : TreeState.NONE;
					} while (element != null);
					return TreeState.NONE;
				}
				return state;
			}

			@Override
			public void setValue(List<Node> list) {
				// Copies first, so the caller's list is not reordered; the sort uses
				// Node.compareTo, that is, display names.
				list = new ArrayList<Node>(list);
				/* To be result independent, always keep "list" in the same order */
				Collections.sort(list);
				super.setValue(list);
			}
		}

		/**
		 * Checkable tree with a third column for lock status. It is used for both f_before (with
		 * globalDeco) and f_after (with localDeco), so each shows the statuses of its decorator's
		 * manager.
		 */
		class ExportTree extends ArTree {
			public ExportTree(LockedObjectDecorator decorator) {
				super(decorator);
				setCheckable(true);
				addColumn(colLabel(2), 100);
			}

			protected String colLabel(int num) {
				switch (num) {
				case 2:
					return "R/W Status";
				default:
					return super.colLabel(num);
				}
			}

			public String getText(int colIndex, Node element) {
				if (colIndex == 2) {
					// decorator must be non-null here; both trees built in createTreeFields pass
					// one.
					LockedObjectManager mgr = decorator.getManager();
					GIdentifiable inheritedLockedObject = mgr.getInheritedLockedObject(element.eObject());
					// Neither the element nor any ancestor carries a lock status, so the cell
					// stays empty.
					if (inheritedLockedObject == null) {
						return "";
					} else if (element.eObject() != inheritedLockedObject) {
						return mgr.isLocked(element.eObject()) ? "Locked (inherited)" : "Unlocked (inherited)";
					}
					switch (mgr.getStatus(inheritedLockedObject)) {
					case LOCKED:
						return "Locked";
					case UNLOCKED:
						return "Unlocked";
					case LOCKED_WITH_CHILDREN:
						// A reference node on the locked object itself is shown as inherited
						// rather than as "+children".
						return element.isReferenceNode() ? "Locked (inherited)" : "Locked (+children)";
					case UNLOCKED_WITH_CHILDREN:
						return element.isReferenceNode() ? "Unocked (inherited)" : "Unlocked (+children)";
					}
				}
				return super.getText(colIndex, element);
			}

			/**
			 * The "checkable" part of the tree is the part that shows the split content.
			 */
			public boolean isCheckableElement(Node element) {
				// Null is accepted so that callers can pass getSelection() when nothing is
				// selected; it just yields false.
				if (element == null || element.isReferenceNode())
					return false;
				EObject o = element.eObject();
				// While util is null, no element is checkable.
				return util != null && util.isSplitableFeature(o.eContainingFeature());
			}

			/**
			 * Returns whether to fade the display of the selected element (means that the element is part of
			 * a non-"checkable" part of the tree).
			 */
			@Override
			protected boolean fadeElement(Node element) {
				// Reference nodes are judged by their reference and other nodes by their
				// containing feature; roots have no container and are never faded.
				if (element.eObject().eContainer() != null && !util.isSplitableFeature(element.isReferenceNode() ? element.eReference() : element
						.eObject().eContainingFeature()))
					return true;
				return false;
			}

			/**
			 * Preopens the parents of the initially preopened nodes
			 */
			protected Set<Node> getInitialPreopen() {
				// Each node the base would preopen is replaced by its parent; several siblings
				// collapse into one entry in the set.
				Set<Node> set = new HashSet<Node>();
				for (Node nd : super.getInitialPreopen()) {
					set.add((Node) nd.getParent());
				}
				return set;
			}
		}

		/**
		 * Tree node around an EObject, or around a reference for reference nodes; the name-based
		 * ordering is what ArTree.setValue sorts by.
		 */
		class Node extends ArNode<EObject> implements Comparable<Node> {
			public Node(EObject obj) {
				this.eObject = obj;
			}

			private Node() {
			}

			/**
			 * Lets the base class build children of this same type, which the casts to Node
			 * throughout the trees rely on.
			 */
			@Override
			protected EObjectNode<EObject> newInstance() {
				return new Node();
			}

			@Override
			protected String getResourceName(Resource r) {
				// File nodes are named by the last segment of their resource URI, which is the
				// file name.
				return r.getURI().lastSegment();
			}

			@Override
			protected boolean isAcceptableAsChildren(EObject obj) {
				if (obj == null)
					return false;
				if (isMlData(obj))
					return false;
				String name = obj.eContainingFeature() != null ? obj.eContainingFeature().getName() : null;
				return !("adminData".equals(name) || "allExtensions".equals(name) || "containedExtensions".equals(name));
			}

			protected boolean isMlData(EObject obj) {
				return obj.eClass().getName().startsWith("MlData");
			}

			// AUTOSAR files and reference nodes get their own icon
			public Image getImage() {
				return isReferenceNode() ? folderImg : eObject() instanceof GAUTOSAR ? autosarFileImg : labelProvider.getImage(eObject());
			}

			@Override
			public int compareTo(Node o) {
				// Distinct nodes with the same name compare as 0.
				return getName().compareTo(o.getName());
			}
		}

		/* User modifications are performed on the local manager */
		protected LockManager localMgr;
		/**
		 * localDeco shows localMgr statuses in f_after; globalDeco is built without a manager and
		 * decorates f_before.
		 */
		protected LockedObjectDecorator localDeco;
		protected LockedObjectDecorator globalDeco;

		protected UserAttributeMgr usrAttributesMgr; /* Mgr that removes user attributes when exporting */

		/**
		 * Local lock manager that can also set the global lock status of an identifiable.
		 */
		@SuppressWarnings("serial")
		class LockManager extends LocalLockedObjectManager {
			/**
			 * Exposes the protected globalSetKind so that performOK can write a status onto each
			 * exported copy.
			 */
			public void globalSetStatus(GIdentifiable id, LockedObjectManager.LockKind k) {
				globalSetKind(id, k);
			}
		}

		/*
		 * ---------------------------------------------------------------------------------------------------- IMPLEMENT
		 * ----------------------------------------------------------------------------------------------------
		 */

		/**
		 * @param coll
		 *            whatever provides a reference to a selection inside this project
		 */
		public UI(Collection<GIdentifiable> coll, boolean calledFromProject) {
			// coll must hold at least one element, which doRun checks before constructing; its
			// first element is handed to AbstractUI.
			super(coll.iterator().next());

			// The local manager and decorators must exist before initLockStatus runs below.
			this.localMgr = new LockManager();
			this.localDeco = new LockedObjectDecorator(localMgr);
			this.globalDeco = new LockedObjectDecorator();

			if (calledFromProject) /* When exporting all we shall not select anything at start */
				coll = Collections.emptyList();
			init_sel = coll;

			// Walks each selected object up to its first ancestor-or-self whose containing feature
			// is splitable; an object with no such ancestor adds nothing. The set keeps one entry
			// when several selections share an ancestor.
			init_exp = new HashSet<EObject>(coll.size());
			for (GIdentifiable id : coll) {
				EObject o = id;
				while (o != null && !util.isSplitableFeature(o.eContainingFeature())) {
					o = o.eContainer();
				}
				if (o != null)
					init_exp.add(o);
			}
			// Runs while dlg is still null, so no change event is sent yet.
			initLockStatus();
			// Kept only if the project has removable user attributes; null disables the checkbox
			// and makes performOK copy without removing them.
			usrAttributesMgr = new UserAttributeMgr(prj);
			if (!usrAttributesMgr.hasRemovableAttributes())
				usrAttributesMgr = null;
		}

		/**
		 * Releases the base UI first, then both decorators this class created.
		 */
		public void dispose() {
			super.dispose();
			localDeco.dispose();
			globalDeco.dispose();
		}

		/**
		 * Initializes the lock status of our selection. Does not change other global lock status.
		 */
		protected void initLockStatus() {
			/* At start 2nd tree is always locked (with children). Except
			 * selection which is unlocked. */
			/* 1st step, we copy the manager status */
			localMgr.copyFrom(LockedObjectManager.getInstance(), context);

			// Maps each export root to its nearest GIdentifiable ancestor-or-self; roots with none
			// are skipped.
			Set<GIdentifiable> set = new HashSet<GIdentifiable>();
			for (EObject o : init_exp) {
				while (o != null && !(o instanceof GIdentifiable)) {
					o = o.eContainer();
				}
				if (o != null)
					set.add((GIdentifiable) o);
			}
			/* We remove from set all GIdentifiable that are contained
			 * in another one of the set */
			for (EObject obj : new ArrayList<EObject>(set)) {
				// Removes everything nested in another member. Example: if the set holds a package
				// and an element inside it, only the package is left to be locked.
				for (TreeIterator<EObject> contents = obj.eAllContents(); contents.hasNext();) {
					set.remove(contents.next());
				}
			}

			// The unlock loop comes after this lock loop, so the selected identifiables end with
			// the status written last, unlocked.
			for (GIdentifiable id : set) {
				localMgr.lock(id, true, true);
			}

			/* Now let's handle our selection (unlocked) */
			for (GIdentifiable id : init_sel) {
				localMgr.unlock(id, true, true);
			}
			/* Status changed... */
			if (dlg != null)
				dlg.propertyChange(new PropertyChangeEvent(f_after, "lockStatus", null, null));
		}

		/**
		 * @see AbstractUI#run()
		 */
		@Override
		public void run() {
			// All fields must exist before resetUI, which checks and selects nodes in f_before,
			// and before the dialog, which receives them as its fields.
			createTreeFields();
			createFolderField();
			createAutosarReleaseField();
			createRemoveUserAttributeField();
			resetUI();

			dlg = new ValidatingDialogWithProgress(null, "Export...", "Select elements to export", null, f_trees, f_folder, f_release,
					f_removeUserAttributes) {
				@Override
				protected int getShellStyle() {
					// Adds the trim and maximize styles so the shell can be resized; create() then
					// opens it maximized.
					return super.getShellStyle() | SWT.SHELL_TRIM | SWT.MAX;
				}

				public void create() {
					super.create();
					getShell().setMaximized(true);
				}

				public IMessageProvider getDefaultMessage() {
					// Example: 3 checked elements, 2 changed locks and 1 selection give "3
					// exported, 2 locks changed, 1 selected". With nothing checked, the prompt to
					// select elements is returned instead.
					int size = f_before.getCheckedElements().size();
					if (size == 0)
						return newMessageProvider("Please select elements to export", 3);
					StringBuilder sb = new StringBuilder();
					sb.append(size).append(" exported");
					size = localMgr.getChangedIdentifiables().size();
					if (size > 0)
						sb.append(", ").append(size).append(" lock").append(size > 1 ? "s" : "").append(" changed");
					size = f_before.getSelections().size();
					if (size > 0)
						sb.append(", ").append(size).append(" selected");
					return newMessageProvider(sb.toString());
				}
			};
			dlg.setButtonLabels(new String[] { "Apply", "Cancel" });
			// performOK runs only on Apply; any exception from it is logged, and the finish dialog
			// is skipped.
			if (dlg.open() == Dialog.OK) {
				/* Operation happened successfully */
				try {
					performOK();
					String path = f_folder.getValue();
					// "Show" is button 0 and "Proceed" is the default. Pressing Show returns 0,
					// equal to MessageDialog.OK, and opens the target folder with explorer.exe.
					if (new MessageDialog(Display.getDefault().getActiveShell(), "Export finished", null, "Finished exporting elements of project \""
							+ prj.getName() + "\" to folder \"" + path + "\"", MessageDialog.INFORMATION, new String[] { "Show", "Proceed", }, 1).open() == MessageDialog.OK) {
						try {
							Process proc = Runtime.getRuntime().exec(new String[] { "explorer.exe", path });
							// Nothing is read from the child process, so its streams are closed
							// before waiting for it to exit; failures are only logged.
							proc.getOutputStream().close();
							proc.getInputStream().close();
							proc.getErrorStream().close();
							proc.waitFor();
						} catch (Exception ex) {
							PlatformLogUtil.logAsError(Activator.getPlugin(), ex);
						}
					}
				} catch (Exception e) {
					Activator.logAsError(e, StatusManager.LOG | StatusManager.BLOCK);
				}
			}
		}

		protected void createTreeFields() {
			f_before = new ExportTree(globalDeco) {

				@Override
				public void refreshToolBar() {
					super.refreshToolBar();
					/* Refreshing our master refreshs buddy toolbar. */
					if (UI.this.f_trees != null)
						UI.this.f_trees.refreshToolBar();
				}

				protected String colLabel(int num) {
					String s = super.colLabel(num);
					// Column 0 of the left tree is headed by the project name.
					if (num == 0)
						return prj.getName();
					return s;
				}
			};
			f_before.setMultiple(true);
			f_after = new ExportTree(localDeco) {

				/**
				 * Returns whether the node, or its first non-faded ancestor, is checked or grayed.
				 */
				protected boolean isVisible(Node node) {
					// Climbs from faded nodes to the first non-faded one; roots are never faded,
					// so the loop stops. Example: a faded element inside a checked package is
					// visible because the package is checked.
					while (fadeElement(node))
						node = (Node) node.getParent();
					return getState(node) != TreeState.NONE;
				}

				/**
				 * Returns the children of given element that are visible.
				 * 
				 * @param element
				 *            the element
				 * @return the filtered children
				 */
				public List<Node> getChildren(final Node element) {
					List<Node> children = new ArrayList<Node>();
					for (Node nd : super.getChildren(element)) {
						if (isVisible(nd))
							children.add(nd);
					}
					return children;
				}

				/**
				 * Returns the children of given element that are visible.
				 * 
				 * @param element
				 *            the element
				 * @return the filtered children
				 */
				public List<Node> getChildrenFast(final Node element) {
					List<Node> children = new ArrayList<Node>();
					for (Node nd : super.getChildrenFast(element)) {
						if (isVisible(nd))
							children.add(nd);
					}
					return children;
				}

				/**
				 * Elements in this tree shall always be checked/selected.
				 */
				@Override
				protected void elementChecked(Node element) {
					// Only a click that leaves the node checked reaches the base. Removing
					// elements from the export goes through "Don't export", which rewrites the
					// whole checked list.
					if (getState(element) == TreeState.CHECKED)
						super.elementChecked(element);
					// else shall not be able to uncheck
				}

				protected String colLabel(int num) {
					String s = super.colLabel(num);
					if (num == 0)
						s = "Exported project";
					return s;
				}
			};
			f_after.setMultiple(true);
			// Each listener has its own changing flag. Updating f_after fires f_after's listener,
			// which writes f_before's checked list; the resulting event from f_before is then
			// ignored instead of looping.
			f_before.addPropertyChangeListener(new PropertyChangeListener() {
				boolean changing = false;

				public void propertyChange(PropertyChangeEvent evt) {
					if (changing)
						return;
					try {
						changing = true;
						if ("selections".equals(evt.getPropertyName())) {
							@SuppressWarnings("unchecked")
							List<Node> newValue = new ArrayList<Node>((Collection<? extends Node>) evt.getNewValue());
							// Empty selections are not mirrored, so clearing one tree's selection
							// leaves the other's as it was.
							if (!newValue.isEmpty())
								f_after.setSelectionsAndMakeVisible(newValue);
						}
						if ("checkedElements".equals(evt.getPropertyName())) {
							// f_after's roots are the file roots that are checked or grayed in
							// f_before; they are set before the checked list is mirrored into
							// f_after.
							List<Node> roots = new ArrayList<Node>();
							for (Node nd : f_before.getCheckedOrGrayedNodes()) {
								if (nd.getParent() == null) {
									roots.add(nd);
								}
							}
							f_after.setValue(roots);
							f_after.setCheckedElementsAndMakeVisible(f_before.getCheckedElements());
						}
					} finally {
						changing = false;
					}
				}
			});
			f_after.addPropertyChangeListener(new PropertyChangeListener() {
				boolean changing = false;

				public void propertyChange(PropertyChangeEvent evt) {
					if (changing)
						return;
					try {
						changing = true;
						if ("selections".equals(evt.getPropertyName())) {
							@SuppressWarnings("unchecked")
							List<Node> newValue = new ArrayList<Node>((Collection<? extends Node>) evt.getNewValue());
							if (!newValue.isEmpty())
								f_before.setSelectionsAndMakeVisible(newValue);
						}
						if ("checkedElements".equals(evt.getPropertyName())) {
							List<Node> roots = new ArrayList<Node>();
							// Recomputes f_after's own roots from its checked or grayed nodes, so
							// a file whose last element was removed disappears from the right
							// tree.
							for (Node nd : f_after.getCheckedOrGrayedNodes()) {
								if (nd.getParent() == null) {
									roots.add(nd);
								}
							}

							f_after.setValue(roots);
							f_before.setCheckedElementsAndMakeVisible(f_after.getCheckedElements());
							/* Remove from user-selection elements that were just added */
							@SuppressWarnings("unchecked")
							List<Node> oldValue = new ArrayList<Node>((Collection<? extends Node>) evt.getOldValue());
							@SuppressWarnings("unchecked")
							Collection<Node> newValue = (Collection<Node>) evt.getNewValue();
							oldValue.removeAll(newValue);
							f_before.setSelections(oldValue);
						}
					} finally {
						changing = false;
					}
				}
			});

			/* We place all AUTOSAR files of the project as roots */
			List<Node> roots = new ArrayList<Node>();
			for (GAUTOSAR autosar : Util.getAllAutosar(context))
				roots.add(new Node(autosar));
			f_before.setValue(roots);

			f_trees = new ColumnCompositeField(f_before, f_after);
			f_trees.addAction(new ExportAction(4));
			f_trees.addAction(new Action.Stub("Reset", null, 4) {
				public void run() {
					resetUI();
				}

				public String getToolTip() {
					return "Revert to initial state";
				}
			});
			f_trees.addAction(new Action.Stub(null, null, 132));
			f_trees.addAction(new Action.Stub(null, null, 132));
			// Closes both trees, then opens the parent of every checkable element in each, which
			// reveals all split-level elements without expanding them.
			f_trees.addAction(new Action.Stub("Expand All", null, 4) {
				public void run() {
					f_before.closeAll();
					f_after.closeAll();
					Set<Node> set = new HashSet<Node>();
					for (Node nd : f_before.getAllCheckableElements()) {
						set.add((Node) nd.getParent());
					}
					f_before.open(new ArrayList<Node>(set));
					set.clear();
					for (Node nd : f_after.getAllCheckableElements()) {
						set.add((Node) nd.getParent());
					}
					f_after.open(new ArrayList<Node>(set));
				}
			});
			f_trees.addAction(new Action.Stub("Collapse All", null, 4) {
				public void run() {
					f_before.closeAll();
					f_after.closeAll();
				}
			});
			f_trees.addAction(new Action.Stub(null, null, 132));
			f_trees.addAction(new Action.Stub(null, null, 132));
			f_trees.addAction(new Action.Stub("Select None", null, 4) {
				public void run() {
					List<Node> EMPTY = Collections.emptyList();
					f_before.setSelections(EMPTY);
					f_after.setSelections(EMPTY);
				}
			});
			f_trees.addAction(new Action.Stub("Select Exported", null, 4) {
				public void run() {
					List<Node> sel = new ArrayList<Node>(f_after.getCheckedElements());
					f_before.setSelectionsAndMakeVisible(sel);
					f_after.setSelectionsAndMakeVisible(sel);
					f_after.setFocus();
				}
			});
			// Selects exported nodes whose own object is locked in the local manager; the same
			// list is selected in both trees.
			f_trees.addAction(new Action.Stub("Select Exported (locked)", null, 4) {
				public void run() {
					List<Node> sel = new ArrayList<Node>();
					for (Node nd : f_after.getCheckedElements()) {
						EObject o = nd.eObject();
						if (localMgr.isLocked(o))
							sel.add(nd);
					}
					f_before.setSelectionsAndMakeVisible(sel);
					f_after.setSelectionsAndMakeVisible(sel);
					f_after.setFocus();
				}
			});
			f_trees.addAction(new Action.Stub("Select Exported (unlocked)", null, 4) {
				public void run() {
					List<Node> sel = new ArrayList<Node>();
					for (Node nd : f_after.getCheckedElements()) {
						EObject o = nd.eObject();
						if (localMgr.isUnlocked(o))
							sel.add(nd);
						else {
							// For an exported element that is not unlocked, each topmost unlocked
							// descendant is added, and prune() skips its subtree so nested
							// unlocked objects are not added again.
							for (TreeIterator<EObject> i = o.eAllContents(); i.hasNext();) {
								EObject v = i.next();
								if (localMgr.isUnlocked(v)) {
									sel.add(new Node(v));
									i.prune();
								}
							}
						}
					}
					f_before.setSelectionsAndMakeVisible(sel);
					f_after.setSelectionsAndMakeVisible(sel);
					f_after.setFocus();
				}
			});
			f_before.addAction(new ExportAction(1));
			f_before.addAction(new Action.Stub(129));
			f_before.addAction(new SelectSameTypeAction("Select same type...", null, 1));
			f_before.addAction(new SelectChildrenAction(1));
			f_before.addAction(new SelectReferencedAction(1));
			f_before.addAction(new Action.Stub(129));
			f_before.addAction(new Action.Stub("Collapse tree", null, 1) {
				public void run() {
					f_before.closeAll();
				}
			});
			f_after.addAction(new Action.Stub("Don't export", null, 3) {
				public void run() {
					Set<Node> checkedElements = new HashSet<Node>(f_before.getCheckedElements());
					// The choice follows f_after's primary selection but tests f_before's checked
					// set, which the listeners keep equal to f_after's.
					boolean remove = checkedElements.contains(f_after.getSelection());
					if (!remove) {
						for (Node nd : f_before.getSelections())
							if (f_before.isCheckableElement(nd))
								checkedElements.add(nd);
					} else
						checkedElements.removeAll(f_after.getSelections());
					// Setting f_after's checked list fires its listener, which copies the list
					// into f_before and updates the roots.
					f_after.setCheckedElements(new ArrayList<Node>(checkedElements));
				}

				public int getVisibility() {
					return f_after.isCheckableElement(f_after.getSelection()) ? 1 : 3;
				}
			});
			f_after.addAction(new AddReferencedAction(1, false));
			f_after.addAction(new AddReferencedAction(1, true));
			f_after.addAction(new Action.Stub(129));
			f_after.addAction(new Action.Stub(1) {
				public String getLabel() {
					Node nd = f_after.getSelection();
					return localMgr.isLocked(nd.eObject()) ? "Unlock (with children)" : "Lock (with children)";
				}

				public void run() {
					EObject selO = f_after.getSelection().eObject();
					// The direction comes from the primary selection only: if it is locked, every
					// chosen identifiable is unlocked; otherwise all are locked.
					boolean locked = localMgr.isLocked(selO);
					Set<EObject> set = new LinkedHashSet<EObject>();
					for (Node nd : f_after.getSelections())
						set.add(nd.eObject());
					/* Remove all children of the selection */
					for (EObject o : new ArrayList<EObject>(set)) {
						if (o instanceof GIdentifiable) {
							for (TreeIterator<EObject> iterator = o.eAllContents(); iterator.hasNext();) {
								set.remove(iterator.next());
							}
						} else
							set.remove(o);
					}
					for (EObject o : set) {
						GIdentifiable id = (GIdentifiable) o;
						if (locked)
							localMgr.unlock(id, true, true);
						else
							localMgr.lock(id, true, true);
					}
					// Tells the dialog that lock status changed so that its message, with the
					// count of changed locks, is recomputed.
					dlg.propertyChange(new PropertyChangeEvent(f_after, "lockStatus", null, null));
				}

				public int getVisibility() {
					Node nd = f_after.getSelection();
					return nd != null && nd.isEObjectNode() && nd.eObject() instanceof GIdentifiable ? 1 : 3;
				}
			});
			f_after.addAction(new Action.Stub(1) {
				public String getLabel() {
					Node nd = f_after.getSelection();
					return nd != null && localMgr.isLocked(nd.eObject()) ? "Unlock (single)" : "Lock (single)";
				}

				public void run() {
					// Unlike the with-children action, each selected identifiable is toggled by
					// its own status, and non-identifiables are ignored.
					for (Node nd : f_after.getSelections()) {
						if (nd.eObject() instanceof GIdentifiable) {
							GIdentifiable o = (GIdentifiable) nd.eObject();
							if (localMgr.isLocked(o))
								localMgr.unlock(o, false, true);
							else
								localMgr.lock(o, false, true);
						}
					}
					dlg.propertyChange(new PropertyChangeEvent(f_after, "lockStatus", null, null));
				}

				public int getVisibility() {
					Node nd = f_after.getSelection();
					return nd != null && nd.isEObjectNode() && nd.eObject() instanceof GIdentifiable ? 1 : 3;
				}
			});
			f_after.addAction(new Action.Stub(129));
			f_after.addAction(new Action.Stub("Select Locks", null, 1) {
				public void run() {
					List<Node> list = new ArrayList<Node>();
					// Wraps every identifiable with a status in the local manager, whether or not
					// it differs from the global one.
					for (GIdentifiable id : localMgr.getStatusMap().keySet())
						list.add(new Node(id));
					f_after.setSelectionsAndMakeVisible(list);
					f_after.setFocus();
				}

				public int getVisibility() {
					return localMgr.getStatusMap().isEmpty() ? 3 : 1;
				}
			});
			f_after.addAction(new Action.Stub("Select Changed Locks", null, 1) {
				public void run() {
					List<Node> list = new ArrayList<Node>();
					for (GIdentifiable id : localMgr.getChangedIdentifiables())
						list.add(new Node(id));
					f_after.setSelectionsAndMakeVisible(list);
					f_after.setFocus();
				}

				public int getVisibility() {
					return localMgr.hasChangedIdentifiables() ? 1 : 3;
				}
			});
			f_after.addAction(new Action.Stub("Reset Lock/Unlock", null, 1) {
				public void run() {
					// Restores only the lock statuses; checked elements and selections stay as
					// they are.
					initLockStatus();
				}

				public int getVisibility() {
					return localMgr.hasChangedIdentifiables() ? 1 : 3;
				}
			});
			f_after.addAction(new Action.Stub(129));
			f_after.addAction(new Action.Stub("Collapse tree", null, 1) {
				public void run() {
					f_after.closeAll();
				}
			});
			f_before.setNumLines(15);
		}

		protected void createFolderField() {
			// Starts from the last folder chosen by Browse, or empty on first use.
			f_folder = new TextField("Folder", last_folder);
			f_folder.addAction(new Action.Stub("Browse") {
				public void run() {
					String value = f_folder.getValue();
					// With an empty field, browsing starts at the location of the project's
					// parent.
					if (value == null || value.trim().length() == 0)
						value = prj.getParent().getLocation().toOSString();
					DirectoryDialog dialog = new DirectoryDialog(dlg != null ? dlg.getShell() : new Shell());
					dialog.setFilterPath(value);
					dialog.setText("Select folder where to save");
					String f = dialog.open();
					if (f != null)
						f_folder.setValue(last_folder = f);
				}
			});

			// Rejects empty text, missing paths and plain files, each with its own message; any
			// exception from File also fails validation, using its message.
			f_folder.setValidator(new ValueValidator<String>("Enter a valid folder path", 3) {
				public boolean isValid(String value) {
					try {
						if (value == null || value.trim().length() == 0) {
							setMessage("Empty field");
							return false;
						}
						File f = new File(value);
						if (!f.exists()) {
							setMessage("Folder does not exist");
							return false;
						}
						if (f.isDirectory())
							return true;
						setMessage("File is not a folder");
						return false;
					} catch (Exception ex) {
						setMessage(ex.getMessage());
						return false;
					}
				}
			});
		}

		protected void createAutosarReleaseField() {
			// Offers the project's release plus each resource version that a registered converter
			// produces from that release; the project's own release is added if no converter lists
			// it.
			AutosarReleaseDescriptor autosarRelease = AutosarPreferenceUtil.getAutosarRelease(prj);
			ArrayList<IMetaModelDescriptor> compat = new ArrayList<IMetaModelDescriptor>();
			for (IModelConverter conv : ModelConverterRegistry.INSTANCE.getConverters()) {
				if (autosarRelease.equals(conv.getMetaModelVersionDescriptor())) {
					compat.add(conv.getResourceVersionDescriptor());
				}
			}
			if (!compat.contains(autosarRelease)) {
				compat.add(autosarRelease);
			}
			f_release = new ChoiceField<IMetaModelDescriptor>("Release", autosarRelease, compat) {
				@Override
				public String getText(IMetaModelDescriptor element) {
					return element.getName();
				}

				@Override
				public void createWidgets(Composite composite, IFactory factory) {
					super.createWidgets(composite, factory);
					GridData gd = (GridData) comboWidget.getLayoutData();
					gd.grabExcessHorizontalSpace = false;
					gd.horizontalAlignment = SWT.LEFT;
				}
			};
			// With only the project's release available, the choice is shown but cannot be
			// changed.
			f_release.setEnabled(compat.size() > 1);
		}

		protected void createRemoveUserAttributeField() {
			f_removeUserAttributes = new CheckBoxField("Remove user attributes", false);
			// Stays disabled when the constructor found no removable user attributes.
			f_removeUserAttributes.setEnabled(usrAttributesMgr != null);
		}

		/** Resets the lock status, the checked elements and the selection to their initial state */
		protected void resetUI() {
			// Lock statuses are reset first, then both trees are closed, then f_before's checks
			// are set, which also rebuilds f_after through the listener.
			initLockStatus();
			f_before.closeAll();
			f_after.closeAll();
			List<Node> list = new ArrayList<Node>(init_exp.size());
			for (EObject o : init_exp) {
				list.add(new Node(o));
			}
			f_before.setCheckedElements(list);

			list = new ArrayList<Node>(init_sel.size());
			for (EObject o : init_sel) {
				Node nd = new Node(o);
				// Selected objects that are not checkable are dropped from the initial selection.
				if (f_before.isCheckableElement(nd))
					list.add(nd);
			}
			f_before.setSelectionsAndMakeVisible(list);
			f_before.setFocus();
		}

		/**
		 * Adds or removes f_before's selection to or from the export, depending on whether the
		 * primary selection is already checked.
		 */
		class ExportAction extends Action.Stub {
			public ExportAction(int bits) {
				super("Toggle", null, bits);
			}

			public String getLabel() {
				// Only with style 1 does the label follow the primary selection; otherwise it
				// stays "Toggle".
				if (!hasStyle(1)) {
					return super.getLabel();
				}
				return f_before.getCheckedElements().contains(f_before.getSelection()) ? "Do Not Export" : "Export";
			}

			public void run() {
				Set<Node> checkedElements = new HashSet<Node>(f_before.getCheckedElements());
				// Example: with A checked, B unchecked and A as primary, both are removed (B was
				// already absent). With B as primary, each checkable selected node is added.
				boolean remove = checkedElements.contains(f_before.getSelection());
				if (!remove) {
					for (Node nd : f_before.getSelections())
						if (f_before.isCheckableElement(nd))
							checkedElements.add(nd);
				} else
					checkedElements.removeAll(f_before.getSelections());
				f_before.setCheckedElements(new ArrayList<Node>(checkedElements));
			}

			public int getVisibility() {
				return f_before.isCheckableElement(f_before.getSelection()) ? 1 : 3;
			}
		}

		/*
		 * ---------------------------------------------------------------------------------------------------- SELECT
		 * MANIP. ----------------------------------------------------------------------------------------------------
		 */

		class SelectChildrenAction extends Action.Stub {
			/**
			 * Selects every checkable node at or below the selected nodes in f_before, opening
			 * their parents so they can be seen.
			 */
			public SelectChildrenAction(int style) {
				super("Select children elements", null, style);
			}

			ArTree getTree() {
				return f_before;
			}

			public void run() {
				ArTree tree = getTree();
				Set<Node> source = new HashSet<Node>();
				for (Node nd : tree.getSelections()) {
					if (nd != null)
						source.add(nd);
				}
				Set<Node> sel = new HashSet<Node>();
				Set<Node> toOpen = new HashSet<Node>();
				for (Node nd : source)
					collectAllCheckable(nd, sel, tree);
				for (Node nd : sel)
					toOpen.add((Node) nd.getParent());
				finish(sel, toOpen);
			}

			/**
			 * Recurses through getChildren(false), adding the node itself when it is checkable.
			 */
			protected void collectAllCheckable(Node nd, Set<Node> sel, ArTree tree) {
				if (tree.isCheckableElement(nd))
					sel.add(nd);
				for (EObjectNode<EObject> n : nd.getChildren(false))
					collectAllCheckable((Node) n, sel, tree);
			}

			protected void finish(Set<Node> refs, Set<Node> toOpen) {
				ArTree tree = getTree();
				tree.open(toOpen.toArray(new Node[toOpen.size()]));
				tree.setSelections(new ArrayList<Node>(refs));
			}

			public int getVisibility() {
				return getTree().getSelection() != null ? 1 : 3;
			}
		}

		/**
		 * Selects, in f_before, the checkable nodes that contain objects referenced from the
		 * current selection.
		 */
		class SelectReferencedAction extends Action.Stub {
			public SelectReferencedAction(int style) {
				super("Select referenced elements", null, style);
			}

			ArTree getTree() {
				return f_before;
			}

			public void run() {
				ArTree tree = getTree();
				Set<EObject> source = new HashSet<EObject>();
				for (Node nd : tree.getSelections()) {
					if (nd != null)
						source.add(nd.eObject());
				}
				Set<Node> refs = new HashSet<Node>();
				Set<Node> toOpen = new HashSet<Node>();
				// collectAllReferenced gathers the referenced objects. Each one is mapped to its
				// nearest checkable ancestor-or-self node, and objects with none are skipped.
				for (EObject o : collectAllReferenced(source, true, new HashSet<EObject>())) {
					Node nd = new Node(o);
					while (nd != null && !f_before.isCheckableElement(nd))
						nd = (Node) nd.getParent();
					if (nd != null) {
						refs.add(nd);
						toOpen.add((Node) nd.getParent());
					}
				}
				// Nodes already selected are removed, so the new selection holds only newly
				// reached nodes.
				refs.removeAll(tree.getSelections());
				finish(refs, toOpen);
			}

			protected void finish(Set<Node> refs, Set<Node> toOpen) {
				ArTree tree = getTree();
				tree.open(toOpen.toArray(new Node[toOpen.size()]));
				tree.setSelections(new ArrayList<Node>(refs));
			}

			public int getVisibility() {
				return getTree().getSelection() != null ? 1 : 3;
			}
		}

		/**
		 * Placed in f_after's menu, but getTree() still returns f_before, whose selection the
		 * listeners keep equal to f_after's.
		 */
		class AddReferencedAction extends SelectReferencedAction {
			boolean withLock;

			public AddReferencedAction(int style, boolean withLock) {
				super(style);
				this.withLock = withLock;
				setLabel("Export referenced elements" + (withLock ? " as locked" : ""));
			}

			protected void finish(Set<Node> refs, Set<Node> toOpen) {
				// f_after's selection is saved here and restored after f_before's checked list is
				// replaced.
				ArrayList<Node> initSel = new ArrayList<Node>(f_after.getSelections());
				// The referenced nodes are added to the current export rather than replacing it.
				Set<Node> toCheck = new HashSet<Node>(refs);
				toCheck.addAll(f_before.getCheckedElements());
				if (withLock) {
					// Reduced to outermost identifiables, as in the lock action, before each is
					// locked with children through the local manager.
					Set<EObject> set = new HashSet<EObject>(refs.size());
					for (Node nd : refs)
						set.add(nd.eObject());
					for (EObject o : new ArrayList<EObject>(set)) {
						if (o instanceof GIdentifiable) {
							for (TreeIterator<EObject> iterator = o.eAllContents(); iterator.hasNext();) {
								set.remove(iterator.next());
							}
						} else
							set.remove(o);
					}
					for (EObject o : set) {
						localMgr.lock((GIdentifiable) o, true, false);
					}
					f_after.refresh(false/* must not check roots! */);
				}
				f_after.open(toOpen.toArray(new Node[0]));
				// Triggers the f_before listener, which re-roots f_after and mirrors the new
				// checked list into it.
				f_before.setCheckedElements(new ArrayList<Node>(toCheck));

				f_after.setSelections(initSel);
			}
		}

		/*
		 * ---------------------------------------------------------------------------------------------------- SAME
		 * TYPE ACTION ----------------------------------------------------------------------------------------------------
		 */

		protected class SelectSameTypeAction extends Action.Stub {
			/**
			 * Insertion-ordered, so the dialog lists types in the depth-first order of the walk;
			 * each class keeps the depth at which it was first reached.
			 */
			private Map<EClass, Integer> types = new LinkedHashMap<EClass, Integer>();

			protected SelectSameTypeAction(String label, Image image, int style) {
				super(label, image, style);
			}

			/**
			 * Example: class C extends B, which extends A, gives C at depth 0, B at 1 and A at 2.
			 * Classes for which Util.isArtopClass holds are skipped, but their supertypes are
			 * still walked.
			 */
			private void addTypes(EClass cls, int depth) {
				if (!Util.isArtopClass(cls) && !types.containsKey(cls))
					types.put(cls, depth);
				for (EClass c : cls.getESuperTypes()) {
					addTypes(c, depth + 1);
				}
			}

			public void run() {
				Node sel = f_before.getSelection();
				types.clear();
				addTypes(sel.eObject().eClass(), 0);

				ListDialog listDlg = new ListDialog(dlg.getShell());
				listDlg.setInput(types.keySet());
				listDlg.setInitialElementSelections(Arrays.asList(sel.eObject().eClass()));
				listDlg.setContentProvider(new ArrayContentProvider());
				listDlg.setLabelProvider(new LabelProvider() {
					public String getText(Object element) {
						EClass cls = (EClass) element;
						StringBuilder sb = new StringBuilder();
						// Indents each name by two spaces per depth, so A in the example above is
						// shown after four spaces.
						int i = types.get(cls);
						while (--i >= 0)
							sb.append("  ");
						sb.append(cls.getName());
						return sb.toString();
					}
				});
				listDlg.setMessage("Select the type of objects to select:");
				listDlg.setTitle("Selection required");
				if (listDlg.open() == Dialog.OK) {
					EClass cls = (EClass) listDlg.getResult()[0];
					List<Node> newSel = new ArrayList<Node>();
					// isSuperTypeOf also holds for the class itself, so choosing the selection's
					// own class selects all checkable objects of that class and its subclasses.
					for (Node nd : f_before.getAllCheckableElements()) {
						if (cls.isSuperTypeOf(nd.eObject().eClass()))
							newSel.add(nd);
					}
					f_before.setSelections(newSel);
				}
			}

			public int getVisibility() {
				return f_before.isCheckableElement(f_before.getSelection()) ? 1 : 3;
			}
		}

		/*
		 * ------------------------------------------------------------------------------------------------------ OK
		 * ------------------------------------------------------------------------------------------------------
		 */

		/**
		 * Copies the exported elements, signs them, sets their lock status and saves them into the target folder.
		 */
		private void performOK() throws IOException, NoSuchAlgorithmException, CoreException {
			/* 1st step is to copy */
			ExportPackageableElements.Copier copier = new ExportPackageableElements.Copier(f_removeUserAttributes.getValue() ? usrAttributesMgr
					: null) {
				private static final long serialVersionUID = 8196381729963270448L;

				// Children held by splitable features are not copied with their container. Checked
				// ones are copied on their own by the loop below, so unchecked split elements stay
				// out of the export.
				protected void copyContainment(EReference eReference, EObject eObject, EObject copyEObject) {
					if (!util.isSplitableFeature(eReference))
						super.copyContainment(eReference, eObject, copyEObject);
				}
			};
			// MD5 digests are computed for the signatures of the copied identifiables.
			IdentifiableSigner signer = new IdentifiableSigner(MessageDigest.getInstance("MD5"), false);
			/* 2nd: copy content of things to export */
			Set<EObject> checked = new HashSet<EObject>();
			// Checked nodes are turned into their EObjects so they can be matched against the
			// resources' contents.
			for (Node nd : f_after.getCheckedElements())
				checked.add(nd.eObject());
			// Copied in the files' order, not in the checked list's: copyContainers appends each
			// copy to its parent copy, so an exported package keeps its elements in the project's
			// order.
			for (Node root : f_after.getValue()) {
				for (TreeIterator<EObject> contents = root.eObject().eResource().getAllContents(); contents.hasNext();) {
					EObject orig = contents.next();
					// Objects already in the copier map are not copied a second time.
					if (checked.contains(orig) && !copier.containsKey(orig))
						copier.copy(orig);
				}
			}
			/* 3rd fill references and containers */
			copier.copyReferences();
			// References are filled before containers are rebuilt; afterwards copier.get yields
			// each file root's copy used below.
			copier.copyContainers();
			/* 4th: now to export. Create containers */
			Map<EObject, Resource> resources = new HashMap<EObject, Resource>();
			AutosarResourceSetImpl rSet = new AutosarResourceSetImpl();
			File base = new File(f_folder.getValue());
			IMetaModelDescriptor releaseDescription = f_release.getValue();
			for (Node nd : f_after.getValue()) {
				Resource r = nd.eObject().eResource();
				// The target path repeats the source file's project-relative path under the chosen
				// folder. Example: folder D and project file dir/f.arxml give D/dir/f.arxml.
				File file = new File(base, WorkspaceSynchronizer.getFile(r).getProjectRelativePath().toFile().toString());
				File dir = file.getParentFile();
				if (!dir.exists())
					dir.mkdirs();
				/* Possibly do a backup */
				if (file.exists()) {
					File bak = new File(dir, file.getName() + ".bak");
					int cpt = 1;
					// An existing target is renamed to the first free backup name: f.arxml.bak,
					// then f.arxml.bak2, f.arxml.bak3, and so on.
					while (bak.exists()) {
						bak = new File(dir, file.getName() + ".bak" + ++cpt);
					}
					file.renameTo(bak);
				}
				// The resource's content type comes from the release chosen in f_release.
				Resource res = rSet.createResource(URI.createFileURI(file.toString()), releaseDescription.getDefaultContentTypeId());
				res.getContents().add(copier.get(nd.eObject()));
				resources.put(nd.eObject(), res);
			}
			/*
			 * FIRST step is to compute CurrentCRC for copied instances. No need to be efficient here, let's keep
			 * things separated.
			 */
			Map<GIdentifiable, byte[]> sumMap = new HashMap<GIdentifiable, byte[]>();
			// Current CRCs of all copied identifiables are collected in one pass and applied with
			// sign in a separate pass.
			for (EObject obj : copier.values()) {
				if (obj instanceof GIdentifiable) {
					GIdentifiable id = (GIdentifiable) obj;
					sumMap.put(id, signer.getCurrentCRC(id));
				}
			}
			for (Map.Entry<GIdentifiable, byte[]> me : sumMap.entrySet())
				signer.sign(me.getKey(), me.getValue());
			/* B4 leaving, lock all that should be so in the models */
			for (GIdentifiable id : localMgr.getAllIdentifiables()) {
				// Lock statuses are keyed by the original objects; only those whose copy was
				// exported get a status, and the status is written on the copy (a cleared one
				// removes the lock the copy took from its original).
				EObject copy = copier.get(id);
				if (copy == null)
					continue;
				localMgr.globalSetStatus((GIdentifiable) copy, localMgr.getStatus(id));
			}
			// Saves with the chosen release as resource version and UTF-8 encoding, on top of
			// EcoreResourceUtil's default options.
			HashMap<Object, Object> options = new HashMap<Object, Object>(EcoreResourceUtil.getDefaultSaveOptions());
			options.put("RESOURCE_VERSION_DESCRIPTOR", releaseDescription);
			options.put("ENCODING", "UTF-8");
			for (Resource r : resources.values())
				r.save(options);

			/* And last we refresh the workspace */
			prj.getParent().refreshLocal(IResource.DEPTH_INFINITE, new NullProgressMonitor());

		}

	}

	@Override
	public void initialize(ActionScriptContext sc) {
		// Registers the action's menu category, label and icon.
		sc.setCategory("AB Tools");
		sc.setLabel("Export...");
		sc.setImageDescriptor(Activator.getImageDescriptor("/icons/export.ico"));
	}

	@Override
	public void release(ActionScriptContext context) {
	}

	@Override
	protected boolean isInteresting(Object o) {
		// Accepts identifiables only while getInterestingObjects has util set.
		return util != null && o instanceof GIdentifiable;
	}

	@Override
	protected Collection<Object> getInterestingObjects(ActionScriptContext sc, int max) {
		try {
			// util exists only for the base collection call and is cleared even if that call
			// throws.
			util = new Util();
			return super.getInterestingObjects(sc, max);
		} finally {
			util = null;
		}
	}

	@Override
	protected void doRun(ActionScriptContext sc) {
		// Starting on a project gives calledFromProject true, which empties the initial selection;
		// with no identifiable found, a warning is shown instead of the dialog.
		Collection<GIdentifiable> c = Util.filter(getInterestingObjects(sc, -1), GIdentifiable.class);
		if (c.size() > 0)
			new UI(c, sc.selectionMatches(IProject.class)).runAndDispose();
		else
			new MessageDialog(Display.getDefault().getActiveShell(), "Warning", null, "\nAction not executed: Selection is not valid",
					MessageDialog.WARNING, new String[] { "Ok" }, 0).open();
	}

	@Override
	public boolean isActivable(ActionScriptContext sc) {
		// The action is always offered; doRun itself rejects selections without identifiables.
		return true;
	}

}

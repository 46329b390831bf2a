/*
 * Runs an import dialog for a selected AUTOSAR project. External model files are added one by one
 * or by scanning a folder, loaded into a resource set kept apart from the project, and shown as a
 * tree in which each element carries a difference status computed against the project by an
 * IdentifiableChangeDetector. Mode toggles filter which statuses are shown, and every mode or
 * status change rebuilds the tree roots through syncRoots. The import actions open a confirmation
 * tree in which only incoming elements can be checked; performImport then copies the checked
 * elements into the project through Copier, either overwriting conflicts or keeping a
 * category-tagged backup and recording backup/local pairs. When the dialog closes with Finished,
 * those recorded pairs are shown in an EMF Compare editor.
 */
package com.sellaro.set_of_files.import_;

import com.sellaro.set_of_files.internal.Activator;
import com.sellaro.set_of_files.utils.AbstractScript;
import com.sellaro.set_of_files.utils.EObjectCopier;
import com.sellaro.set_of_files.utils.IdentifiableChangeDetector;
import com.sellaro.set_of_files.utils.IdentifiableChangeDetector.DiffStatus;
import com.sellaro.set_of_files.utils.IdentifiableSigner;
import com.sellaro.set_of_files.utils.Util;
import com.sellaro.set_of_files.utils.nodes.ArNode;
import com.sellaro.set_of_files.utils.nodes.EObjectNode;
import com.sellaro.set_of_files.utils.ui.AbstractUI;
import com.sellaro.set_of_files.utils.ui.AutoGrayedTreeField;
import com.sellaro.set_of_files.utils.ui.ToolbarField;
import com.sellaro.set_of_files.utils.ui.ValidatingDialogWithProgress;
import com.geensys.ecl.pluglet.scripting.context.ActionScriptContext;
import com.geensys.eclipse.dialogs.IFactory;
import com.geensys.eclipse.dialogs.IField;
import com.geensys.eclipse.dialogs.TreeField;
import com.geensys.eclipse.dialogs.validators.ValueValidator;
import com.geensys.swt.actions.Action;
import com.geensys.swt.validators.IMessageProvider;

import gautosar.ggenericstructure.ginfrastructure.GAUTOSAR;
import gautosar.ggenericstructure.ginfrastructure.GIdentifiable;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.WeakHashMap;

import org.artop.aal.common.resource.impl.AutosarResourceSetImpl;
import org.artop.aal.workspace.natures.AutosarNature;
import org.artop.ecl.emf.util.EcoreResourceUtil;
import org.eclipse.compare.CompareUI;
import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IPath;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.NullProgressMonitor;
import org.eclipse.core.runtime.OperationCanceledException;
import org.eclipse.core.runtime.Path;
import org.eclipse.core.runtime.Platform;
import org.eclipse.core.runtime.SubProgressMonitor;
import org.eclipse.core.runtime.content.IContentDescription;
import org.eclipse.emf.common.util.TreeIterator;
import org.eclipse.emf.common.util.URI;
import org.eclipse.emf.compare.diff.metamodel.AttributeChange;
import org.eclipse.emf.compare.diff.metamodel.ComparisonResourceSnapshot;
import org.eclipse.emf.compare.diff.metamodel.DiffElement;
import org.eclipse.emf.compare.diff.metamodel.DiffFactory;
import org.eclipse.emf.compare.diff.metamodel.DiffModel;
import org.eclipse.emf.compare.diff.metamodel.ModelElementChangeLeftTarget;
import org.eclipse.emf.compare.diff.metamodel.ModelElementChangeRightTarget;
import org.eclipse.emf.compare.diff.metamodel.MoveModelElement;
import org.eclipse.emf.compare.diff.metamodel.UpdateModelElement;
import org.eclipse.emf.compare.diff.metamodel.UpdateReference;
import org.eclipse.emf.compare.diff.service.DiffService;
import org.eclipse.emf.compare.match.metamodel.MatchModel;
import org.eclipse.emf.compare.match.service.MatchService;
import org.eclipse.emf.compare.ui.editor.ModelCompareEditorInput;
import org.eclipse.emf.ecore.EObject;
import org.eclipse.emf.ecore.EReference;
import org.eclipse.emf.ecore.EStructuralFeature;
import org.eclipse.emf.ecore.resource.Resource;
import org.eclipse.emf.ecore.util.EcoreUtil;
import org.eclipse.jface.dialogs.Dialog;
import org.eclipse.jface.operation.IRunnableWithProgress;
import org.eclipse.jface.resource.ImageDescriptor;
import org.eclipse.swt.SWT;
import org.eclipse.swt.dnd.Clipboard;
import org.eclipse.swt.dnd.TextTransfer;
import org.eclipse.swt.dnd.Transfer;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.DirectoryDialog;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.FileDialog;
import org.eclipse.swt.widgets.Listener;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.TreeItem;
import org.eclipse.ui.IWorkbench;
import org.eclipse.ui.PlatformUI;

/**
 * Imports AUTOSAR elements from external files into the selected project,
 * showing the differences between the external files and the project contents.
 */
public class ImportScript extends AbstractScript {
	
	/**
	 * The selection is cast straight to IProject, which relies on isActivable having already
	 * required a project. Runtime exceptions, including the OperationCanceledException thrown when
	 * the dialog is cancelled, pass through unchanged; checked ones such as the CoreException from
	 * the UI constructor are wrapped in a RuntimeException.
	 */
	@Override
	protected void doRun(ActionScriptContext sc) {
		try {
			IProject prj = (IProject) sc.getSelection();
			new UI(prj).runAndDispose();
		} catch (RuntimeException ex) {
			throw ex;
		} catch (Exception ex){
			throw new RuntimeException(ex);
		}
	}

	/**
	 * Asks the executable to initialize itself.
	 *
	 * @param sc
	 */
	@Override
	public void initialize(ActionScriptContext sc) {
		// Registers the menu category, label and icon under which the action appears.
		sc.setCategory("AB Tools");
		sc.setLabel("Import...");
		sc.setImageDescriptor(Activator.getImageDescriptor("/icons/import.ico"));
	}
	
	/** 
	 * Remember last folder
	 */
	static String lastFolder;
	

	/**
	 * The action is offered only when exactly one element is selected and that element is an
	 * accessible project with the AUTOSAR nature. A CoreException from hasNature, for example on a
	 * project that cannot be queried, counts as not activable.
	 */
	@Override
	public boolean isActivable(ActionScriptContext sc) {
		IProject prj=null;
		if (sc.getSelection() instanceof IProject) {
			prj= (IProject) sc.getSelection();
		}
		try {
			if (sc.getSelectedElements().length == 1 && prj != null && prj.isAccessible() && prj.hasNature(AutosarNature.ID)) {
				return true;
			} else {
				return false;
			}
		} catch (CoreException e) {
			return false;
		}
	}

	@Override
	public void release(ActionScriptContext sc) {
	}

	@Override
	protected boolean isInteresting(Object o) {
		return false;
	}

	/**
	 * Import dialog comparing external files with the project.
	 */
	class UI extends AbstractUI {
		/**
		 * Category written onto the backup copies that performImport keeps for conflicts. The
		 * overridden nameMatches below refuses identifiables with this category, so a backup is
		 * never taken as the project counterpart of an alien element.
		 */
		protected final String IMPORT_CONFLICTS_CATEGORY = "IMPORT_CONFLICTS"; 

		protected IProgressMonitor NULL_MONITOR = new NullProgressMonitor(); 
		
		/**
		 * Sets up the three collaborators shared by the whole dialog: a resource set for the alien
		 * files, an MD5-based signer, and a change detector that compares alien elements with the
		 * project through that signer.
		 */
		public UI(IProject prj) throws CoreException {
			super(prj);
			// Alien files live in this separate resource set, so loading or unloading them leaves
			// the project's own resources untouched.
			tmpRSet = new AutosarResourceSetImpl();
			try {
				// MD5 must exist in the Java runtime; if it is missing, the
				// NoSuchAlgorithmException is wrapped and the dialog is not built.
				signer = new IdentifiableSigner(
						MessageDigest.getInstance("MD5"),
						true
				) {
					/* caches the stored CRC of each identifiable */
					private Map<GIdentifiable,byte[]> storedCRC = new WeakHashMap<>(); 
					@Override
					public byte[] getStoredCRC(GIdentifiable id) {
						// On the first request for an identifiable, its stored checksum is read
						// through the base signer, removed from the object, and kept in the map,
						// so from then on the map is the only place that value survives. A null
						// result is stored too, which is why containsKey rather than a null test
						// guards the read. Entries disappear when an identifiable is garbage
						// collected, because the map is weak.
						if (!storedCRC.containsKey(id)) {
							byte[] r = super.getStoredCRC(id);
							removeStoredCRC(id);
							storedCRC.put(id, r);
						}
						return storedCRC.get(id);
					}
				};
			} catch (NoSuchAlgorithmException e) {
				throw new RuntimeException(e);
			}
			// The detector matches alien elements against the project by name; the override
			// narrows that match so backup copies in the conflict category never count as a match.
			diffDetector = new IdentifiableChangeDetector(prj, autosarReleaseDescriptor, signer, true) {
				@Override
				protected boolean nameMatches(String name, GIdentifiable id) {
					if (super.nameMatches(name, id)) {
						// do not match preserved conflict copies
						return !IMPORT_CONFLICTS_CATEGORY.equals(id.gGetCategory());
					} else {
						return false;
					}
					
				}
			};
		}
		
		/**
		 * Resource set holding the files to import
		 */
		protected AutosarResourceSetImpl tmpRSet;
		
		/**
		 * Dialog
		 */
		protected DiffDialog dlg;
		
		/**
		 * TreeField
		 */
		protected DiffTree f_tree;
		
		/**
		 * Toolbar
		 */
		protected ToolbarField f_toolbar;
		
		protected IdentifiableSigner signer;

		protected IdentifiableChangeDetector diffDetector;

		protected Copier copier;

		/**
		 * Namespace declarations of the compatible AUTOSAR releases
		 */
		List<String> compatURI;

		/**
		 * Lower-case file extensions accepted by isPossiblyAutosarFast. The extension is
		 * lower-cased before the lookup, so a file ending in ".ARXML" qualifies as well.
		 */
		final Set<String> AUTOSAR_EXT = new HashSet<>(Arrays.asList(new String[] {"arxml", "xml", "autosar", "epc", "epd", "bmd"}));

		/**
		 * Every alien resource is unloaded and the resource set reference is set to null, so
		 * nothing may use tmpRSet after dispose. f_tree.dispose releases the overlay images cached
		 * by the tree.
		 */
		@Override
		public void dispose() {
			super.dispose();
			if (tmpRSet != null) {
				for (Resource r : tmpRSet.getResources()) {
					r.unload();
				}
				tmpRSet = null;
			}
			f_tree.dispose();
		}

		/**
		 * Loads the added files and rebuilds the roots of the tree.
		 * Runs as a long operation when no monitor is given.
		 */
		protected void syncRoots(IProgressMonitor monitor) {
			// Filled inside the long operation and read after it, so the roots built from freshly
			// loaded files can be told apart from roots that were already shown.
			final List<Resource> notLoadedRes = new ArrayList<Resource>();
			// Only resources not yet loaded are parsed. The task has 10 units per file plus 10 for
			// resolving; for three new files that is 40 units in total. If nothing is new, neither
			// parsing nor reference resolution happens.
			LongOperation longOperation = new LongOperation() {
				@Override
				public void run(IProgressMonitor monitor) throws InvocationTargetException, InterruptedException {
					for (Resource r : tmpRSet.getResources()) {
						if (!r.isLoaded()) {
							notLoadedRes.add(r);
						}
					}
					if (notLoadedRes.size() > 0) {
						try {
							// Each parsed file reports its 10 units even when loading fails, so
							// the bar still advances past a broken file.
							monitor.beginTask("Parsing", notLoadedRes.size() * 10 + 10);
							for (Resource r : notLoadedRes) {
								monitor.subTask(r.getURI().toFileString());
								// A file that fails to parse is logged, and the others still load.
								try {
									r.load(EcoreResourceUtil.getDefaultLoadOptions());
								} catch (IOException e) {
									Activator.logAsError(e);
								}
								monitor.worked(10);
								// Cancelling stops loading the remaining files, but the references
								// among the files already loaded are still resolved below.
								if (monitor.isCanceled()) {
									break;
								}
							}
							monitor.subTask("Resolving references");
							monitor.worked(10);
							// Resolves cross-file proxies within the alien resource set, so
							// references between the added files point to real objects before
							// statuses are computed.
							EcoreUtil.resolveAll(tmpRSet);
						} finally {
							monitor.done();
						}
					}
				}
			};
			// A null monitor means the caller is not already inside an operation (remove files,
			// mode or status change), so the work runs through the dialog's progress. Otherwise
			// the caller's monitor is used directly and no second operation is started.
			if (monitor == null) {
				longOperation.perform();
			} else {
				try {
					longOperation.run(monitor);
				} catch (InvocationTargetException e1) {
					Activator.logAsError(e1);
				} catch (InterruptedException e1) {
					Activator.logAsError(e1);
				}
			}
			
			// Each resource contributes at most one root: its first GAUTOSAR content that is
			// visible under the current mode or contains a visible object.
			final List<Node> roots = new ArrayList<Node>();
			final List<Node> newRoots = new ArrayList<Node>();
			for (Resource r : tmpRSet.getResources()) {
				for (EObject autosar : r.getContents()) {
					if (autosar instanceof GAUTOSAR) {
						// compute the stored checksums before comparing
						for (TreeIterator<EObject> iterator = autosar.eAllContents(); iterator.hasNext();) {
							EObject o = iterator.next();
							if (o instanceof GIdentifiable) {
								// Asking for the stored checksum of every identifiable fills the
								// signer cache, which also strips the checksum from each object;
								// this happens before isVisibleInTree asks the detector for
								// statuses.
								signer.getStoredCRC((GIdentifiable) o);
							}
						}
						// A root that is not visible itself is still kept when any object inside
						// it is visible. A file whose elements are all hidden, for example all
						// SAME, gets no root, although numRoots still counts its resource.
						boolean visible = isVisibleInTree(autosar);
						if (!visible) {
							for (TreeIterator<EObject> iterator = autosar.eAllContents(); iterator.hasNext();) {
								if (isVisibleInTree(iterator.next())) {
									visible = true;
									break;
								}
							}
						}
						if (visible) {
							Node root = new Node(autosar);
							roots.add(root);
							// Roots of files loaded during this call are selected afterwards, so
							// freshly added files appear selected.
							if (notLoadedRes.contains(autosar.eResource())) {
								newRoots.add(root);
							}
							// Stops after the first accepted GAUTOSAR of this resource; any
							// further contents of the same resource are not turned into roots.
							break;
						}
					}
				}
			}
			// The tree is updated on the display thread, since this method may run inside a
			// progress operation's worker and SWT widgets may only be touched from the display
			// thread.
			Display.getDefault().syncExec(new Runnable() {
				@Override
				public void run() {
					f_tree.setValue(roots);
					if (newRoots.size() > 0) {
						f_tree.setSelections(newRoots);
					}
				}
			});
		}

		/**
		 * Quick check of extension and file start for an AUTOSAR root of a compatible release.
		 */
		protected boolean isPossiblyAutosarFast(File file, String ext) {
			// Cheap filter run before any parsing: the extension must be listed in AUTOSAR_EXT and
			// the start of the file must mention an AUTOSAR root. Any exception is logged and
			// rejects the file; an empty file, for instance, makes read return -1, which the
			// String constructor refuses.
			if (AUTOSAR_EXT.contains(ext.toLowerCase())) {
				try {
					// Only one read of at most 16384 bytes is inspected, so a root element placed
					// further into the file is not seen.
					BufferedInputStream is = new BufferedInputStream(new FileInputStream(file));
					String str;
					try {
						byte[] buf = new byte[16384];
						int len = is.read(buf);
						str = new String(buf, 0, len).toLowerCase();
					} finally {
						is.close();
					}
					// The text was lower-cased, so "<AUTOSAR" and "<autosar" both pass this test.
					if (!str.contains("<autosar")) {
						return false;
					}
					// The list of compatible namespace declarations is built once, on the first
					// file checked, and reused for every later file.
					if (compatURI == null) {
						List<java.net.URI> uris = autosarReleaseDescriptor.getCompatibleNamespaceURIs();
						compatURI = new ArrayList<String>(uris.size());
						for (java.net.URI uri : uris) {
							compatURI.add("xmlns=\"" + uri.toString() + "\"");
						}
					}
					// A declared default namespace that matches a compatible release accepts the
					// file at once. Failing that, a file without any autosar.org default namespace
					// is still accepted, while a file declaring a different autosar.org namespace
					// is rejected.
					for (String uri : compatURI) {
						if (str.contains(uri)) {
							return true;
						}
					}
					// no compatible namespace; reject other AUTOSAR namespaces
					return !str.contains("xmlns=\"http://autosar.org/");
				} catch (Exception ex) {
					// Reading or decoding errors are logged and treated as not AUTOSAR, so one
					// unreadable file does not abort a folder scan.
					Activator.logAsError(ex);
					return false;
				}
			}
			return false;
		}

		/**
		 * Asks the platform content type manager to describe the file from its contents and name.
		 * It returns null when no description is found or when any exception is logged; the stream
		 * is closed either way.
		 */
		protected String getContentTypeId(File f) {
			try (BufferedInputStream is = new BufferedInputStream(new FileInputStream(f))) {
				IContentDescription desc = Platform.getContentTypeManager().getDescriptionFor(is, f.getName(), IContentDescription.ALL);
				return desc == null ? null : desc.getContentType().getId();
			} catch (Exception e) {
				Activator.logAsError(e);
				return null;
			}
		}

		/**
		 * Built from the workspace file's location on disk, so it has the same form as the URIs
		 * that getURI(File) produces.
		 */
		protected URI getURI(IFile file) {
			return URI.createFileURI(file.getLocation().toString());
		}

		/**
		 * The absolute path is used so the same file always gives the same URI, which is what the
		 * duplicate check in addFile compares.
		 */
		protected URI getURI(File file) {
			return URI.createFileURI(file.getAbsolutePath());
		}

		/**
		 * Runs the GUI.
		 */
		@Override
		public void run() {
			// Builds the tree, its context actions and the toolbar, opens the dialog, and
			// afterwards opens the compare editor for any conflicts preserved during imports.
			f_tree = new DiffTree(null);
			f_tree.setHeaderVisible(true);
			f_tree.setMultiple(true);
			f_tree.setNumLines(20);
			// Any property change refreshes the toolbar so its enabled and pressed states follow
			// the tree. Only "mode" and "diffStatus" rebuild the roots, because those change which
			// nodes are visible.
			f_tree.addPropertyChangeListener(new PropertyChangeListener() {
				@Override
				public void propertyChange(PropertyChangeEvent evt) {
					f_toolbar.refresh(false);
					
					String s = evt.getPropertyName();
					if ("mode".equals(s) || "diffStatus".equals(s)) {
						syncRoots(null);
					}
				}
			});
			
			f_tree.addAction(new RemoveFilesAction("Remove File(s)", null, 1));
			f_tree.addAction(new Action.Stub(129));
			f_tree.addAction(f_tree.newSelectAllAction("Select All", null, 1));
			f_tree.addAction(f_tree.newSelectNoneAction("Select None", null, 1));
			f_tree.addAction(f_tree.newSelectChildrenAction("Select Children", null, 1));
			f_tree.addAction(new Action.Stub(129));
			f_tree.addAction(new SelectIncomingAction("Sel. Incoming", null, 1));
			f_tree.addAction(new SelectOutgoingAction("Sel. Outgoing", null, 1));
			f_tree.addAction(new SelectConflictingAction("Sel. Conflicting", null, 1));
			f_tree.addAction(new SelectNonConflictingAction("Sel. Non-Conflicting", null, 1));
			f_tree.addAction(new Action.Stub(129));
			// Unlike plain copy, which uses the selection, this variant walks every root
			// depth-first in sorted child order. The list is cleared on each call, so repeated
			// runs do not accumulate.
			f_tree.addAction(new CopyToClipboard("Copy All to Clipboard", null, 1) { 
				List<Node> elements = new ArrayList<>();
				@Override
				protected List<Node> getElements() {
					elements.clear();
					for (Node nd : f_tree.getValue()) {
						recurse(nd);
					}
					return elements;
				}
				private void recurse(Node nd) {
					elements.add(nd);
					for (EObjectNode<EObject> child : nd.getChildren(true)) {
						recurse((Node) child);
					}
				}
			});
			f_tree.addAction(new CopyToClipboard("Copy Selection to Clipboard", null, 1));
			// Shared by both preserving import actions. performImport appends backup/local pairs
			// to it, and they are compared after the dialog closes, so pairs gathered by several
			// imports during one session accumulate here.
			final List<EObject> conflictedObjects = new ArrayList<EObject>();
			f_tree.addAction(new Action.Stub(129));
			f_tree.addAction(new ImportAction("Import", null, 9, conflictedObjects));
			f_tree.addAction(new ImportForceAction("Import (as is)", null, 1));
			f_tree.addAction(new Action.Stub(131));
			f_tree.addAction(new EMFCompareAction("Advanced Compare", null, 1));

			f_toolbar = new ToolbarField() {
				@Override
				protected boolean overwriteButtonArea() {
					return false;
				}
				
				@Override
				protected boolean overwriteLabelArea() {
					return true;
				}
			};
			f_toolbar.addAction(new AddFilesAction("Add File(s)", getImage("/icons/toolbar/addFile.ico"), 4));
			f_toolbar.addAction(new AddFolderAction("Add Folder", getImage("/icons/toolbar/addFolder.ico"), 4));
			f_toolbar.addAction(new Action.Stub(128));
			f_toolbar.addAction(f_tree.newCollapseallAction("Collapse All", getImage("/icons/toolbar/collapseAll.ico"), 4));
			f_toolbar.addAction(f_tree.newExpandallAction("Expand All", getImage("/icons/toolbar/expandAll.ico"), 4));
			f_toolbar.addAction(new NextChangeAction("Next Change", getImage("/icons/toolbar/nextChange.ico"), 4));
			f_toolbar.addAction(new PrevChangeAction("Previous Change", getImage("/icons/toolbar/prevChange.ico"), 4));
			f_toolbar.addAction(new Action.Stub(128));
			// Each mode sets the three show flags (incoming, outgoing, conflicts): Incoming (true,
			// false, true), Outgoing (false, true, true), Incoming/Outgoing (true, true, true) and
			// Conflicts (false, false, true). Conflicts stay visible in all four modes.
			f_toolbar.addAction(new ModeChangeAction("Incoming Mode", getImage("/icons/toolbar/inMode.ico"), 36, true, false, true));
			f_toolbar.addAction(new ModeChangeAction("Outgoing Mode", getImage("/icons/toolbar/outMode.ico"), 36, false, true, true));
			f_toolbar.addAction(new ModeChangeAction("Incoming/Outgoing Mode", getImage("/icons/toolbar/inoutMode.ico"), 36, true, true, true));
			f_toolbar.addAction(new ModeChangeAction("Conflicts Mode", getImage("/icons/toolbar/conflictMode.ico"), 36, false, false, true));
			f_toolbar.addAction(new Action.Stub(128));
			f_toolbar.addAction(new EMFCompareAction("Advanced Compare", getImage("/icons/toolbar/EMFCompare.ico"), 4));
			f_toolbar.addAction(new Action.Stub(128));
			f_toolbar.addAction(new ImportAction("Copy (preserving local changes)", getImage("/icons/toolbar/copyNonconflict.ico"), 4, conflictedObjects));
			f_toolbar.addAction(new ImportForceAction("Copy (ignoring local changes)", getImage("/icons/toolbar/copyForce.ico"), 4));
						
			// The dialog's message counts the resources in the alien resource set as files and the
			// tree selections as selected elements. The shell can be resized and maximized.
			dlg = new DiffDialog(
					null,
					"Import...",
					"Select elements and press one of the Import buttons",
					null,
					f_toolbar,
					f_tree
				) {
				@Override
				protected int getShellStyle() {
					return super.getShellStyle() | SWT.SHELL_TRIM | SWT.MAX | SWT.RESIZE;
				}
				
				@Override
				protected int numSelected() {
					return f_tree.getSelections().size();
				}
				@Override
				protected int numRoots() {
					return tmpRSet.getResources().size();
				}
			};
			dlg.setButtonLabels(new String[] {
				"Finished",
				"Cancel"
			});
			// Cancel ends the script with OperationCanceledException, so the compare editor opens
			// only after Finished.
			if (dlg.open() == Dialog.CANCEL) {
				throw new OperationCanceledException();
			}
			
			// Opens nothing when no conflict was preserved, because createEMFCompareInput returns
			// null for fewer than two objects.
			openEmfCompareEditor(conflictedObjects);
		}
		
		/**
		 * Create EMF compare editor input.
		 */
		@SuppressWarnings("restriction")
		protected ModelCompareEditorInput createEMFCompareInput(List<EObject> objectPairs) {
			// objectPairs is a flat list of left, right, left, right objects. With fewer than two
			// entries there is nothing to compare, and the method returns null.
			if (objectPairs.size() < 2) {
				return null;
			}
			try {
				List<Resource> resourcePairs = new ArrayList<Resource>();
				// A pair's resources are added only when neither is already listed. With pairs (L1
				// in A, R1 in X) and (L2 in A, R2 in Y), only A against X is matched, because A is
				// already present.
				for (int i = 0; i < objectPairs.size(); i+=2) {
					EObject left = objectPairs.get(i);
					EObject right = objectPairs.get(i + 1); 
					Resource leftResource = left.eResource();
					Resource rightResource = right.eResource();
					if (!resourcePairs.contains(leftResource) && !resourcePairs.contains(rightResource)) {
						resourcePairs.add(leftResource);
						resourcePairs.add(rightResource);
					}
				}
				// The first resource pair gives the base match model; every further pair is
				// matched separately and its roots and elements are appended, so a single diff
				// covers all pairs.
				MatchModel matchModel = MatchService.doResourceMatch(resourcePairs.get(0), resourcePairs.get(1),
						null);
				for (int i = 2; i < resourcePairs.size(); i+=2) {
					MatchModel otherMatch = MatchService.doResourceMatch(resourcePairs.get(i), resourcePairs.get(i + 1), null);
					matchModel.getRightRoots().addAll(otherMatch.getRightRoots());
					matchModel.getLeftRoots().addAll(otherMatch.getLeftRoots());
					matchModel.getAncestorRoots().addAll(otherMatch.getAncestorRoots());
					matchModel.getMatchedElements().addAll(otherMatch.getMatchedElements());
					matchModel.getUnmatchedElements().addAll(otherMatch.getUnmatchedElements());
				}

				// Computes the raw differences, then prunes those that do not concern the given
				// objects.
				DiffModel diffModel = DiffService.doDiff(matchModel);
				// The paired objects themselves form the interesting set: differences are kept
				// only for these objects and their contents.
				cleanupDiffModel(diffModel, new HashSet<>(objectPairs));
				
				final ComparisonResourceSnapshot snapshot = DiffFactory.eINSTANCE.createComparisonResourceSnapshot();
				snapshot.setDate(Calendar.getInstance().getTime());
				snapshot.setDiff(diffModel);
				snapshot.setMatch(matchModel);
				// Plain save does nothing; changes are written only through saveChanges.
				ModelCompareEditorInput input =
					new ModelCompareEditorInput(snapshot) {
						public void save(IProgressMonitor pm) {
						}
						
						// saves the changes made in the compare editor to the imported resource
						public void saveChanges(IProgressMonitor monitor) {
							// Only the right-hand resource is saved, with the default save options
							// and UTF-8 encoding. For the pairs built by EMFCompareAction that is
							// the alien file; for the pairs preserved by performImport it is the
							// resource of the local project object. Write errors are logged.
							Resource alienResource = preparedInput.getRightResource();
							if (alienResource != null) {
								HashMap<Object,Object> options = new HashMap<Object, Object>(EcoreResourceUtil.getDefaultSaveOptions());
								options.put("ENCODING", "UTF-8");
								try {
									alienResource.save(options);
								} catch (IOException ex) {
									Activator.logAsError(ex);
								}
							}
						}
					};
				return input;
			} catch (InterruptedException e) {
				Activator.logAsError(e);
				return null;
			}
		}
		
		
		/**
		 * Removes differences that are not relevant for the import.
		 */
		protected void cleanupDiffModel(DiffModel diffModel, Set<EObject> interestingObjects) {
			// Iterates over a copy, because cleanupDiffElement deletes elements from the model's
			// difference list and changing a list while iterating it throws a
			// ConcurrentModificationException.
			for (DiffElement de: new ArrayList<DiffElement>(diffModel.getDifferences())) {
				cleanupDiffElement(de, interestingObjects);
			} 
		}
		
		/**
		 * remove unwanted changes within sub-tree
		 * @param interestingObjects 
		 */
		protected void cleanupDiffElement(DiffElement de, Set<EObject> interestingObjects) {
			// Children are cleaned first, again over a copy, so every sub-difference is examined
			// before its parent is looked at.
			for (DiffElement sub : new ArrayList<DiffElement>(de.getSubDiffElements())) {
				cleanupDiffElement(sub, interestingObjects);
			}

			// A move whose old and new containers have the same qualified name does not count as a
			// change and is deleted.
			if (de instanceof MoveModelElement) {
				final MoveModelElement moveDiff = (MoveModelElement) de;
				if (equivalentForDiff(moveDiff.getLeftElement().eContainer(), moveDiff.getRightElement().eContainer())) {
					// moved within equivalent containers
					EcoreUtil.delete(moveDiff);
				}
			} else if (de instanceof UpdateReference) {
				// A reference update is dropped when the elements on both sides sit in containers
				// with equal qualified names.
				final UpdateReference chg = (UpdateReference) de;
				if (equivalentForDiff(chg.getLeftElement().eContainer(), chg.getRightElement().eContainer())) {
					EcoreUtil.delete(chg);
				}
			} else if (de instanceof ModelElementChangeRightTarget) {
				// Additions and removals are dropped when the added or removed element is unwanted
				// by unwantedDiffFeature, for example empty admin data or something outside the
				// compared objects.
				final ModelElementChangeRightTarget chg = (ModelElementChangeRightTarget) de;
				if (chg.getRightElement() != null && unwantedDiffFeature(chg.getRightElement(), interestingObjects)) {
					EcoreUtil.delete(chg);
				}
			} else if (de instanceof ModelElementChangeLeftTarget) {
				final ModelElementChangeLeftTarget chg = (ModelElementChangeLeftTarget) de;
				if (chg.getLeftElement() != null && unwantedDiffFeature(chg.getLeftElement(), interestingObjects)) {
					EcoreUtil.delete(chg);
				}
			} else if (de instanceof UpdateModelElement) {
				// Element and attribute updates are dropped if either side is unwanted, with the
				// left side checked first. Difference kinds not listed here are kept.
				final UpdateModelElement chg = (UpdateModelElement) de;
				if (chg.getLeftElement() != null && unwantedDiffFeature(chg.getLeftElement(), interestingObjects)) {
					EcoreUtil.delete(chg);
				} else if (chg.getRightElement() != null && unwantedDiffFeature(chg.getRightElement(), interestingObjects)) {
					EcoreUtil.delete(chg);
				}
			} else if (de instanceof AttributeChange) {
				final AttributeChange chg = (AttributeChange) de;
				if (chg.getLeftElement() != null && unwantedDiffFeature(chg.getLeftElement(), interestingObjects)) {
					EcoreUtil.delete(chg);
				} else if (chg.getRightElement() != null && unwantedDiffFeature(chg.getRightElement(), interestingObjects)) {
					EcoreUtil.delete(chg);
				}
			} else {
				System.out.println("ImportScript.UI.cleanupDiffElement()");
			}
			
		}

		/**
		 * @return <code>true</code> for empty admin data, Artop and extension features
		 *         and objects outside of the interesting ones
		 */
		protected boolean unwantedDiffFeature(EObject v, Set<EObject> interestingObjects) {
			// Rules are checked in order: empty admin data, an Artop-specific feature, either
			// extension feature name, and finally scope. The first rule that applies makes the
			// object unwanted.
			if (signer.isAdminData(v) && signer.isEmptyEObject(v)) {
				return true;
			}
			
			// The feature that holds the object inside its container is what the Artop and
			// extension rules test.
			EStructuralFeature f = v.eContainingFeature();
			if (Util.isArtopFeature(f)) {
				return true;
			}
			
			if ("containedExtensions".equals(f.getName())) {
				return true;
			}

			if ("allExtensions".equals(f.getName())) {
				return true;
			}
			
			// Walks from the object up through its containers; reaching any interesting object
			// keeps the difference. For instance, an attribute inside a paired package is kept,
			// while one in an unrelated sibling package is dropped.
			for (EObject o = v; o!= null; o = o.eContainer()) {
				if (interestingObjects.contains(o)) {
					return false;
				}
			}

			return true;
		}

		/**
		 * Two nulls are equivalent, a single null is not, and two identifiables are equivalent
		 * when their qualified names are equal. Any pair in which one object is not a
		 * GIdentifiable counts as different, so such moves and updates are kept.
		 */
		protected boolean equivalentForDiff(EObject o1, EObject o2) {
			if (o1 == null) {
				if (o2 == null) {
					return true;
				} else {
					return false;
				}
			} else {
				if (o2 == null) {
					return false;
				} else {
					if (o1 instanceof GIdentifiable && o2 instanceof GIdentifiable) {
						return Util.eq(Util.getQualifiedName((GIdentifiable)o1), Util.getQualifiedName((GIdentifiable)o2));
					} else {
						return false;
					}
				}
			}
		}

		/**
		 * Opens EMF compare editor with pairs of matching local/alien objects.
		 */
		protected void openEmfCompareEditor(List<EObject> objectPairs) {
			// Builds the compare input from the preserved pairs; nothing opens when it is null.
			final ModelCompareEditorInput input = createEMFCompareInput(objectPairs);
			if (input != null) {
				// Opening is queued on the display thread with asyncExec, so it happens after the
				// current event handling has finished.
				Display.getDefault().asyncExec(new Runnable() {
					@Override
					public void run() {
						CompareUI.openCompareEditor(input);
					}
				});
			}
		}
		
		
		
		/**
		 * Only identifiables and GAUTOSAR roots can show. The result depends on the detector
		 * status and on the tree's three show flags, so f_tree must exist before this is called.
		 */
		protected boolean isVisibleInTree(EObject o) {
			if (!(o instanceof GIdentifiable) && !(o instanceof GAUTOSAR)) {
				return false;
			}
			
			DiffStatus ss = diffDetector.getStatus(o);
			// UNKNOWN and any status not listed are always shown, SAME never. In Outgoing mode
			// (false, true, true), for example, ALIEN_ADD is hidden while LOCAL_REM and CONFLICT
			// are shown.
			switch (ss) {
			case UNKNOWN:
				return true;
			case SAME:
				return false;
			case CONFLICT:
			case BOTH_ADD:
				return f_tree.getShowConflictingChanges();
			case ALIEN_CHG:
			case ALIEN_ADD:
				return f_tree.getShowIncomingChanges();
			case LOCAL_CHG:
			case LOCAL_REM:
				return f_tree.getShowOutgoingChanges();
			default:
				return true;
			}
		}
		
		/**
		 * Dialog whose default message reports how many files are open and how many elements are
		 * checked and selected. The base counts are zero, and subclasses override whichever they
		 * can supply.
		 */
		protected class DiffDialog extends ValidatingDialogWithProgress {
			public DiffDialog(Shell parentShell, String shellTitle, String dialogTitle, String message, IField ... fields) {
				super(parentShell, shellTitle, dialogTitle, message, fields);
			}
			
			protected int numSelected() {
				return 0;
			}

			protected int numChecked() {
				return 0;
			}

			protected int numRoots() {
				return 0;
			}
			
			/**
			 * Produce a message showing how many files, elements selected, checked
			 */
			@Override
			protected IMessageProvider getDefaultMessage() {
				// Produces text such as "2 files, 5 elements to import, 1 element selected". The
				// file count appears even when it is zero, while zero checked or selected counts
				// are left out.
				StringBuilder sb = new StringBuilder();
				appendNum(sb, numRoots(), " file", " files", true);
				appendNum(sb, numChecked(), " element to import", " elements to import", false);
				appendNum(sb, numSelected(), " element selected", " elements selected", false);
				appendDefaultMessage(sb);
				
				return newMessageProvider(sb.toString());
			} 

			/**
			 * Append goes after numbers
			 */
			protected void appendDefaultMessage(StringBuilder sb) {
			}

			/**
			 * Zero or negative values are skipped unless includeZero is set. A separator is added
			 * only after earlier text, and values of 1 or less take the singular, so no files
			 * yields "0 file".
			 */
			protected void appendNum(StringBuilder sb, int num, String singular, String plural, boolean includeZero) {
				if (num <= 0 && ! includeZero) {
					return;
				}
				if (sb.length() > 0) {
					sb.append(", ");
				}
				sb.append(num);
				sb.append(num <= 1 ? singular : plural);
			}
		}
		
		/**
		 * Tree of the imported elements with their difference status
		 *
		 */
		protected class DiffTree extends AutoGrayedTreeField<Node> {
			/**
			 * All three flags start true, which matches the Incoming/Outgoing mode. The overlay
			 * image map caches one image per status, and dispose releases them.
			 */
			protected boolean showInChange = true;
			protected boolean showOutChange = true;
			protected boolean showConflicts = true;
			/**
			 * Overlay images per status
			 */
			protected Map<DiffStatus,Image> ovlImg = new HashMap<>(DiffStatus.values().length);
		
			/**
			 * Creates and initializes the tree.
			 */
			public DiffTree(String label) {
				super("");
				this.label = label;
				
				// Column 0 shows the name, column 1 the type and column 2 the status; getText(int,
				// Node) fills them.
				addColumn("Object", 250);
				addColumn("Type", 150);
				addColumn("Status", 150);
			}
			
			protected int getDefaultStyle() {
				return SWT.BORDER;
			}

			public Action newSelectChildrenAction(String label, Image image, int style) {
				return new SelectChildrenAction(label, image, style);
			}
			
			public Action newSelectNoneAction(String label, Image image, int style) {
				return new SelectNoneAction(label, image, style);
			}
			
			public Action newSelectAllAction(String label, Image image, int style) {
				return new SelectAllAction(label, image, style);
			}
			
			public void addSelectActions() {
				addAction(newSelectAllAction("Select All", null, 5));
				addAction(newSelectNoneAction("Select None", null, 5));
				addAction(newSelectChildrenAction("Select Children", null, 1));
			}

			public void addCollapseExpandActions() {
				addAction(newExpandallAction("Expand All", null,  4));
				addAction(newCollapseallAction("Collapse All", null,  4));
				addAction(new ExpandChildrenAction("Expand Children", null, 1));
				addAction(new CollapseChildrenAction("Collapse Children", null, 1));
			}

			/**
			 * Each toggle flips one flag through its setter, which fires a "mode" change and makes
			 * the UI listener rebuild the roots.
			 */
			public void addShowInOutActions() {
				addAction(new Action.Stub("Show Incoming", null, 36) {
					@Override
					public boolean getBooleanState() {
						return DiffTree.this.getShowIncomingChanges();
					}
					@Override
					public void run() {
						DiffTree.this.setShowIncomingChanges(! DiffTree.this.getShowIncomingChanges());
					}
				});
				addAction(new Action.Stub("Show Outgoing", null, 36) {
					@Override
					public boolean getBooleanState() {
						return DiffTree.this.getShowOutgoingChanges();
					}
					@Override
					public void run() {
						DiffTree.this.setShowOutgoingChanges(! DiffTree.this.getShowOutgoingChanges());
					}
				});
				addAction(new Action.Stub("Show Conflicts", null, 36) {
					@Override
					public boolean getBooleanState() {
						return DiffTree.this.getShowConflictingChanges();
					}
					@Override
					public void run() {
						DiffTree.this.setShowConflictingChanges(! DiffTree.this.getShowConflictingChanges());
					}
				});
			}
			
			/**
			 * Ordered children are used for display; the unordered list below is used where only
			 * presence or count matters.
			 */
			@Override
			public List<Node> getChildren(Node element) {
				return element.getChildren(true);
			}
			/**
			 * Both lists come from the node's own caches, so after the first call repeated tree
			 * queries do not rescan the model.
			 */
			@Override
			protected Collection<Node> getChildrenFast(Node element) {
				return element.getChildren(false);
			}
			@Override
			public Node getParent(Node element) {
				return (Node) element.getParent();
			}
			@Override
			public Image getImage(Node element) {
				return element.getImage();
			}
			
			@Override
			public String getText(Node element) {
				return "   " + super.getText(element);
			}

			/**
			 * Reference nodes show only their name. Type is "File" for a GAUTOSAR and the EClass
			 * name otherwise.
			 */
			@Override
			public String getText(int colIndex, Node element) {
				switch (colIndex){
				case 0:
					return element.getName();
				case 1:
					if (! element.isReferenceNode()) {
						EObject obj = element.eObject();
						if (obj instanceof GAUTOSAR) {
							return "File";
						} else {
							return obj.eClass().getName();
						}
					} else {
						return "";
					}
				case 2:
					if (! element.isReferenceNode()) {
						// The status column joins the status's ASCII marker and its label,
						// separated by a space.
						DiffStatus st = diffDetector.getStatus(element.eObject());
						return st.getAsciiArt() + " " + st.getLabel();
					} else {
						return "";
					}
				default:
					return "";
				}
			}
			
			@Override
			public void setValue(List<Node> list) {
				// Roots are sorted by name; two roots with the same name (files of two folders) are
				// both kept.
				List<Node> sorted = new ArrayList<Node>(list);
				Collections.sort(sorted);
				super.setValue(sorted);
			}

			/**
			 * @return whether incoming changes are shown
			 */
			public boolean getShowIncomingChanges() {
				return showInChange;
			}
			
			/**
			 * @return whether outgoing changes are shown
			 */
			public boolean getShowOutgoingChanges() {
				return showOutChange;
			}
			
			/**
			 * @return whether conflicting changes are shown
			 */
			public boolean getShowConflictingChanges() {
				return showConflicts;
			}
			
			/**
			 * Changes Mode flags and fires a single "mode" change
			 */
			public void setMode(boolean in, boolean out, boolean conf) {
				boolean changed = false;
				if (showInChange != in) {
					showInChange = in;
					changed = true;
				}
				if (showOutChange != out) {
					showOutChange = out;
					changed = true;
				}
				if (showConflicts != conf) {
					showConflicts = conf;
					changed = true;
				}
				if (changed) {
					// The listener in run reacts to the property name only, so the fixed
					// true/false pair is enough to trigger a rebuild.
					propertyChanged("mode", true, false);
				}
			}

			/**
			 * Sets whether incoming changes are shown; fires "mode" property change
			 */
			public void setShowIncomingChanges(boolean b) {
				// Fires only on an actual change, passing the real old and new value.
				boolean old = showInChange;
				if (old != b) {
					showInChange = b;
					propertyChanged("mode", old, b);
				}
			}
			
			/**
			 * Sets whether outgoing changes are shown; fires "mode" property change
			 */
			public void setShowOutgoingChanges(boolean b) {
				boolean old = showOutChange;
				if (old != b) {
					showOutChange = b;
					propertyChanged("mode", old, b);
				}
			}
			
			/**
			 * Sets whether conflicting changes are shown; fires "mode" property change
			 */
			public void setShowConflictingChanges(boolean b) {
				boolean old = showConflicts;
				if (old != b) {
					showConflicts = b;
					propertyChanged("mode", old, b);
				}
			}
			
			/**
			 * This method clears caches and forces cache miss, recalculating
			 * {@link DiffStatus} of each object.
			 */
			public void diffStatusChanged() {
				// The detector cache is cleared before the event, so the syncRoots triggered by
				// "diffStatus" computes fresh statuses after an import or a compare.
				diffDetector.clearCache();
				propertyChanged("diffStatus", true, false);
			}
			
			@Override
			public void createWidgets(Composite composite, IFactory factory) {
				super.createWidgets(composite, factory);
				
				// Draws the status overlay after each cell is painted. The node is read from the
				// item's "ELEMENT" data, and items without it are skipped.
				treeWidget.addListener(SWT.PaintItem, new Listener() {
					public void handleEvent(Event event) {
						TreeItem item = (TreeItem) event.item;
						// Items may lack a node in this data slot; the null check skips them
						// instead of failing.
						Node nd = (Node) item.getData("ELEMENT");
						if (nd != null) {
							paintOverlay(event, nd, event.index);
						}
					}
				});
			}
			
			/**
			 * Draw a status decoration above Label provider
			 * @param event
			 * @param nd
			 */
			protected void paintOverlay(Event event, Node nd, int colNo) {
				// Overlays appear only in the first column, on element nodes, for a status other
				// than SAME, and only when an icon for that status exists.
				if (colNo != 0 || nd.isReferenceNode()) {
					return;
				}
				

				// The status comes from the detector's cache, so painting does not recompute the
				// comparison once the cache is warm.
				DiffStatus status = diffDetector.getStatus(nd.eObject());
				if (status == null || status == DiffStatus.SAME) {
					return;
				}
				
				Image img = getOverlayImage(status);
				if (img == null) {
					return;
				}
				
				int x = event.x + 12;
				// The image is placed 12 pixels right of the cell start and centred vertically:
				// with an item height of 18 and an image height of 8, it is drawn 5 pixels below
				// the item's top.
				int y = event.y + (treeWidget.getItemHeight() - img.getBounds().height) / 2;
				event.gc.drawImage(img, x, y);
			}
			
			/**
			 * Loads the icon for a status on first use from a path built from the status name.
			 * Images created here belong to the tree until dispose. When no descriptor is found
			 * nothing is cached, so the lookup is repeated on the next paint.
			 */
			protected Image getOverlayImage(DiffStatus status) {
				Image img = ovlImg.get(status);
				if (img == null) {
					// The icon path is built from the status's name, so each status needs its own
					// icon file in that folder.
					ImageDescriptor imageDescriptor = Activator.getImageDescriptor("/icons/diff/" + status.toString() + ".ico");
					if (imageDescriptor != null) {
						img = imageDescriptor.createImage();
						ovlImg.put(status, img);
					}
				}
				return img;
			}

			/**
			 * Release all images; instance of this tree is being disposed
			 */
			public void dispose() {
				// Releases the SWT images created by getOverlayImage; without this they would stay
				// allocated after the dialog closes.
				for (Image img : ovlImg.values()) {
					img.dispose();
				}
			}
			
			/**
			 * Visits roots in order and stops at the first root whose visit reports false.
			 */
			public void visit(EObjectNode.Visitor visitor) {
				for (Node nd : this.getValue()) {
					if (nd.visit(visitor)){
						continue;
					} else {
						return;
					}
				}
			}

			/**
			 * Adds every node below the current selections, plus the selections themselves, to the
			 * selection. The set merges subtrees that overlap.
			 */
			protected final class SelectChildrenAction extends Action.Stub {
				protected SelectChildrenAction(String label, Image image, int style) {
					super(label, image, style);
				}

				@Override
				public void run() {
					final Set<Node> set = new HashSet<Node>();
					new TreeVisitOperation(DiffTree.this, DiffTree.this.getSelections()) {
						@Override
						public EObjectNode.Visitor.Status accept(Node nd) {
							set.add(nd);
							return super.accept(nd);
						}
					}.perform();
					DiffTree.this.setSelections(new ArrayList<Node>(set));

				}
				@Override
				public int getVisibility() {
					// Offered (1) only when the primary selection has at least one child,
					// otherwise 3.
					return DiffTree.this.getSelection() != null && DiffTree.this.getSelection().getChildren(false).size() > 0 ? 1 : 3;
				}
			}
			protected class SelectNoneAction extends Action.Stub {

				protected SelectNoneAction(String label, Image image, int style) {
					super(label, image, style);
				}
				
				@Override
				public void run() {
					DiffTree.this.setSelections(Collections.<Node>emptyList());
				}
				@Override
				public int getVisibility() {
					return DiffTree.this.getSelection() != null ? 1 : 3;
				}
			}
			
			/**
			 * Walks from all roots, because a null start list falls back to the tree value, and
			 * selects and reveals every node.
			 */
			protected class SelectAllAction extends Action.Stub {
				protected SelectAllAction(String label, Image image, int style) {
					super(label, image, style);
				}
				@Override
				public void run() {
					final List<Node> sel = new ArrayList<Node>();
					new TreeVisitOperation(DiffTree.this, null) {
						@Override
						public EObjectNode.Visitor.Status accept(Node nd) {
							sel.add(nd);
							return super.accept(nd);
						}
					}.perform();
					DiffTree.this.setSelectionsAndMakeVisible(sel);
				}
			}
			
			protected class CollapseallAction extends Action.Stub {
				protected CollapseallAction(String label, Image image, int style) {
					super(label, image, style);
				}
				
				@Override
				public void run() {
					DiffTree.this.closeAll();
				}
			}
			
			public CollapseallAction newCollapseallAction(String label, Image image, int style) {
				return new CollapseallAction(label, image, style);
			}
			
			/**
			 * Collects the parent of each leaf and opens them; opening the parents of all leaves
			 * expands every branch down to its deepest level.
			 */
			protected class ExpandAllAction extends Action.Stub {
				protected ExpandAllAction(String label, Image image, int style) {
					super(label, image, style);
				}
				
				@Override
				public void run() {
					final Set<Node> set = new HashSet<Node>();
					new TreeVisitOperation(DiffTree.this, null) {
						@Override
						public EObjectNode.Visitor.Status accept(Node nd) {
							// A leaf is a node without accepted children; its parent is the
							// deepest node that has to be open.
							if (nd.getChildren(false).size() == 0) {
								set.add((Node) nd.getParent());
							}
							return super.accept(nd);
						}
					}.perform();
					DiffTree.this.open(set);
				}
			}
			
			public ExpandAllAction newExpandallAction(String label, Image image, int style) {
				return new ExpandAllAction(label, image, style);
			}

			protected class CollapseChildrenAction extends Action.Stub {
				protected CollapseChildrenAction(String label, Image image, int style) {
					super(label, image, style);
				}
				@Override
				public void run() {
					// Collects each selected node and all of its descendants and closes them, so
					// re-expanding shows them collapsed.
					final Set<Node> children = new HashSet<Node>();
					new TreeVisitOperation(DiffTree.this, DiffTree.this.getSelections()) {
						@Override
						public EObjectNode.Visitor.Status accept(Node nd) {
							children.add(nd);
							return super.accept(nd);
						}
					}.perform();
					DiffTree.this.close(children);
				}
					
				@Override
				public int getVisibility() {
					for (Node nd : DiffTree.this.getSelections()) {
						if (nd.getChildren(false).size() > 0) {
							return 1;
						}
					}
					return 3;
				}
			}

			/**
			 * Same leaf-parent walk as ExpandAllAction, but started from the selections; as a
			 * SpecialSelectionAction it also records the selection after running.
			 */
			protected class ExpandChildrenAction extends SpecialSelectionAction {
				protected ExpandChildrenAction(String label, Image image, int style) {
					super(label, image, style);
				}

				@Override
				protected void doRun() {
					final Set<Node> set = new HashSet<Node>();
					new TreeVisitOperation(DiffTree.this, DiffTree.this.getSelections()) {
						@Override
						public EObjectNode.Visitor.Status accept(Node nd) {
							if (nd.getChildren(false).size() == 0) {
								set.add((Node) nd.getParent());
							}
							return super.accept(nd);
						}
					}.perform();
					DiffTree.this.open(set);
				}
					
				@Override
				public int getVisibility() {
					for (Node nd : DiffTree.this.getSelections()) {
						if (nd.getChildren(false).size() > 0) {
							return 1;
						}
					}
					return 3;
				}
			}

		}

		
		
		
/**
 * Tree node caching its parent and its sorted and unsorted children.
 * Only objects visible in the tree or containing visible objects are accepted as children.
 */
class Node extends ArNode<EObject> implements Comparable<Node>{
	
	/**
	 * Used by newInstance, which the base node class calls to create child nodes; the object is
	 * supplied by the base class.
	 */
	private Node () {
	}

	/**
	 * Caches for the parent and both child lists. They are never cleared; syncRoots replaces root
	 * nodes with new ones, which is how a mode change gets freshly computed children.
	 */
	protected Node parent;
	protected List<Node> childrenSorted;
	protected List<Node> childrenUnsorted;
	
	
	public Node(EObject obj) {
		this.eObject = obj;
	}
	/**
	 * Caches the parent on first access.
	 */
	@Override
	public EObjectNode<EObject> getParent() {
		// A cached parent is returned at once; a parent equal to the node itself is reported as
		// null.
		if (parent != null) {
			return parent == this ? null : parent;
		} else {
			// When the base class reports no parent, nothing is cached, so roots ask the base
			// class again on every call.
			return parent = (Node) super.getParent();
		}
	}
	
	@SuppressWarnings({ "unchecked", "rawtypes" })
	@Override
	public <E extends EObjectNode<EObject>> List<E> getChildren(boolean ordered) {
		// Ordered and unordered children are cached separately, because the base class builds a
		// separate list for each ordering.
		if (ordered && childrenSorted != null) {
			return (List<E>) (List) childrenSorted;
		}
		if (!ordered && childrenUnsorted != null) {
			return (List<E>) (List) childrenUnsorted;
		}
		// The raw cast lets the cached List<Node> serve any element type the caller asks for.
		List<E> children = super.getChildren(ordered); 
		if (ordered) {
			childrenSorted = (List<Node>) (List) children; 
		} else {
			childrenUnsorted = (List<Node>) (List) children; 
		}
		return children;
	}

	@Override
	protected EObjectNode<EObject> newInstance() {
		return new Node();
	}

	/**
	 * Accepts objects visible in the tree or containing visible objects.
	 */
	@Override
	protected boolean isAcceptableAsChildren(EObject obj) {
		// A null object is never a child.
		if (obj == null) {
			return false;
		}
		
		// Objects whose class name starts with this prefix are excluded together with everything
		// they contain.
		if (obj.eClass().getName().startsWith("MlData")) { 
			return false;
		}
		
		// An invisible object is still accepted when any object anywhere below it is visible; this
		// scans its whole subtree, once for each candidate child.
		if (isVisibleInTree(obj)) {
			return true;
		} else {
			// not visible itself; accept if any contained object is visible
			for (final TreeIterator<EObject> iterator = obj.eAllContents(); iterator.hasNext();) {
				EObject content = iterator.next();
				if (isVisibleInTree(content)) {
					return true;
				}
			}
		}
		return false;
	}

	/**
	 * Folder image for reference nodes, file image for GAUTOSAR roots
	 */
	public Image getImage() {
		// Reference nodes get the folder image, GAUTOSAR roots the file image, and every other
		// element the label provider's image.
		return isReferenceNode() ? folderImg 
				: (eObject() instanceof GAUTOSAR) ? autosarFileImg
						: labelProvider.getImage(eObject());
	}
	
	@Override
	protected String getResourceName(Resource r) {
		// Roots are named after the last segment of their file URI, for example "Comm.arxml"; an
		// object without a resource shows "???".
		return r==null ? "???" : r.getURI().lastSegment();
	}
	@Override
	public int compareTo(Node o) {
		// Compares names only, so nodes with equal names are equal here.
		return this.getName().compareTo(o.getName());
	}
}

		/**
		 * Imports the selection preserving local changes
		 */
		protected class ImportAction extends Action.Stub {
			
			/**
			 * The list shared with run; performImport appends backup/local pairs to it when a
			 * conflict is preserved.
			 */
			private final List<EObject> conflictedObjects;

			protected ImportAction(String label, Image image, int style, List<EObject> conflictedObjects) {
				super(label, image, style);
				this.conflictedObjects = conflictedObjects;
			}
			
			@Override
			public void run() {
				checkImportDlg(f_tree.getSelections(), conflictedObjects);
			}
			
			@Override
			public String getToolTip() { 
				return "Copy selected elements into project\n"
				+ "preserving local changes";
			}
			
			/**
			 * Offered when at least one selected element node has an incoming status; reference
			 * nodes are skipped.
			 */
			@Override
			public int getVisibility() {
				for (Node nd: f_tree.getSelections()) {
					if (nd.isEObjectNode()) {
						DiffStatus status = diffDetector.getStatus(nd.eObject());
						// The first incoming element found is enough to enable the action, so the
						// loop stops there.
						if (status.isIncoming()) {
							return 1;
						} else {
							continue;
						}
					}
				}
				return 3;
			}
			
		}
		
		/**
		 * Imports the selection with conflicts overwritten: passing null instead of a pair list
		 * tells performImport to copy over conflicting local objects without keeping a backup.
		 */
		protected class ImportForceAction extends Action.Stub {
	
			protected ImportForceAction(String label, Image image, int style) {
				super(label, image, style);
			}
			
			@Override
			public void run() {
				// Null means no backup copies are made, so conflicting local changes are replaced
				// by the alien content.
				checkImportDlg(f_tree.getSelections(), null);
			}
			
			@Override
			public String getToolTip() { 
				return "Copy selected elements into project\n"
				+ "discarding local changes for conflicting\n"
				+ "elements";
			}
			
			/**
			 * Offered only when some selected element is in conflict, since without conflicts this
			 * behaves like the preserving import.
			 */
			@Override
			public int getVisibility() {
				for (Node nd: f_tree.getSelections()) {
					if (nd!=null && nd.isEObjectNode()) {
						DiffStatus status = diffDetector.getStatus(nd.eObject());
						if (status.isConflicting()) {
							return 1;
						} else {
							continue;
						}
					}
				}
				return 3;
			}
			
		}
		
		private final class EMFCompareAction extends Action.Stub {
			private EMFCompareAction(String label, Image image, int style) {
				super(label, image, style);
			}

			@Override
			public void run() {
				// Collects local, alien pairs for selected elements that have a project
				// counterpart; elements new to the project are left out.
				List<EObject> pairs = new ArrayList<EObject>();
				for (Node nd : f_tree.getSelections()) {
					if (nd.isEObjectNode()) {
						EObject alien = nd.eObject();
						// Searches the project for the element that corresponds to the alien one;
						// null means the element is new to the project.
						EObject local = diffDetector.findMatchingEObjectInProject(alien);
						if (local != null) {
							pairs.add(local);
							pairs.add(alien);
						}
					}
				}
				ModelCompareEditorInput input = createEMFCompareInput(pairs);
				if (input != null) {
					// The compare dialog is modal; after it closes, statuses are refreshed because
					// saving from it may have changed the compared files.
					CompareUI.openCompareDialog(input);
					f_tree.diffStatusChanged();
				}
			}
			
			/**
			 * The project is searched once for each selected node every time visibility is
			 * queried, and the action is offered as soon as one counterpart is found.
			 */
			@Override
			public int getVisibility() {
				for (Node nd: f_tree.getSelections()) {
					if (nd.isEObjectNode() && null != diffDetector.findMatchingEObjectInProject(nd.eObject())) {
						return 1;
					}
				}
				return 3;
			}
		}
		
		protected class AddFilesAction extends Action.Stub {
			protected AddFilesAction(String label, Image image, int style) {
				super(label, image, style);
			}

			@Override
			public String getToolTip() {
				return super.getToolTip();
			}
			
			@Override
			public void run() {
				// Without the main dialog's shell a new shell is used. Several files can be picked
				// at once.
				final FileDialog dialog = new FileDialog(dlg != null ? dlg.getShell() : new Shell(), SWT.MULTI);
				dialog.setText("Select file to add");
				// The first filter lists the same extensions as AUTOSAR_EXT; files chosen under
				// "*.*" still go through the same checks in addFile.
				dialog.setFilterExtensions(new String[] {  "*.arxml;*.xml;*.autosar;*.epc;*.bmd;*.epd", "*.*"});
				dialog.setFilterPath(lastFolder);
				if (dialog.open() == null) {
					return;
				}
				// The folder is remembered in a static field, so later dialogs of this script
				// start there.
				lastFolder = dialog.getFilterPath();
				new LongOperation() {
					@Override
					public void run(IProgressMonitor monitor) throws InvocationTargetException, InterruptedException {
						try {
							int length = dialog.getFileNames().length;
							// Each file is given 20 units: 10 go to addFile, and syncRoots
							// receives one unit per file.
							monitor.beginTask("", 20 * length);
							for (String s : dialog.getFileNames()) {
								// File names are relative to the chosen folder, so the full path
								// is rebuilt from the folder and the name.
								addFile(lastFolder + "/" + s, new SubProgressMonitor(monitor, 10));
							}
							// New resources are only created by addFile; the parsing happens here,
							// on the same monitor.
							syncRoots(new SubProgressMonitor(monitor, length));
						} finally {
							monitor.done();
						}
					}
				}.perform();
				
			}
			
		}
		
		/**
		 * Adds a file to the import set; it is loaded later by {@link #syncRoots}.
		 * 
		 * @return <code>false</code> file is unsuitable or already added
		 */
		protected boolean addFile(final String pathString, IProgressMonitor monitor) {
			// Only registers the file: it checks the extension and header, rejects duplicates,
			// requires an AUTOSAR content type, and creates an unloaded resource. syncRoots loads
			// it later.
			final IPath p=Path.fromOSString(pathString);
			String fileExtension = p.getFileExtension();
			// A file without an extension gets an empty one, which is not in AUTOSAR_EXT, so it is
			// rejected at the first step.
			if (fileExtension==null) { fileExtension = ""; }
			final File file = p.toFile();
			
			monitor.beginTask("File " + pathString, 10);
			try {
				/* Step 1 Check file extension and contents */
				if (!isPossiblyAutosarFast(file, fileExtension)) {
					// Files whose extension or header fails the quick check are skipped before the
					// content type manager reads them.
					return false;
				}
				
				/* Step 2 Check not already added */
				URI uri = getURI(file);
				// The URI is built from the absolute path, so adding the same file twice, directly
				// or through a folder, finds the existing resource and returns false.
				Resource r = tmpRSet.getResource(uri, false);
				if (r != null) {
					return false;
				}
				
				/* Step 3 Check content type of file */
				String contentTypeId = getContentTypeId(file);
				// The detected content type must be one of the project release's types, which
				// keeps files of other AUTOSAR releases out.
				if (!autosarReleaseDescriptor.getContentTypeIds().contains(contentTypeId)) {
					return false;
				}
				
				/* Step 4 create the resource */
				r = tmpRSet.createResource(uri, contentTypeId);
				
				// The resource exists but is empty until syncRoots loads it; the caller counts
				// this file as added.
				return true;
			} finally {
				monitor.done();
			}
		}
		
		/**
		 * Removes the selected file nodes from the import set
		 */
		protected class RemoveFilesAction extends Action.Stub {
			protected RemoveFilesAction(String label, Image image, int style) {
				super(label, image, style);
			}
			
			@Override
			public void run() {
				// Only roots, which have no parent, stand for files; selected inner nodes are
				// ignored.
				for (Node nd : f_tree.getSelections()) {
					// A root node has no parent, so this test alone identifies whole-file nodes.
					if (nd.getParent() == null /* file */) {
						Resource eResource = nd.eObject().eResource();
						if (eResource != null) {
							eResource.unload();
							// Removing the resource from its set after unloading means syncRoots
							// no longer builds a root for it and addFile can accept the file
							// again.
							eResource.getResourceSet().getResources().remove(eResource);
						}
					}
				}
				// Rebuilds the tree through the dialog's progress, since this action is not
				// already inside an operation.
				syncRoots(null);
			}
			
			@Override
			public int getVisibility() {
				for (Node nd : f_tree.getSelections()) {
					if (nd.getParent() == null /* file */) {
						return 1;
					}
				}
				// Offered only when at least one selected node is a file root.
				return 3;
			}
		}
		
		protected class AddFolderAction extends Action.Stub {
			protected AddFolderAction(String label, Image image, int style) {
				super(label, image, style);
			}

			@Override
			public void run() {
				// Without the main dialog's shell a new shell is used; cancelling the folder
				// dialog returns null and nothing happens.
				final DirectoryDialog dialog = new DirectoryDialog(dlg != null ? dlg.getShell() : new Shell());
				dialog.setFilterPath(lastFolder);
				dialog.setText("Select a folder to add");
				dialog.setMessage("Add Folder");
				final String s = dialog.open();
				if (s != null) {
					lastFolder = dialog.getFilterPath();
					
					new LongOperation() {
						@Override
						public void run(IProgressMonitor monitor) throws InvocationTargetException, InterruptedException {
							try {
								// 40 of the 100 units go to scanning and registering files, 60 to
								// parsing them in syncRoots.
								monitor.beginTask("", 100);
								addFolder(s, new SubProgressMonitor(monitor, 40), 0);
								syncRoots(new SubProgressMonitor(monitor, 60));
							} finally {
								monitor.done();
							}
						}
					}.perform();
				}
			}
		}
		
		/**
		 * Adds all files of the folder and its subfolders.
		 * 
		 * @return number of files found so far
		 */
		protected int addFolder(final String pathString, IProgressMonitor monitor, int num) {
			// Recursive scan; num carries the count of accepted files through the recursion and
			// comes back with this folder's additions included. A path that is not a directory
			// returns num unchanged.
			File dir = new File(pathString);
			if (dir.isDirectory()) {
				try {
					File[] files = dir.listFiles();
					// listFiles returns null for an unreadable folder, which is then handled as an
					// empty one.
					if (files == null) // not readable
						files = new File[0];
					monitor.beginTask("", 10 * files.length);
					// Shows the running total, for example "Scanning folder (1 file found)" or
					// "Scanning folder (3 files found)"; while nothing has been found yet the
					// count is left out.
					monitor.setTaskName("Scanning folder " + (num == 0 ? "" : "(" + num + " file" + (num > 1 ? "s" : "") + " found)"));
					monitor.subTask(pathString);
					for (File f : files) {
						if (f.isDirectory()) {
							// Each entry gets 10 units: subfolders pass them on as a sub-monitor,
							// files go to addFile, and entries that are neither have their units
							// reported directly.
							num = addFolder(f.getAbsolutePath(), new SubProgressMonitor(monitor, 10), num);
						} else if (f.isFile()) {
							num += addFile(f.getAbsolutePath(), new SubProgressMonitor(monitor, 10)) ? 1 : 0;
						} else {
							monitor.worked(10);
						}
						// A SubProgressMonitor asks its parent whether it was cancelled, so
						// cancelling stops this level and every enclosing level at its next check.
						if (monitor.isCanceled()) {
							break;
						}
					}
				} finally {
					monitor.done();
				}
			}
			return num;
		}
		
		protected class SelectIncomingAction extends Action.Stub {
			protected SelectIncomingAction(String label, Image image, int style) {
				super(label, image, style);
			}
			@Override
			public void run() {
				// Walks from all roots and gathers every element node whose status counts as
				// incoming.
				final List<Node> list = new ArrayList<Node>();
				// A null start list makes TreeVisitOperation start from all roots of the tree.
				new TreeVisitOperation(f_tree, null) {
					@Override
					public EObjectNode.Visitor.Status accept(Node nd) {
						if (nd.isEObjectNode()) {
							DiffStatus ds = diffDetector.getStatus(nd.eObject());
							if (ds.isIncoming()) {
								list.add(nd);
							}
						}
						return super.accept(nd);
					}
				}.perform();
				f_tree.setSelectionsAndMakeVisible(list);
				f_tree.setFocus();
			}
			
	
			@Override
			public String getToolTip() {
				return "Select incoming changes";
				}
	
			@Override
			public int getVisibility() {
				// Offered only while incoming changes are shown, since hidden nodes cannot be
				// selected.
				return f_tree.getShowIncomingChanges() ? 1 : 3;
			}
		}
	
		protected class SelectOutgoingAction extends Action.Stub {
			protected SelectOutgoingAction(String label, Image image, int style) {
				super(label, image, style);
			}
			@Override
			public void run() {
				// Same walk as the incoming selection, gathering element nodes whose status counts
				// as outgoing.
				final List<Node> list = new ArrayList<Node>();
				new TreeVisitOperation(f_tree, null) {
					@Override
					public EObjectNode.Visitor.Status accept(Node nd) {
						if (nd.isEObjectNode()) {
							DiffStatus ds = diffDetector.getStatus(nd.eObject());
							if (ds.isOutgoing()) {
								list.add(nd);
							}
						}
						return super.accept(nd);
					}
				}.perform();
				f_tree.setSelectionsAndMakeVisible(list);
				f_tree.setFocus();
			}
			
	
			@Override
			public String getToolTip() {
				return "Select outgoing changes";
				}
	
			@Override
			public int getVisibility() {
				return f_tree.getShowOutgoingChanges() ? 1 : 3;
			}
		}
	
		protected class SelectNonConflictingAction extends Action.Stub {
			protected SelectNonConflictingAction(String label, Image image, int style) {
				super(label, image, style);
			}
			@Override
			public void run() {
				final List<Node> list = new ArrayList<Node>();
				new TreeVisitOperation(f_tree, null) {
					@Override
					public EObjectNode.Visitor.Status accept(Node nd) {
						if (nd.isEObjectNode()) {
							DiffStatus ds = diffDetector.getStatus(nd.eObject());
							// Everything except BOTH_ADD, CONFLICT and SAME is collected, so
							// UNKNOWN nodes are selected too.
							switch (ds) {
							case BOTH_ADD: case CONFLICT:
							case SAME:
								break;
							default:
								list.add(nd);
							}
						}
						return super.accept(nd);
					}
				}.perform();
				f_tree.setSelectionsAndMakeVisible(list);
				f_tree.setFocus();
			}
			
	
			@Override
			public String getToolTip() {
				return "Select non-conflicting changes";
			}
	
			@Override
			public int getVisibility() {
				// Offered while incoming or outgoing changes are shown.
				return f_tree.getShowOutgoingChanges() || f_tree.getShowIncomingChanges() ? 1 : 3;
			}
		}
		
		protected class SelectConflictingAction extends Action.Stub {
			protected SelectConflictingAction(String label, Image image, int style) {
				super(label, image, style);
			}
			@Override
			public void run() {
				final List<Node> list = new ArrayList<Node>();
				new TreeVisitOperation(f_tree, null) {
					@Override
					public EObjectNode.Visitor.Status accept(Node nd) {
						// The status is looked up only for element nodes, so reference nodes are
						// never selected.
						if (nd.isEObjectNode() && diffDetector.getStatus(nd.eObject()).isConflicting()) {
							list.add(nd);
						}
						return super.accept(nd);
					}
				}.perform();
				f_tree.setSelectionsAndMakeVisible(list);
				f_tree.setFocus();
			}
			
	
			@Override
			public String getToolTip() {
				return "Select conflicting changes";
			}
	
			@Override
			public int getVisibility() {
				return f_tree.getShowConflictingChanges() ? 1 : 3;
			}
		}
	
		/**
		 * Clears every check in the given confirmation tree; it is offered only while something is
		 * checked.
		 */
		class CheckNoneAction extends Action.Stub {
			private final DiffTree f_checkdiff;
			CheckNoneAction(String label,DiffTree f_checkdiff) {
				super(label);
				this.f_checkdiff = f_checkdiff;
			}
			
			@Override
			public void run() {
				final List<Node> emptyList = Collections.emptyList();
				f_checkdiff.setCheckedElements(emptyList);
			}
			@Override
			public int getVisibility() {
				// Returns 1 while at least one element is checked, otherwise 3.
				return f_checkdiff.getCheckedElements().size() > 0 ? 1 : 3;
			}
		}
		
		/**
		 * Shows the confirmation dialog for the selected nodes and imports the checked ones
		 */
		protected void checkImportDlg(final List<Node> selections, final List<EObject> preservedConflicts) {
			// Shows the confirmation tree for the files that contain the selection, imports the
			// checked elements on OK, and refreshes statuses.
			final Set<Node> roots = new HashSet<Node>();
			for (final Node nd : selections) {
				// Climbs the parent chain to the top, so an element E in package P in file F
				// yields F; a set keeps one root per file when several selections share a file.
				Node root = (Node) nd.getParent();
				if (root != null) {
					Node t = (Node) root.getParent();
					while (t != null) {
						root = t;
						t = (Node) t.getParent();
					}
				} else /* was file with no kids */ {
					// A selected node without a parent is itself a file root.
					root = nd;
				}
				roots.add(root);
			}
	
			// The confirmation tree reuses the same Node objects as the main tree, so their cached
			// children are shared.
			final DiffTree f_checkdiff = new DiffTree("") {
				// only incoming changes can be checked
				@Override
				public boolean isCheckableElement(Node element) {
					if (element.isReferenceNode()) {
						return false;
					}
					
					// Only element nodes with an incoming status can be checked; reference nodes
					// and local-only or identical elements cannot.
					return diffDetector.getStatus(element.eObject()).isIncoming(); 
				}
			};
			f_checkdiff.setMultiple(true);
			f_checkdiff.setCheckable(true);
			f_checkdiff.setValue(new ArrayList<Node>(roots));
			// OK is accepted only while at least one element is checked.
			f_checkdiff.setValidator(new ValueValidator<List<Node>>("Please check items to import", 3) {
				@Override
				public boolean isValid(List<Node> value) {
					if (f_checkdiff.getCheckedElements().size() > 0) { 
						return true;
					} else {
						return false;
					}
				}
			});
			final List<Node> toImport = new ArrayList<Node>();
			
			// Collects each selected node and all of its descendants; with no selection the walk
			// starts from the confirmation tree's roots. This list becomes both the initial check
			// set and, after the dialog is created, the selection.
			new TreeVisitOperation(f_checkdiff, selections) {
				@Override
				public EObjectNode.Visitor.Status accept(Node nd) {
					toImport.add(nd);
					return super.accept(nd);
				}
			}.perform();
			
			f_checkdiff.setNumLines(20);
			// Pre-checks the whole selected subtrees, so the user starts from the full selection
			// and unchecks what should stay out.
			f_checkdiff.setCheckedElements(toImport);
			f_checkdiff.addCollapseExpandActions();
			f_checkdiff.addAction(new Action.Stub(135));
			f_checkdiff.addAction(new Action.Stub(132));
			f_checkdiff.addAction(new CheckNoneAction("Check None",   f_checkdiff));
			f_checkdiff.addAction(new CheckAllAction("Check All", f_checkdiff));
			f_checkdiff.addAction(new Action.Stub(135));
			f_checkdiff.addAction(new Action.Stub(132));
			f_checkdiff.addAction(new SelectNoneAction("Select None",   f_checkdiff));
			f_checkdiff.addAction(new SelectCheckedAction("Select Checked", f_checkdiff));
			f_checkdiff.addAction(new SelectUncheckedAction("Select Unchecked", f_checkdiff));
	
			// Dialog on the main dialog's shell, counting files, checked and selected nodes from
			// the confirmation tree.
			if (new DiffDialog(
					dlg.getShell(), 
					"Confirm Import",
					"Check imported elements", "",
					f_checkdiff
			){
				@Override
				public void create() {
					// The labels must be set before super.create builds the buttons; the first
					// label says whether local changes are kept or discarded.
					setButtonLabels(new String[] {
							preservedConflicts != null ? "Import (preserve local changes)" : "Import (discard local changes)",
							"Cancel"
					});
					super.create();
					// The selection can be set only once the tree widget exists, which is after
					// super.create.
					f_checkdiff.setSelections(toImport);
				}
				
				@Override
				protected int numChecked() {
					return f_checkdiff.getCheckedElements().size();
				}
				@Override
				protected int numSelected() {
					return f_checkdiff.getSelections().size();
				}
	
				@Override
				protected int numRoots() {
					return f_checkdiff.getValue().size();
				}
			}.open() == Dialog.OK) {
				// The import runs without visible progress, and then the status cache is cleared
				// so the main tree is rebuilt with new statuses.
				performImport(f_checkdiff.getCheckedElements(), new NullProgressMonitor(), preservedConflicts);
				f_tree.diffStatusChanged();
			}
			// Releases the confirmation tree's overlay images whether the user confirmed or
			// cancelled.
			f_checkdiff.dispose();
		}

		/**
		 * Copies the given alien elements into the project.
		 * @param toImport
		 * @param preservedConflicts receives pairs of backup copy and local object for conflicts, or <code>null</code> to overwrite them
		 */
		protected void performImport(List<Node> toImport, IProgressMonitor monitor, List<EObject> preservedConflicts) { 
			// One Copier is used for the whole batch, so containment and references among the
			// imported elements are resolved against each other's copies.
			try {
				// Each node is given 16 units and 32 more are reserved for the final passes: three
				// nodes give 80 in all.
				monitor.beginTask(toImport.size() == 1 ? "Importing element" : "Importing " + toImport.size() + " elements", toImport.size() * 16 + 32);
				Copier copier = new Copier();
				for (Node nd : toImport) {
					if (nd.isEObjectNode()) {
						EObject alien  = nd.eObject();   // source
						DiffStatus status = diffDetector.getStatus(alien);
						EObject local = diffDetector.findMatchingEObjectInProject(alien); // destination 
						// Elements with no project counterpart are copied as new objects;
						// copyContainers later places them under the matching project container.
						if (local == null) { // not in the project yet
							copier.shallowCopy(alien);
						} else {
							// A conflict with preservation requested keeps the local state as a
							// backup before overwriting the local object.
							if (status == DiffStatus.CONFLICT && preservedConflicts != null) {
								// The backup is a shallow copy of the local object, made before
								// the alien content overwrites it.
								EObject bak = copier.shallowCopy(local); // keep a copy of the local object
								if (bak instanceof GIdentifiable) {
									GIdentifiable id = (GIdentifiable)bak;
									id.gSetCategory(IMPORT_CONFLICTS_CATEGORY);
								}
								// copyFromTo makes createCopy return the local object itself, so
								// the alien content is written into the existing project element.
								copier.copyFromTo(alien, local, false);
								// Replaces the alien entry, which copyFromTo pointed at the local
								// object, so the following container and reference passes treat
								// the backup as the alien's copy.
								copier.put(alien, bak);
								// Appended as backup, then local, which createEMFCompareInput
								// reads as left and right.
								preservedConflicts.add(bak);
								preservedConflicts.add(local);
							} else {
								copier.copyFromTo(alien, local, false);
							}
						}
					}
					monitor.worked(16);
				}
				// Containment comes first, then references, so references pointing at new objects
				// resolve to copies that are already in place.
				copier.copyContainers();
				copier.copyReferences();
				
				// new GAUTOSAR roots are saved to new files in the project
				for (Map.Entry<EObject, EObject> me : copier.entrySet()) {
					// A copied GAUTOSAR without a resource is a whole new file, which is saved
					// into the project root.
					if (me.getValue() instanceof GAUTOSAR) {
						if (me.getValue().eResource() == null) {
							// The new file takes the alien file's name: an alien file named
							// Comm.arxml becomes Comm.arxml in the project.
							String filename = me.getKey().eResource().getURI().lastSegment();
							IFile file = prj.getFile(filename);
							// If a file of that name already exists, nothing is written and the
							// copied root stays without a resource.
							if (! file.exists()) {
								URI uri = URI.createPlatformResourceURI(file.getFullPath().toString(), true);
								// The resource is created in the project's resource set, obtained
								// through ed, with the release's default content type, and saved
								// as UTF-8; write errors are logged.
								Resource r = ed.getResourceSet().createResource(uri, autosarReleaseDescriptor.getDefaultContentTypeId());
								r.getContents().add(me.getValue());
								HashMap<Object,Object> options = new HashMap<Object, Object>(EcoreResourceUtil.getDefaultSaveOptions());
								options.put("ENCODING", "UTF-8");
								try {
									r.save(options);
								} catch (IOException ex) {
									Activator.logAsError(ex);
								}
							}
						}
					}
				}
			} finally {
				monitor.done();
			}
		}
		
		
		/**
		 * Checks every checkable element of the given confirmation tree.
		 */
		protected class CheckAllAction extends Action.Stub {
			private final DiffTree f_checkdiff;
			private final List<Node> allCheckables;
			
			protected CheckAllAction(String label, DiffTree f_checkdiff) {
				super(label);
				this.f_checkdiff = f_checkdiff;
				// The checkable elements are captured once, when the action is created, after the
				// tree's roots have been set.
				this.allCheckables = f_checkdiff.getAllCheckableElements();
			}
			
			@Override
			public void run() {
				f_checkdiff.setCheckedElements(allCheckables);
			}
			@Override
			public int getVisibility() {
				// Hidden (3) once the number of checked elements equals the number captured,
				// otherwise offered (1).
				return f_checkdiff.getCheckedElements().size() == allCheckables.size() ? 3 : 1;
			}
		}
	

		protected final class SelectCheckedAction extends Action.Stub {
			private final DiffTree f_checkdiff;
			protected SelectCheckedAction(String label, DiffTree f_checkdiff) {
				super(label);
				this.f_checkdiff = f_checkdiff;
			}
			@Override
			public void run() {
				f_checkdiff.setSelectionsAndMakeVisible(f_checkdiff.getCheckedElements());
				f_checkdiff.setFocus();
			}
			@Override
			public int getVisibility() {
				// Hidden only when the selection and the checked elements contain exactly the same
				// nodes, in any order.
				Set<Node> selected = new HashSet<Node>(f_checkdiff.getSelections());
				List<Node> checked = f_checkdiff.getCheckedElements();
				boolean sameSize = selected.size() == checked.size();
				boolean allCheckedSelected = selected.containsAll(checked);
				boolean allSelectedChecked = checked.containsAll(selected);
				// Both containment tests together with equal sizes make the comparison a set
				// equality.
				return sameSize && allCheckedSelected && allSelectedChecked ? 3 : 1;
			}
		}


		protected final class SelectUncheckedAction extends Action.Stub {
			private final DiffTree f_checkdiff;
			private final List<Node> allCheckables;

			protected SelectUncheckedAction(String label, DiffTree f_checkdiff) {
				super(label);
				this.f_checkdiff = f_checkdiff;
				this.allCheckables = f_checkdiff.getAllCheckableElements();
			}
			@Override
			public void run() {
				// The checkable elements are recomputed on each run, and the checked ones are
				// removed, leaving the unchecked ones to select.
				final List<Node> list = f_checkdiff.getAllCheckableElements();
				list.removeAll(f_checkdiff.getCheckedElements());
				f_checkdiff.setSelectionsAndMakeVisible(list);
				f_checkdiff.setFocus();
			}
			@Override
			public int getVisibility() {
				Set<Node> set = new HashSet<Node>(allCheckables);
				set.removeAll(f_checkdiff.getCheckedElements());
				// Only sizes are compared: with 10 checkable and 7 checked elements, any 3
				// selected nodes hide the action.
				return f_checkdiff.getSelections().size() == set.size() ? 3 : 1;
			}
		}


		protected final class SelectNoneAction extends Action.Stub {
			private final DiffTree f_checkdiff;

			protected SelectNoneAction(String label, DiffTree f_checkdiff) {
				super(label);
				this.f_checkdiff = f_checkdiff;
			}
			
			@Override
			public void run() {
				final List<Node> emptyList = Collections.emptyList();
				f_checkdiff.setSelections(emptyList);
			}
			@Override
			public int getVisibility() {
				return f_checkdiff.getSelection() != null ? 1 : 3;
			}
		}

		/**
		 * Base for actions that remember the selection left after their last run or update, so
		 * later calls can tell whether the user has selected something new.
		 */
		protected class SpecialSelectionAction extends Action.Stub {
			public SpecialSelectionAction(String label, Image image, int style) {
				super(label, image, style);
			}
			
			/**
			 * Snapshot of the selection, taken after each run and by the update methods of
			 * subclasses.
			 */
			protected Set<Node> lastSelection = new HashSet<Node>();
			
			protected DiffTree getTree() {
				return f_tree;
			}
			
			protected List<Node> getSelections() {
				return getTree().getSelections();
			}
			
			protected void setSelections(Collection<Node> selection) {
				getTree().setSelections(new ArrayList<Node>(selection));
			}
			
			/**
			 * Remembers the current selection
			 */
			protected void updateSelection() {
				// The snapshot is a copy, so later selection changes do not alter it.
				lastSelection.clear();
				lastSelection.addAll(getSelections());
			}
			/**
			 * @return <code>true</code> if {@link #getSelections()} returns {@link #lastSelection}
			 */
			protected boolean sameSelections() {
				// Compares as sets, so order and duplicates do not matter.
				List<Node> selections = getSelections();
				if (lastSelection.containsAll(selections) && selections.containsAll(lastSelection)) {
					return true; 
				} else {
					return false;
				}
			}
			/**
			 * @return <code>true</code> if the selection is empty or unchanged
			 */
			protected boolean emptyOrSameSelections() {
				if (getSelections().isEmpty() || sameSelections()) {
					return true;
				} else {
					return false;
				}
			}

			/**
			 * The snapshot is taken after doRun, so it reflects the selection the action itself
			 * produced.
			 */
			@Override
			public void run() {
				doRun();
				updateSelection();
			}

			protected void doRun() {
				super.run();
			}
		}
		
		
		/**
		 * Selects the next changed node after the current selection.
		 */
		protected class NextChangeAction extends SpecialSelectionAction {
			protected NextChangeAction(String label, Image image, int style) {
				super(label, image, style);
			}
			
			/**
			 * Result of the last update; it stays as it is when update returns early.
			 */
			protected Node nextNode = null;
			
			/**
			 * Recomputed only when the selection is non-empty and differs from the snapshot.
			 * Because getVisibility and run both call update, a run right after a visibility query
			 * reuses that result.
			 */
			protected void update() {
				// With nothing selected, update returns at once and the previous result is kept,
				// which is initially null, so the action starts hidden.
				if (emptyOrSameSelections()) {
					return;
				}
				
				updateSelection();

				nextNode = null;
				new TreeVisitOperation(f_tree, null) {
					// Starts true only when nothing is selected; otherwise it turns true once a
					// selected node has been passed.
					boolean found = getSelections().isEmpty();
					@Override
					protected boolean orderedTraversal() {
						return true;
					}
					@Override
					public EObjectNode.Visitor.Status accept(Node nd) {
						// Children are visited after their parent, so the next change can be a
						// descendant of the selection: with P selected and its child C changed, C
						// is chosen. STOP ends the whole walk.
						if (found && nd.isEObjectNode() && diffDetector.getStatus(nd.eObject()) != DiffStatus.SAME) {
							nextNode = nd;
							return EObjectNode.Visitor.Status.STOP;
						} else {
							// The selected node itself is never chosen, because found becomes true
							// only after its own test.
							if (getSelections().contains(nd)) {
								found = true;
							}
							return super.accept(nd);
						}
					}
				}.perform();
			}

			/**
			 * Overrides the base run, so the snapshot is refreshed only inside update, before the
			 * new selection is made.
			 */
			@Override
			public void run() {
				update();
				if (nextNode != null) {
					f_tree.setSelectionsAndMakeVisible(Collections.singletonList(nextNode));
				}
			}

			/**
			 * The walk runs whenever visibility is queried and the selection has changed since the
			 * last snapshot.
			 */
			@Override
			public int getVisibility() {
				update();
				return nextNode != null ? 1 : 3;
			}
		}
		
		/**
		 * Selects the previous changed node before the current selection.
		 */
		protected class PrevChangeAction extends SpecialSelectionAction {
			protected PrevChangeAction(String label, Image image, int style) {
				super(label, image, style);
			}
			
			protected Node prevNode = null;
			
			/**
			 * Walks in display order up to the first selected node and keeps the last changed
			 * element seen before it: for A (changed), B (same), C (selected), A is chosen.
			 */
			protected void update() {
				if (emptyOrSameSelections()) {
					return;
				}
				
				updateSelection();

				prevNode = null;
				new TreeVisitOperation(f_tree, null) {
					@Override
					protected boolean orderedTraversal() {
						return true;
					}
					@Override
					public EObjectNode.Visitor.Status accept(Node nd) {
						// Reaching a selected node stops the whole walk, so only nodes before it
						// are considered.
						if (getSelections().contains(nd)) {
							return EObjectNode.Visitor.Status.STOP;
						} else {
							// Every changed element before the selection overwrites the previous
							// candidate, so the nearest one wins.
							if (nd.isEObjectNode() && diffDetector.getStatus(nd.eObject()) != DiffStatus.SAME) {
								prevNode = nd;
							}
							return super.accept(nd);
						}
					}
				}.perform();
			}

			@Override
			public void run() {
				update();
				if (prevNode != null) {
					f_tree.setSelectionsAndMakeVisible(Collections.singletonList(prevNode));
				}
			}

			@Override
			public int getVisibility() {
				update();
				return prevNode != null ? 1 : 3;
			}
		}
		
		/** determines what changes to show in the Tree */
		protected class ModeChangeAction extends Action.Stub {
			/** show Incoming Mode */
			protected final boolean in;
			/** show Outgoing Mode */
			protected final boolean out;
			/** show Conflict Mode */
			protected final boolean conf;

			protected ModeChangeAction(String label, Image image, int style, boolean in, boolean out, boolean conf) {
				super(label, image, style);
				this.in = in;
				this.out = out;
				this.conf = conf;
			}

			protected void setState(boolean in, boolean out, boolean conf) {
				f_tree.setMode(in, out, conf);
			}
			
			/**
			 * True only when all three tree flags equal this action's triple. A combination such
			 * as (true, false, false) presses none of the four mode buttons.
			 */
			protected boolean isMode(boolean in, boolean out, boolean conf) {
				if (
						f_tree.getShowIncomingChanges() == in &&
						f_tree.getShowOutgoingChanges() == out &&
						f_tree.getShowConflictingChanges() == conf
						) {
					return true;
				} else {
					return false;
				}
			}
			
			/**
			 * Used for the pressed state of the toggle; the toolbar refresh in the tree listener
			 * updates it after each mode change.
			 */
			@Override
			public boolean getBooleanState() {
				return isMode(in, out, conf);
			}
			
			@Override
			public void run() {
				setState(in, out, conf);
			}
		}

		/**
		 * Pre-order walk over tree nodes as a progress operation. Subclasses override accept;
		 * CONTINUE descends into the children, STOP aborts the whole walk, and any other status
		 * skips the node's children.
		 */
		abstract class TreeVisitOperation extends LongOperation {
			public EObjectNode.Visitor.Status accept(Node nd) {
				return EObjectNode.Visitor.Status.CONTINUE;
			}
			
			protected TreeField<Node> tree;
			protected Collection<Node> fromNodes;
	
			public TreeVisitOperation(TreeField<Node> tree) {
				this(tree, null);
			}
	
			public TreeVisitOperation(TreeField<Node> tree, Collection<Node> fromNodes) {
				this.tree = tree;
				// A null or empty start list falls back to all roots of the tree.
				this.fromNodes = fromNodes == null || fromNodes.size() == 0 ? tree.getValue() : fromNodes;
			}
			
			@Override
			public void run(IProgressMonitor monitor) throws InvocationTargetException, InterruptedException {
				try {
					// Each start node gets 16 units, which its visit splits further among its
					// children.
					monitor.beginTask("Scanning Tree", fromNodes.size() * 16);
					
					for (Node nd : fromNodes) {
						monitor.subTask(nd.getName());
						// Cancellation or a STOP inside a subtree ends the loop over the remaining
						// start nodes.
						if (monitor.isCanceled() || (! visit(nd, new SubProgressMonitor(monitor, 16)))) {
							break;
						}
					}
				} finally {
					monitor.done();
				}
			}

			/**
			 * Unordered children by default; the change navigators ask for ordered ones so the
			 * walk follows the display order.
			 */
			protected boolean orderedTraversal() {
				return false;
			}
			
			/**
			 * Returns false when the walk must end, either because of a STOP or because the
			 * monitor was cancelled; true lets the caller go on with siblings.
			 */
			protected boolean visit(Node nd, IProgressMonitor monitor) {
				try {
					final List<Node> children = nd.getChildren(orderedTraversal());
					// A node's own work is 16 units and each child gets 16 more: a node with 3
					// children has 64.
					monitor.beginTask(nd.getName(), 16 + 16 * children.size());
					monitor.worked(16);

					// accept runs before the children are visited, which is what makes the walk
					// pre-order.
					switch (accept(nd)) {
					case CONTINUE:
						for (Node child : children) {
							if (monitor.isCanceled() || (! visit(child, new SubProgressMonitor(monitor, 16)))) {
								return false;
							}
						}
						break;
					// STOP returns false up through every pending visit, so no further node is
					// accepted.
					case STOP:
						return false;
					// Any other status skips this node's children while the walk goes on with its
					// siblings.
					default:
						break;
					}
				} finally {
					monitor.done();
				}
				return true;
			}
		
		}

		abstract class LongOperation implements IRunnableWithProgress {
			/**
			 * Runs the given runnable inside the active workbench window.
			 */
			public void performOld() {
				// Runs the operation in the active workbench window, forked and cancellable; any
				// failure is logged.
				IWorkbench wb = PlatformUI.getWorkbench();
				
				try {
					wb.getActiveWorkbenchWindow().run(true, true, this);
				} catch (Exception e) {
					Activator.logAsError(e);
				}
			}
			
			/**
			 * Runs the operation through the main dialog's progress area, so dlg must already
			 * exist. Exceptions, including cancellation and errors thrown by the operation, are
			 * logged rather than passed to the caller.
			 */
			public void perform() {
				try {
					// The operation executes with the dialog as its progress context, so
					// cancelling in the dialog reaches the monitor the operation polls.
					dlg.run(true, this);
				} catch (Exception e) {
					Activator.logAsError(e);
				}
			}
			
		}
		
		/**
		 * Copier that can write into existing project objects, reuses project containers for new
		 * elements, and deep-copies only some references.
		 */
		protected class Copier extends EObjectCopier {
			private static final long serialVersionUID = 1L;
			
			/**
			 * Every extension except the one with exactly this name is copied.
			 */
			@Override
			protected boolean canCopyExtension(GIdentifiable src,
					String name) {
				return ! ("AB::CHECK_SUM".equals(name));
			}


			/**
			 * The object being copied into an existing target, and that target; both are set only
			 * during copyFromTo.
			 */
			protected EObject orig;
			protected EObject origCopy;
			
			/**
			 * Copies <code>from</code> into the existing object <code>to</code>
			 */
			public void copyFromTo(EObject from, EObject to, boolean deep) {
				// Both fields are reset in finally, even on an exception, so later createCopy
				// calls create new objects again.
				try {
					orig=from;
					origCopy=to;
					if (deep) {
						deepCopy(from);
					} else {
						shallowCopy(from);
					}
				} finally {
					// Clearing these fields ends the redirection of createCopy to the existing
					// object.
					origCopy=null;
					orig=null;
				}
			}

			/**
			 * During copyFromTo the source object maps to the existing target instead of a new
			 * instance; every other object gets a fresh copy.
			 */
			@Override
			protected EObject createCopy(EObject eObject) {
				if (eObject==orig) {
					return origCopy;
				} else {
					return super.createCopy(eObject);
				}
			}

			/**
			 * References whose type is unknown or an identifiable follow the base rule; references
			 * to any other type are always copied deeply.
			 */
			@Override
			protected boolean copyDeeply(EReference eReference, EObject eObject, EObject copyEObject) {
				// Without a type the instance class cannot be tested, so the base rule decides.
				if (eReference.getEType()==null) {
					return super.copyDeeply(eReference, eObject, copyEObject);
				}
				// The type's instance class decides: identifiable targets follow the base rule,
				// all others return true.
				if (GIdentifiable.class.isAssignableFrom(eReference.getEType().getInstanceClass())) {
					return super.copyDeeply(eReference, eObject, copyEObject);
				} else {
					return true;
				}
			}

			/**
			 * Get local EObject for existing alien, or null
			 */
			@Override
			protected EObject getForCopyHierarchy(EObject obj) {
				// The copier's own map is tried first, so objects copied in this batch win over
				// project matches.
				EObject local = super.getForCopyHierarchy(obj);
				if (local == null) {
					// Falls back to the matching project element, so a new element is placed under
					// the existing container in the project.
					local = diffDetector.findMatchingEObjectInProject(obj);
				}
				return local;
			}
			
		}

		protected class CopyToClipboard extends Action.Stub {
			protected CopyToClipboard(String label, Image image, int style) {
				super(label, image, style);
			}
			
			/**
			 * Output buffer and column widths; -1 means no width has been measured yet.
			 */
			private StringBuilder sb = new StringBuilder();
			private int maxName = -1;
			private int maxType = -1;
			private int maxStat = -1;
			
			private void reset() {
				maxName = -1;
				maxType = -1;
				maxStat = -1;
				sb = new StringBuilder();
			}
			/**
			 * Appends the text, pads it with spaces up to len, and returns the larger of len and
			 * the text length. Starting from -1, the first text sets the width.
			 */
			private int print(Object o, int len) {
				String s = String.valueOf(o);
				int i = s.length();
				sb.append(s);
				// Shorter text is padded and the width stays; longer text widens the column for
				// later rows.
				if (i <= len) {
					while (i++ < len) {
						sb.append(' ');
					}
					return len;
				} else {
					return i;
				}
			}
			
			/**
			 * Indents by two spaces per ancestor, so a node two levels below a root starts with
			 * four spaces; reference nodes end with a colon.
			 */
			private String getName(Node nd) {
				StringBuilder name = new StringBuilder();
				Node p = (Node) nd.getParent();
				// Counts ancestors by walking up to the root.
				while(p != null) {
					name.append("  ");
					p = (Node) p.getParent();
				}
				name.append(nd.getName());
				if (nd.isReferenceNode()) {
					name.append(':');
				}
				return name.toString();
			}
			
			/**
			 * Unlike column 1 of the tree, which checks for GAUTOSAR, this calls any root "File"
			 * and uses the EClass name elsewhere; reference nodes are blank.
			 */
			private String getType(Node nd) {
				if (nd.isReferenceNode()) {
					return "";
				} else if (nd.getParent() == null /* file */) {
					return "File";
				} else {
					return nd.eObject().eClass().getName();
				}
			}
			
			/**
			 * Reference nodes get four spaces in place of a status marker.
			 */
			private String getAsciiArt(Node nd) {
				if (nd.isReferenceNode()) {
					return "    ";
				} else {
					return diffDetector.getStatus(nd.eObject()).getAsciiArt();
				}
			}
			
			private String getStatus(Node nd) {
				if (nd.isReferenceNode()) {
					return "    ";
				} else {
					return diffDetector.getStatus(nd.eObject()).getLabel();
				}
			}

			/**
			 * Writes one row: marker, then name, type and status padded to the current column
			 * widths, updating those widths as it goes.
			 */
			private void print(Node nd) {
				sb.append(getAsciiArt(nd));
				sb.append(' ');
				maxName = print(getName(nd), maxName);
				sb.append(' ');
				maxType = print(getType(nd), maxType);
				sb.append(' ');
				maxStat = print(getStatus(nd), maxStat);
			}
			
			/**
			 * Two passes: the first only measures column widths and its text is discarded; the
			 * second writes rows padded to those widths. With names "ab" and "abcd", the first
			 * pass sets the width to 4 and the second pads "ab" to 4.
			 */
			@Override
			public void run() {
				try {
					List<Node> sel = getElements();
					reset();
					// first pass computes the column widths
					for (Node nd : sel) {
						// Null entries are skipped, though the second pass still ends their row
						// with a newline.
						if (nd != null) {
							print(nd);
						}
					}
					// Only the text is thrown away; the widths measured in the first pass remain.
					sb.setLength(0);
					for (Node nd : sel) {
						if (nd != null) {
							print(nd);
						}
						// Every entry ends with a newline, including the last.
						sb.append("\n");
					}
					// The text goes to the clipboard as plain text, and the clipboard handle is
					// disposed right after use.
					Clipboard cb = new Clipboard(dlg.getShell().getDisplay());
					TextTransfer textTransfer = TextTransfer.getInstance();
					cb.setContents(new Object[] { sb.toString() }, new Transfer[] { textTransfer });
					cb.dispose();
				} finally {
					// Resets the buffer and widths even if copying fails, so the next run starts
					// clean.
					reset();
				}
			}

			/**
			 * Plain copy takes the current selection; the copy-all variant in run overrides this
			 * with every node.
			 */
			protected List<Node> getElements() {
				return f_tree.getSelections();
			}
			
			/**
			 * Offered only when there is a primary selection; the copy-all variant inherits this
			 * rule.
			 */
			@Override
			public int getVisibility() {
				return f_tree.getSelection() == null ? 3 : 1;
			}
		}
	}

}

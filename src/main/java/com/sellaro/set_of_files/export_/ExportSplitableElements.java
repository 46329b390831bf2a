/*
 * Lets the user pick AUTOSAR elements held in splitable features and moves them into a new .arxml
 * file inside the project. doRun gathers the GIdentifiable objects the context offers and opens
 * UI. UI shows the package tree in a checkable ExportTree, beside a folder field and a file-name
 * field. On OK, performOK builds bare copies of each checked element's container chain under one
 * root, moves the checked originals into those copies, saves the new resource as UTF-8 and
 * refreshes the workspace file. While auto-fill is on, the file name is generated from the checked
 * elements and kept in step with the tree.
 */
package com.sellaro.set_of_files.export_;

import com.sellaro.set_of_files.internal.Activator;
import com.sellaro.set_of_files.utils.AbstractScript;
import com.sellaro.set_of_files.utils.EObjectCopier;
import com.sellaro.set_of_files.utils.Util;
import com.sellaro.set_of_files.utils.nodes.EObjectNode;
import com.sellaro.set_of_files.utils.nodes.MergedArNode;
import com.sellaro.set_of_files.utils.ui.AbstractUI;
import com.sellaro.set_of_files.utils.ui.AutoGrayedTreeField;
import com.geensys.ab.common.ui.dialogs.ValidatingDialog;
import com.geensys.ecl.pluglet.scripting.context.ActionScriptContext;
import com.geensys.eclipse.dialogs.TextField;
import com.geensys.eclipse.dialogs.validators.ValueValidator;
import com.geensys.swt.actions.Action;

import gautosar.ggenericstructure.ginfrastructure.GARPackage;
import gautosar.ggenericstructure.ginfrastructure.GAUTOSAR;
import gautosar.ggenericstructure.ginfrastructure.GIdentifiable;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.artop.ecl.emf.util.EcoreResourceUtil;
import org.eclipse.core.filesystem.EFS;
import org.eclipse.core.filesystem.IFileStore;
import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.NullProgressMonitor;
import org.eclipse.emf.common.util.URI;
import org.eclipse.emf.ecore.EAttribute;
import org.eclipse.emf.ecore.EClass;
import org.eclipse.emf.ecore.EObject;
import org.eclipse.emf.ecore.EReference;
import org.eclipse.emf.ecore.EStructuralFeature;
import org.eclipse.emf.ecore.resource.Resource;
import org.eclipse.emf.ecore.xmi.XMLResource;
import org.eclipse.emf.workspace.util.WorkspaceSynchronizer;
import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.jface.dialogs.IMessageProvider;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.viewers.ArrayContentProvider;
import org.eclipse.jface.viewers.LabelProvider;
import org.eclipse.jface.window.Window;
import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.ui.dialogs.ListDialog;
import org.eclipse.ui.internal.ide.dialogs.FileFolderSelectionDialog;

public class ExportSplitableElements extends AbstractScript {

	/**
	 * Set only while getInterestingObjects runs and null otherwise; isInteresting then rejects
	 * every object.
	 */
	private Util util;
	
	/**
	 * Static, so the util it uses is its own inherited one, not the script's field above.
	 */
	static class UI extends AbstractUI {
		
		/**
		 * Static, so the folder stored on the last OK carries over to the next dialog. It is null
		 * before that, which validateDirectory rejects, so the project location is used.
		 */
		static String last_folder;
		
		class ArTree extends AutoGrayedTreeField<Node> {
			
			public ArTree(String label) {
				super(label, null, null);
				this.label = label;
				addColumn(colLabel(0), 300);
				addColumn(colLabel(1), 200);
				setHeaderVisible(true);
			}
			protected int getDefaultStyle() {
				return SWT.BORDER;
			}
			protected String colLabel(int num) {
				switch (num) {
				case 0:
					return "Object";
				case 1:
					return "Type";
				default:
					return "";
				}
			}
			public Node getParent(Node element) {
				return (Node) element.getParent();
			}
			public List<Node> getChildren(Node element) {
				return element.getChildren(true);
			}
			public List<Node> getChildrenFast(Node element) {
				return element.getChildren(false);
			}
			/**
			 * Column 1 is empty for reference nodes, "File" for a GAUTOSAR root and the EClass
			 * name otherwise.
			 */
			public String getText(int colIndex, Node element) {
				switch (colIndex) {
				case 0:
					return element.getName();
				case 1:
					if (element.isReferenceNode()) {
						return "";
					}
					return element.eObject() instanceof GAUTOSAR ? "File" : element.eObject().eClass().getName(); 
				default:
					return "";
				}
			}
			public Image getImage(Node element) {
				return element.getImage();
			}

			/**
			 * A non-checkable node with no state of its own takes its state from its nearest
			 * checkable ancestor: NONE if that ancestor is NONE, GRAYED otherwise, so content
			 * under a checked element shows grayed. Before stopping, the climb asks
			 * isCheckableElement about the null parent of a root, so overrides must accept null.
			 */
			protected TreeState getState(Node element) {
				TreeState state = super.getState(element);
				if (state == TreeState.NONE && !isCheckableElement(element)) {
					do {
						element = (Node) element.getParent();
						state = super.getState(element);						
						if (isCheckableElement(element)) {
							return state == TreeState.NONE ? state : TreeState.GRAYED;
						}
					} while (element != null);
					return TreeState.NONE;					
				}
				return state;
			}

			/**
			 * Sorts a copy, so the caller's list keeps its order; sorting uses Node.compareTo,
			 * which compares names.
			 */
			public void setValue(List<Node> list) {
				list = new ArrayList<Node>(list);
				Collections.sort(list);
				super.setValue(list);
			}
		}

		class ExportTree extends ArTree {
			public ExportTree(String label) {
				super(label);
				setCheckable(true);
			}
			/**
			 * Checkable means a real object, not a reference node, whose containing feature util
			 * reports as splitable; with no util nothing is checkable.
			 */
			public boolean isCheckableElement(Node element) {
				if (element == null || element.isReferenceNode()) {
					return false;
				} else {
					EObject o = element.eObject();
					if (util != null && util.isSplitableFeature(o.eContainingFeature())) {
						return true;
					} else {
						return false;
					}
				}
			}
			
			/**
			 * Top-level objects are never faded; others are faded when the feature holding them is
			 * not splitable (the reference itself for a reference node).
			 */
			protected boolean fadeElement(Node element) {
				if (element.eObject().eContainer() == null)
					return false;
				return !util.isSplitableFeature(element.isReferenceNode() ? element.eReference() : element.eObject().eContainingFeature());
			}

			/**
			 * Opens the parents of the initially preopened nodes, so those nodes become visible
			 * without being expanded.
			 */
			protected Set<Node> getInitialPreopen() {
				Set<Node> s = new HashSet<Node>();
				for(Node nd: super.getInitialPreopen()) {
					s.add((Node) nd.getParent());
				}
				return s;
			}
		}

		class Node extends MergedArNode<EObject> implements Comparable<Node> {
			public Node(EObject eObject) {
				super(eObject, UI.this.util);
			}
			@Override
			protected EObjectNode<EObject> newInstance() {
				return new Node(null);
			}
			@Override
			protected String getResourceName(Resource r) {
				// A resource is shown by the last segment of its URI, its file name.
				return r.getURI().lastSegment();
			}
			/**
			 * Leaves out MlData* classes and anything held in adminData, allExtensions or
			 * containedExtensions, so those never appear as children.
			 */
			@Override
			protected boolean isAcceptableAsChildren(EObject obj) {
				if (obj == null)
					return false;
				
				if (obj.eClass().getName().startsWith("MlData"))
					return false;
				
				String name = obj.eContainingFeature() != null ? obj.eContainingFeature().getName() : null;
				
				if ("adminData".equals(name) || "allExtensions".equals(name) || "containedExtensions".equals(name))
					return false;
				
				return true;
			}
			
			public Image getImage() {
				return isReferenceNode() ? folderImg : eObject() instanceof GAUTOSAR ? autosarFileImg : labelProvider.getImage(eObject());
			}
			
			public int compareTo(Node o) {
				return getName().compareTo(o.getName());
			}
			
			/**
			 * GAUTOSAR roots are refused as parents; every other candidate is left to
			 * MergedArNode.
			 */
			@Override
			protected boolean isAcceptableAsParent(EObject p) {
				if (p instanceof GAUTOSAR) {
					return false;
				}
				return super.isAcceptableAsParent(p);
			}
		}
		
		
		/**
		 * f_tree must exist before autoFileName runs, and f_folder before f_file is built; run and
		 * createFileField keep that order.
		 */
		ExportTree f_tree;
		TextField f_folder;
		TextField f_file;
		
		/**
		 * Elements checked when the dialog opens and again on Reset Choice; empty when the action
		 * was started on a project.
		 */
		Collection<GIdentifiable> init_sel;
		
		/**
		 * The first selected element goes to AbstractUI; the selection is reduced to its
		 * representatives for the initial check.
		 */
		protected UI(Collection<GIdentifiable> selection, boolean calledFromProject) {
			super(selection.iterator().next());
			List<GIdentifiable> emptyList = Collections.emptyList();
			init_sel = calledFromProject ? emptyList : util.getRepresentatives(selection);
		}

		
		public void run() {
			// The tree comes first because createFileField calls autoFileName, which reads f_tree.
			// last_folder is stored only on OK, before the split runs.
			createTreeField();
			createFileField();
			dlg = new ValidatingDialog(Display.getDefault().getActiveShell(), "Split...", "Select elements to split into new file", null, f_tree, f_folder, f_file) {
				protected int getShellStyle() {
					return super.getShellStyle() | SWT.SHELL_TRIM | SWT.MAX | SWT.RESIZE;
				}
			};
			if (dlg.open() == IDialogConstants.OK_ID) {
				last_folder = f_folder.getValue();
				performOK();
				MessageDialog.openInformation(Display.getDefault().getActiveShell(), "Information", f_tree.getCheckedElements().size() + " element(s) successfully splitted to: " + new File(f_folder.getValue(), f_file.getValue()));
			}
		}

		/**
		 * Returns null when the path is an existing directory inside the project location,
		 * otherwise a message. Containment is checked by walking getParentFile() on the normalized
		 * path (no "." or ".." segments). Any exception becomes its message.
		 */
		final String validateDirectory(String path) {
			try {
				if (path == null || path.trim().length() == 0) return "Empty path";
				File f = new File(path);
				if (!f.exists()) return "Path does not exists";
				if (!f.isDirectory()) return "Path is not a directory";
				// Example: project /ws/prj and path /ws/prj/out/../gen normalize to /ws/prj/gen.
				// The walk tries gen, then /ws/prj, which matches, so the result is null. A path
				// like /ws/other climbs to the file-system root and ends with the outside-project
				// message.
				File project = prj.getLocation().toFile();
				f = f.toPath().normalize().toFile();
				while (f != null) {
					if (f.equals(project)) return null;
					f = f.getParentFile();
				}
				return "Path is outside of project \"" + prj.getName() + "\"";
			} catch(Exception ex) {
				return ex.getMessage();
			}
		}
		
		private void createFileField() {
			// A null or stale last_folder falls back to the project location before the field is
			// built.
			if (validateDirectory(last_folder) != null) {
				last_folder = prj.getLocation().toOSString();
			}
			f_folder = new TextField("Folder", last_folder);
			f_folder.addAction(new Action.Stub("Browse") {
				public void run() {
					// Browse can run before the dialog has a shell, and then a new Shell is used.
					Shell shell = dlg == null ? new Shell() : dlg.getShell();
					// Lists folders only, rooted at the project location and starting at the
					// current field value. A CoreException while setting these is logged, and the
					// dialog still opens.
					FileFolderSelectionDialog dialog = new FileFolderSelectionDialog(shell, false, IResource.FOLDER);
					dialog.setTitle("Choose folder");
					dialog.setMessage("Content of project \"" + prj.getName() + "\"");

					try {
						dialog.setInput(EFS.getStore(prj.getLocationURI())); 
						dialog.setInitialSelection(EFS.getStore(new File(f_folder.getValue()).toURI()));
					} catch (CoreException e) {
						Activator.logAsError(e);
					}
					dialog.open();
					Object[] result = dialog.getResult();
					// Only the first result is used, turned into an absolute local path.
					if (result != null) {
						IFileStore f = (IFileStore)result[0];
						try {
							File localFile = f.toLocalFile(EFS.NONE, new NullProgressMonitor());
							f_folder.setValue(localFile.getAbsolutePath());
						} catch (CoreException e) {
							Activator.logAsError(e);
						}
					}
				}
			});
			f_folder.addAction(new Action.Stub("Reset Path", null, 3) {
				public void run() {
					// Restores the folder the field started with: the one stored on the last OK,
					// or the project location.
					f_folder.setValue(last_folder);
				}
			});
			f_folder.setValidator(new ValueValidator<String>("Invalid directory", IMessageProvider.ERROR) {
				public boolean isValid(String value) {
					String err = validateDirectory(value);
					if (err != null)
						setMessage(err);
					return err == null;
				}
			});
			f_file = new TextField("File", autoFileName());
			// Editing the name while auto-fill is on runs the action, which flips auto-fill off.
			// Writes from the tree listener set during_auto_file, so they keep it on.
			f_file.addPropertyChangeListener(new PropertyChangeListener() {
				@Override
				public void propertyChange(PropertyChangeEvent evt) {
					if (auto_fill_action.getBooleanState() && !during_auto_file) {
						auto_fill_action.run();
					}
				}
			});
			f_file.setValidator(new ValueValidator<String>() {
				public boolean isValid(String value) {
					if (value == null || value.trim().length() == 0) {
						setMessage("Enter a file name");
						setMessageType(IMessageProvider.ERROR);						
						return false;
					} else if (validateDirectory(f_folder.getValue()) == null) {
						// A free name gives INFORMATION and false while auto-fill is on, or else
						// goes to the extension check. createNewFile returning false means the
						// name is taken, and an exception supplies its own message; both of these
						// end as ERROR.
						File dir = new File(f_folder.getValue());
						File file = new File(dir, value);
						try {
							// probe that the file can be created, then remove it again
							if (file.createNewFile()) {
								file.delete();
								if (auto_fill_action.getBooleanState()) {
									setMessageType(IMessageProvider.INFORMATION);
									setMessage("Filename was automatically generated.");
									return false;
								} else {
									return validExtension(value);
								}
							} else {
								setMessage("File already exists");
							}
						} catch (Exception ex) {
							setMessage(ex.getMessage());
						}
						setMessageType(IMessageProvider.ERROR);
						return false;
					} else {
						// With an invalid folder only the extension is checked; the folder field
						// reports its own error.
						return validExtension(value);
					}
				}
				private boolean validExtension(String value) {
					// The check ignores case, so "Split.ARXML" passes; any other ending gives a
					// WARNING and false.
					if (value.toLowerCase().endsWith(".arxml")) {
						return true;
					} else {
						setMessageType(IMessageProvider.WARNING);
						setMessage("The prefered autosar extension is \".arxml\"");
						return false;
					}
				}
			});
			// Auto-fill starts off, so this run turns it on and writes a generated name into
			// f_file.
			f_file.addAction(auto_fill_action);
			if (!auto_fill_action.getBooleanState())
				auto_fill_action.run();
		}
		
		/**
		 * Toggles auto-fill. in_change blocks re-entry: turning auto-fill on sets f_file, whose
		 * listener sees it on and calls run again, and that call must not flip the state back.
		 */
		Action auto_fill_action = new Action.Stub("Auto", null, 36) {
			private boolean state = false;
			private boolean in_change = false;
			public boolean getBooleanState() {
				return state;
			}
			public String getToolTip() {
				return "Automatically generates file name";
			}
			 public void run() {
				if (!in_change) {
					try {
						in_change = true;
						state = !state;
						if (f_file != null) {
							if (state) {
								f_file.setValue(autoFileName());
							} else {
								f_file.refreshToolBar();
							}
						}
					} finally {
						in_change = false;
					}
				}
			}
		};
		/**
		 * True only while the tree listener writes a generated name, so the file field's listener
		 * does not take that write for a user edit.
		 */
		boolean during_auto_file = false;

		/**
		 * Names the file after the nearest container shared by all checked GIdentifiable elements,
		 * then makes the name unique in the chosen folder.
		 */
		final String autoFileName() {
			Set<GIdentifiable> parents = new HashSet<GIdentifiable>();
			for (Node nd: f_tree.getCheckedElements()) {
				if (nd.eObject() instanceof GIdentifiable) {
					parents.add((GIdentifiable)nd.eObject());
				}
			}
			// climb up until the checked elements share a single common container
			do {
				// Runs at least once, so a single checked element names the file after its
				// container, not itself. Example: checked A/B/x and A/C/y give {B, C}, then {A},
				// so "A". Containers that are not GIdentifiable drop out, and an empty set leaves
				// "default".
				List<GIdentifiable> list = new ArrayList<GIdentifiable>(parents);
				parents.clear();
				for(GIdentifiable id: list) {
					if (id.eContainer() instanceof GIdentifiable) {
						parents.add(util.getRepresentative((GIdentifiable)id.eContainer()));
					}
				}
			} while (parents.size() > 1);
			String ext = ".arxml";
			String name = "default";
			if (parents.size() == 1) {
				name = parents.iterator().next().gGetShortName();
			}
			if (validateDirectory(f_folder.getValue()) == null) {
				File dir = new File(f_folder.getValue());
				String base = name;
				int cpt = 0;
				// Suffixes count up while the name is taken: A.arxml exists → A_1.arxml, then
				// A_2.arxml. An invalid folder skips this check.
				while(new File(dir, name + ext).exists()) {
					name = base + "_" + (++cpt);
				}
			}
			return name + ext;
		}
		
		private void createTreeField() {
			f_tree = new ExportTree("");
			f_tree.setMultiple(true);
			
			List<Node> roots = new ArrayList<Node>();
			// Roots are the packages util.getMergedRootPackages returns for context; setValue
			// sorts them by name.
			for(GARPackage pkg: util.getMergedRootPackages(context)) {
				roots.add(new Node(pkg));
			}
			f_tree.setValue(roots);
			
			// The initial check comes from init_sel; those nodes are also selected and scrolled
			// into view.
			List<Node> sel = new ArrayList<Node>();
			for(GIdentifiable id: init_sel) {
				sel.add(new Node(id));
			}
			f_tree.setCheckedElements(sel);
			f_tree.setSelectionsAndMakeVisible(sel);
			
			f_tree.setMultiple(true);
			f_tree.setNumLines(15);
			f_tree.setValidator(new ValueValidator<List<Node>>() {
				// Returns false in both branches; only the message and its type change with the
				// number of checked elements.
				public boolean isValid(List<Node> value) {
					int size = f_tree.getCheckedElements().size();
					if (size > 0) {
						setMessage(size + " element" + (size > 1 ? "s" : "") + " checked");
						setMessageType(IMessageProvider.INFORMATION);						
					} else {
						setMessage("Choose at lease one element to split");
						setMessageType(IMessageProvider.ERROR);
					}
					return false;
				}
			});
			

			f_tree.addAction(new Action.Stub(null, null, 3) {
				public void run() {
					// Works from the focused node: if it is checked, every selected node is
					// unchecked; otherwise every selected node is checked. The label and
					// visibility below follow the same node.
					Node sel = f_tree.getSelection();
					HashSet<Node> set = new HashSet<Node>(f_tree.getCheckedElements());
					if (set.contains(sel)) {
						set.removeAll(f_tree.getSelections());
					} else {
						set.addAll(f_tree.getSelections());
					}
					f_tree.setCheckedElements(new ArrayList<Node>(set));
				}
				public String getLabel() {
					Node sel = f_tree.getSelection();
					if (f_tree.getCheckedElements().contains(sel))
						return "Uncheck";
					else
						return "Check";
				}
				public int getVisibility() {
					Node sel = f_tree.getSelection();
					return f_tree.isCheckableElement(sel) ? 1 : 3;
				}
			});
			f_tree.addAction(new Action.Stub("Reset Choice", null, 4) {
				public void run() {
					// Rebuilds nodes from init_sel, bringing back the check state the dialog
					// opened with.
					List<Node> sel = new ArrayList<Node>();
					for(GIdentifiable id: init_sel) {
						sel.add(new Node(id));
					}
					f_tree.setCheckedElements(sel);
					f_tree.refresh(true);
				}
			});
			f_tree.addAction(new Action.Stub(null, null, 132));
			f_tree.addAction(new Action.Stub(null, null, 132));
			
			
			f_tree.addAction(new Action.Stub("Choose All", null, 4) {
				public void run() {
					f_tree.setCheckedElements(f_tree.getAllCheckableElements());
				}
			});
			f_tree.addAction(new Action.Stub("Choose None", null, 4) {
				public void run() {
					f_tree.setCheckedElements(Collections.<Node>emptyList());
				}
			});
			f_tree.addAction(new Action.Stub(null, null, 132));
			f_tree.addAction(new Action.Stub(null, null, 132));
			
			
			f_tree.addAction(new Action.Stub("Expand All", null, 4) {
				public void run() {
					f_tree.open(f_tree.getAllCheckableElements());
				}
			});
			f_tree.addAction(new Action.Stub("Collapse All", null, 4) {
				public void run() {
					f_tree.closeAll();
				}
			});
			f_tree.addAction(new Action.Stub(null, null, 132));
			f_tree.addAction(new Action.Stub(null, null, 132));
			f_tree.addAction(new Action.Stub("Show Checked", null, 4) {
				public void run() {
					f_tree.closeAll();
					f_tree.setSelectionsAndMakeVisible(f_tree.getCheckedElements());
				}
			});
			f_tree.addAction(new Action.Stub("Show Checkables", null, 4) {
				public void run() {
					// Opens only the parents, so the checkables show without being expanded.
					Set<Node> set = new HashSet<Node>();
					for(Node nd: f_tree.getAllCheckableElements()) {
						set.add((Node) nd.getParent());
					}
					f_tree.open(new ArrayList<Node>(set));
				}				
			});
			
			f_tree.addAction(new Action.Stub(null, null, 129));			
			// Changes the selection, not the check state.
			f_tree.addAction(new Action.Stub("Select All", null, 3) {
				public void run() {
					f_tree.setSelections(f_tree.getAllCheckableElements());
				}
			});
			f_tree.addAction(new SelectReferencedAction("Select Referenced", null, 3));
			f_tree.addAction(new SelectSameTypeAction("Select Same Type...", null, 3));
			
			// While auto-fill is on, every tree change regenerates the file name. during_auto_file
			// stops the file listener from switching auto-fill off.
			f_tree.addPropertyChangeListener(new PropertyChangeListener() {
				public void propertyChange(PropertyChangeEvent evt) {
					if (auto_fill_action.getBooleanState()) {
						try {
							during_auto_file = true;
							f_file.setValue(autoFileName());
						} finally {
							during_auto_file = false;
						}
					}
				}
			});
		}
		
		/**
		 * True only for a non-empty list whose nodes are all checkable; an empty list gives false.
		 */
		private boolean allCheckable(List<Node> list) {
			for(Node id: list) {
				if (!f_tree.isCheckableElement(id))
					return false;
			}
			return list.size() > 0;
		}

		/**
		 * Works in two passes over the checked elements. The first builds shallow copies of every
		 * ancestor, linked into one chain per element. The second adds the originals to the copied
		 * parents.
		 */
		private void performOK() {
			Copier copier = new Copier();
			EObject root = null;
			// shallow-copy the container chain of every checked element
			for(Node nd: f_tree.getCheckedElements()) {
				GIdentifiable id = (GIdentifiable)nd.eObject();
				EStructuralFeature feat = id.eContainingFeature();
				EObject childCopy = null;
				EObject parent = id.eContainer();
				// top is the root copy made while handling earlier elements; it is null for the
				// first.
				EObject top = root;
				// Trace: for x in P/Q under file root R, Q gets copy Q'; P gets P', and Q' is
				// added to it through Q's containing feature; R gets R'. A later y in P/Z under
				// file root S finds P' in copier and adds Z' to it, and S reuses R'. Each walk
				// ends with root holding the copy of the outermost container.
				while(parent != null) {
					root = copier.get(parent);
					if (root == null) {
						// the roots of all files share one copy, the one the new resource gets
						root = parent.eContainer() == null && top != null ? top : copier.shallowCopy(parent);
						if (parent instanceof GIdentifiable) {
							// Every representative of the parent maps to the same copy, so
							// equivalent containers from other files share one copy instead of
							// getting a copy each.
							for(GIdentifiable other: util.getAllRepresentatives((GIdentifiable)parent)) {
								copier.put(other, root);
							}
						}
					}
					// The first level has no child copy yet; the checked element itself goes in
					// during the second pass.
					if (childCopy != null) {
						eSet(root, feat, childCopy);
					}
					feat = parent.eContainingFeature();
					parent = parent.eContainer();
					childCopy = root;
				}
			}
			// Reached when no checked element has a container, including when none is checked.
			if (root == null) {
				throw new RuntimeException("Root==null in copy!");
			}
			
			StringBuilder sb = new StringBuilder();
			
			// build the workspace-relative path of the target file
			File project = prj.getLocation().toFile();
			File f = new File(f_folder.getValue(), f_file.getValue());
			// Example: project /ws/prj, folder /ws/prj/out and file a.arxml give "/out/a.arxml"
			// and the URI platform:/resource/prj/out/a.arxml. This relies on the folder lying
			// inside the project, which validateDirectory enforces.
			while(f != null && !f.equals(project)) {
				sb.insert(0, f.getName()).insert(0, '/');
				f = f.getParentFile();
			}
			
			URI uri = URI.createPlatformResourceURI(prj.getFullPath() + sb.toString(), true);
			// The content type is the release descriptor's default.
			Resource res = ed.getResourceSet().createResource(uri, autosarReleaseDescriptor.getDefaultContentTypeId());
			res.getContents().add(root);
			// move the checked elements into the copied containers
			for(Node nd: f_tree.getCheckedElements()) {
				GIdentifiable id = (GIdentifiable)nd.eObject();
				EObject parent = id.eContainer();
				EObject copiedParent = copier.get(parent);
				EStructuralFeature feat = id.eContainingFeature();
				// The feature is a containment, so adding the original to the copy takes it out of
				// its old container: the element is moved, not copied.
				eSet(copiedParent, feat, id);
			}
			// Called after both passes, once every copy is linked; Copier's copyReference override
			// returns without doing anything.
			copier.copyReferences();
			// The default options are copied into a new map, so UTF-8 is forced without changing
			// the shared defaults.
			HashMap<Object, Object> options = new HashMap<Object, Object>(EcoreResourceUtil.getDefaultSaveOptions());
			options.put(XMLResource.OPTION_ENCODING, "UTF-8"); //$NON-NLS-1$
			EcoreResourceUtil.saveModelResource(res, options);
			// When the resource maps to a workspace file, that file is refreshed so the workspace
			// sees it; a failure is only logged.
			IFile file = WorkspaceSynchronizer.getFile(res);
			if (file != null) {
				try {
					file.refreshLocal(IResource.DEPTH_ZERO, new NullProgressMonitor());
				} catch (CoreException e) {
					Activator.logAsError(e);
				}
			}
		}

		/**
		 * Many-valued features get the value appended to their collection; single-valued ones are
		 * overwritten.
		 */
		private void eSet(EObject obj, EStructuralFeature feat, Object value) {
			if (feat.isMany()) {
				@SuppressWarnings("unchecked")
				Collection<Object> col = (Collection<Object>)obj.eGet(feat);
				col.add(value);
			} else {
				obj.eSet(feat, value);
			}
		}

		protected class SelectReferencedAction extends Action.Stub {
			protected SelectReferencedAction(String label, Image image, int style) {
				super(label, image, style);
			}
			/**
			 * Takes the objects that collectAllReferenced finds from the selection and selects,
			 * for each, its nearest checkable node (the object's own node if that is checkable).
			 * Objects with no checkable ancestor are dropped.
			 */
			public void run() {
				Set<EObject> source = new HashSet<EObject>();
				for(Node nd: f_tree.getSelections()) {
					if (nd != null) {
						source.add(nd.eObject());
					}
				}
				Set<Node> refs = new HashSet<Node>();
				for(EObject o: collectAllReferenced(source, true, new HashSet<EObject>())) {
					Node nd = new Node(o);
					while(nd != null && !f_tree.isCheckableElement(nd)) {
						nd = (Node) nd.getParent();
					}
					if (nd != null) {
						refs.add(nd);
					}
				}
				f_tree.setSelectionsAndMakeVisible(new ArrayList<Node>(refs));
			}
			/**
			 * Shown only when the selection is non-empty and every selected node is checkable.
			 */
			public int getVisibility() {
				return allCheckable(f_tree.getSelections()) ? 1 : 3;
			}
		}

		protected class SelectSameTypeAction extends Action.Stub {
			/**
			 * The focused element's type and its supertypes, each with its depth, kept in
			 * depth-first visiting order.
			 */
			Map<EClass, Integer> types = new LinkedHashMap<EClass, Integer>();
			protected SelectSameTypeAction(String label, Image image, int style) {
				super(label, image, style);
			}
			/**
			 * Artop classes are left out but still climbed through, and the first depth recorded
			 * wins. For C with supertypes B then D, where B extends A, the order is C 0, B 1, A 2,
			 * D 1.
			 */
			private void classes(EClass cls, int depth) {
				if (!Util.isArtopClass(cls)) {
					if (!types.containsKey(cls)) {
						types.put(cls, depth);
					}
				}
				for(EClass c: cls.getESuperTypes()) {
					classes(c, depth + 1);
				}
			}
			public void run() {
				Node sel = f_tree.getSelection();
				types.clear();
				classes(sel.eObject().eClass(), 0);
				
				ListDialog listDlg = new ListDialog(dlg.getShell());
				listDlg.setInput(types.keySet());
				listDlg.setInitialElementSelections(Arrays.asList(new EClass[]{sel.eObject().eClass()}));
				listDlg.setContentProvider(new ArrayContentProvider());
				listDlg.setLabelProvider(new LabelProvider() {
					// Indents two spaces per depth, so a depth-2 type shows four spaces before its
					// name.
					public String getText(Object element) {
						EClass cls = (EClass) element;
						Integer depth = types.get(cls);
						StringBuilder sb = new StringBuilder();
						int i = depth;
						while(--i >= 0) {
							sb.append("  ");
						}
						sb.append(cls.getName());
						return sb.toString();
					}
				});
				listDlg.setMessage("Select the type of objects to select:");
				listDlg.setTitle("Selection required");
				if (listDlg.open() == Window.OK) {
					// Only the first chosen type is used. Every checkable node whose class is that
					// type or a subtype is selected, replacing the current selection.
					EClass cls = (EClass)listDlg.getResult()[0];
					List<Node> newSel = new ArrayList<Node>();
					for(Node id: f_tree.getAllCheckableElements()) {
						if (cls.isSuperTypeOf(id.eObject().eClass())) {
							newSel.add(id);
						}
					}
					f_tree.setSelections(newSel);
				}
			}
			public int getVisibility() {
				Node sel = f_tree.getSelection();
				return f_tree.isCheckableElement(sel) ? 1 : 3;
			}
		}
		
		
	}
	
	/**
	 * Copies keep only the shortName and uuid attributes; references and extensions are skipped.
	 * The container copies in the new file therefore carry identity only, with no other content.
	 */
	private static class Copier extends EObjectCopier {
		private static final long serialVersionUID = 1L;
		
		protected void copyReference(EReference eReference, EObject eObject, EObject copyEObject) {
			return;
		}
		protected void copyAttribute(EAttribute eAttribute, EObject eObject, EObject copyEObject) {
			String name = eAttribute.getName();
			if ("shortName".equals(name) || "uuid".equals(name)) {
				super.copyAttribute(eAttribute, eObject, copyEObject);
			}
		}
		
		protected void copyExtension(GIdentifiable src, GIdentifiable dst) {
			return;
		}
	}
	
	/**
	 * When started on a project, UI checks nothing at first. An empty filtered selection only
	 * shows a warning.
	 */
	public void doRun(ActionScriptContext sc) {
		Collection<GIdentifiable> c = Util.filter(getInterestingObjects(sc, -1), GIdentifiable.class);
		if (c.size() > 0) {
			new UI(c, sc.selectionMatches(IProject.class)).runAndDispose();
		} else {
			new MessageDialog(Display.getDefault().getActiveShell(),
					"Warning", null, "\nAction not executed: Selection is not valid", MessageDialog.WARNING, new String[] { "Ok" }, 0).open();
		}
	}

	/**
	 * Always offered; whether the selection fits is decided in doRun.
	 */
	public boolean isActivable(ActionScriptContext sc) {
		return true;
	}

	public void initialize(ActionScriptContext sc) {
		super.initialize(sc);
		sc.setCategory("AB Tools");
		sc.setLabel("Reorganize/Split Elements...");
		sc.setImageDescriptor(Activator.getImageDescriptor("/icons/split.ico"));
	}
	
	
	/**
	 * An object counts only when it is GIdentifiable and held in a splitable feature; outside
	 * getInterestingObjects util is null, so the result is false.
	 */
	protected boolean isInteresting(Object o) {
		if (util != null && o instanceof GIdentifiable && util.isSplitableFeature(((EObject)o).eContainingFeature())) {
			return true;
		} else {
			return false;
		}
	}
	
	/**
	 * Creates util for the length of the call so isInteresting can use it, and clears it in
	 * finally even when super throws.
	 */
	protected Collection<Object> getInterestingObjects(
			ActionScriptContext sc, int max) {
		try {
			util = new Util();
			return super.getInterestingObjects(sc, max);
		} finally {
			util = null;
		}
	}
	
}

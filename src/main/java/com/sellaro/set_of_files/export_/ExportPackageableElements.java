/*
 * Exports a user-chosen set of AUTOSAR packageable elements, with their chain of containing
 * packages, into one ARXML file. doRun keeps the identifiable objects of the selection and opens
 * UI. UI's tree merges same-named packages of all files through their representatives, and starts
 * with the packageable elements holding the selected objects checked. On OK, performOK copies the
 * checked elements with a Copier that maps same-named packages and all AUTOSAR roots onto one copy
 * each. It then saves the copied root as UTF-8 and refreshes the workspace above prj. Copier skips
 * the containedExtensions containment and, when it has a manager, refuses the extensions named as
 * user attributes.
 */
package com.sellaro.set_of_files.export_;

import com.sellaro.set_of_files.internal.Activator;
import com.sellaro.set_of_files.utils.AbstractScript;
import com.sellaro.set_of_files.utils.EObjectCopier;
import com.sellaro.set_of_files.utils.Util;
import com.sellaro.set_of_files.utils.ui.AbstractUI;
import com.sellaro.set_of_files.utils.ui.AutoGrayedTreeField;
import com.sellaro.userattributes.gautosar.UserAttributeMgr;
import com.geensys.ab.common.ui.dialogs.ValidatingDialog;
import com.geensys.ecl.pluglet.scripting.context.ActionScriptContext;
import com.geensys.eclipse.dialogs.TextField;
import com.geensys.eclipse.dialogs.validators.ValueValidator;
import com.geensys.swt.actions.Action;

import gautosar.ggenericstructure.ginfrastructure.GARPackage;
import gautosar.ggenericstructure.ginfrastructure.GAUTOSAR;
import gautosar.ggenericstructure.ginfrastructure.GIdentifiable;
import gautosar.ggenericstructure.ginfrastructure.GPackageableElement;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import org.artop.aal.common.resource.impl.AutosarResourceSetImpl;
import org.artop.ecl.emf.util.EcoreResourceUtil;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.NullProgressMonitor;
import org.eclipse.emf.common.util.URI;
import org.eclipse.emf.ecore.EObject;
import org.eclipse.emf.ecore.EReference;
import org.eclipse.emf.ecore.resource.Resource;
import org.eclipse.emf.ecore.util.EcoreUtil;
import org.eclipse.emf.workspace.util.WorkspaceSynchronizer;
import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.jface.dialogs.IMessageProvider;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.FileDialog;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.ui.statushandlers.StatusManager;

/**
 * Job exporting the checked packageable elements, with their package chain, into one ARXML file.
 */
public class ExportPackageableElements extends AbstractScript {

	static class UI extends AbstractUI {
		AutoGrayedTreeField<GIdentifiable> f_tree;
		TextField f_file;
		/**
		 * Representatives of the elements checked when the dialog opens; Reset Choice checks them
		 * again.
		 */
		Collection<? extends GIdentifiable> init_sel;

		/**
		 * The selection must not be empty. Its packageable elements (or those holding the selected
		 * objects) start checked, except when called from a project.
		 */
		UI(Collection<GIdentifiable> selection, boolean calledFromProject) {
			// The selection must be non-empty, otherwise next() throws NoSuchElementException;
			// doRun only builds UI when its filtered selection has at least one element.
			super(selection.iterator().next());
			List<GIdentifiable> sel = new ArrayList<GIdentifiable>();
			// Called from a project, the loop runs over an empty list, so nothing starts checked.
			for (GIdentifiable id : calledFromProject ? Collections.<GIdentifiable>emptyList() : selection) {
				EObject o = id;
				// Climbs the containers until it reaches a packageable element, so an object
				// nested inside an element selects that element. If the top is reached without
				// one, o ends null and that object adds nothing.
				while (o != null && !(o instanceof GPackageableElement))
					o = o.eContainer();
				if (o != null)
					sel.add((GIdentifiable) o);
			}
			// The tree shows representatives (see getChildren), so the initial checks are mapped
			// to representatives too, to match the tree's elements.
			init_sel = util.getRepresentatives(sel);
		}

		/**
		 * Children in the merged view: the merged root packages of all files for null; for a
		 * package, the packages and packageable elements of all its representatives (same-named
		 * ones shown once); none otherwise. Sorted when ordered is true.
		 */
		List<GIdentifiable> getChildren(GIdentifiable element, boolean ordered) {
			// A LinkedHashSet keeps a representative reached from several same-named packages only
			// once, in first-seen order, before order sorts it when asked.
			Set<GIdentifiable> children = new LinkedHashSet<GIdentifiable>();
			if (element == null) {
				children.addAll(util.getMergedRootPackages(context));
			} else if (element instanceof GARPackage) {
				// Contents are gathered from every representative, so a package spread over
				// several files lists what all of those files hold under it.
				for (GIdentifiable rep : util.getAllRepresentatives(element)) {
					for (EObject o : rep.eContents()) {
						if (o instanceof GARPackage || o instanceof GPackageableElement)
							children.add(util.getRepresentative((GIdentifiable) o));
					}
				}
			}
			return order(children, ordered);
		}

		@Override
		public void run() {
			f_tree = new ElementTree("");
			f_tree.setCheckable(true);
			f_tree.setMultiple(true);
			f_tree.addColumn("Short Name", 250);
			f_tree.addColumn("Type", 200);
			f_tree.addColumn("File", 150);
			f_tree.addColumn("Folder", 150);
			f_tree.setHeaderVisible(true);
			f_tree.setNumLines(15);
			// The roots are the merged root packages, sorted.
			f_tree.setValue(getChildren(null, true));
			// Passes a copy, so the tree's list is not init_sel itself.
			f_tree.setCheckedElementsAndMakeVisible(new ArrayList<GIdentifiable>(init_sel));
			f_tree.setValidator(new CheckedValidator());
			f_tree.addAction(new ResetChoiceAction("Reset Choice"));
			f_tree.addAction(new ChooseAllAction("Choose All"));
			f_tree.addAction(new ChooseNoneAction("Choose None"));

			f_file = new TextField("File", "");
			f_file.addAction(new Action.Stub("Browse") {
				public void run() {
					// Uses the dialog's shell as parent when the dialog exists, else a new shell.
					FileDialog dialog = new FileDialog(dlg != null ? dlg.getShell() : new Shell(), SWT.SAVE);
					dialog.setText("Select file where to save");
					String f = dialog.open();
					if (f != null)
						f_file.setValue(f);
				}
			});
			f_file.setValidator(new ValueValidator<String>("Enter a file name", IMessageProvider.ERROR) {
				public boolean isValid(String value) {
					return value != null && value.trim().length() > 0;
				}
			});

			// The tree comes first and the file field second, and both are validated by the
			// dialog.
			dlg = new ValidatingDialog(Display.getDefault().getActiveShell(), "Export Packageable Elements...",
					"Select packageable elements to export", null, f_tree, f_file) {
				protected int getShellStyle() {
					// Adds the trim and maximize styles, so the dialog can be resized and
					// maximized.
					return super.getShellStyle() | SWT.SHELL_TRIM | SWT.MAX;
				}
			};
			// performOK runs only on OK. Any exception from it is caught below, so the success
			// message is skipped.
			if (dlg.open() == IDialogConstants.OK_ID) {
				try {
					performOK();
					MessageDialog.openInformation(Display.getDefault().getActiveShell(), "Information", f_tree.getCheckedElements().size()
							+ " element(s) successfully exported to: " + f_file.getValue());
				} catch (Exception e) {
					// StatusManager.LOG records the error, and BLOCK shows it to the user in a
					// modal dialog.
					Activator.logAsError(e, StatusManager.LOG | StatusManager.BLOCK);
				}
			}
		}

		/**
		 * Copies the checked elements with their package chain and saves the copy into the chosen
		 * file.
		 */
		private void performOK() throws IOException, CoreException {
			// A null manager keeps every extension, user attributes included.
			Copier copier = new Copier(null) {
				private static final long serialVersionUID = 1L;

				// Same-named packages of all files, and all AUTOSAR roots, share one copy, so the
				// file gets a single root.
				protected EObject getForCopyHierarchy(EObject obj) {
					// Example: if package P of file 1 is already copied and an element under P of
					// file 2 needs its container, getAllRepresentatives of file 2's P includes
					// file 1's P. That is a key of the map, so its copy is reused and both
					// elements end up under one P.
					if (obj instanceof GIdentifiable) {
						for (GIdentifiable rep : util.getAllRepresentatives((GIdentifiable) obj)) {
							if (containsKey(rep))
								return get(rep);
						}
					} else if (obj instanceof GAUTOSAR) {
						// Only one GAUTOSAR copy can exist, so all copied hierarchies share one
						// root.
						for (EObject copy : values()) {
							if (copy instanceof GAUTOSAR)
								return copy;
						}
					}
					return super.getForCopyHierarchy(obj);
				}
			};
			for (GIdentifiable id : f_tree.getCheckedElements())
				copier.copy(id);
			// References are copied after every checked element is in the copier, so all copies
			// exist when references are mapped.
			copier.copyReferences();
			copier.copyContainers();
			// The content type comes from the release descriptor, so the file is written in that
			// AUTOSAR release's format.
			Resource res = new AutosarResourceSetImpl().createResource(URI.createFileURI(f_file.getValue()),
					autosarReleaseDescriptor.getDefaultContentTypeId());
			for (GIdentifiable id : f_tree.getCheckedElements())
				res.getContents().add(EcoreUtil.getRootContainer(copier.get(id)));
			// The defaults are copied into a new map, so adding the encoding leaves the map
			// returned by getDefaultSaveOptions unchanged.
			HashMap<Object, Object> options = new HashMap<Object, Object>(EcoreResourceUtil.getDefaultSaveOptions());
			options.put("ENCODING", "UTF-8");
			res.save(options);
			// Refreshes everything under prj's parent to full depth, so a file saved inside it
			// shows in the workspace.
			prj.getParent().refreshLocal(IResource.DEPTH_INFINITE, new NullProgressMonitor());
		}

		class ElementTree extends AutoGrayedTreeField<GIdentifiable> {
			ElementTree(String name) {
				super(name);
			}
			protected int getDefaultStyle() {
				return SWT.BORDER;
			}
			@Override
			public List<GIdentifiable> getChildren(GIdentifiable element) {
				// Sorted children are used for display; getChildrenFast skips the sorting.
				return UI.this.getChildren(element, true);
			}
			@Override
			protected Collection<GIdentifiable> getChildrenFast(GIdentifiable element) {
				return UI.this.getChildren(element, false);
			}
			public GIdentifiable getParent(GIdentifiable element) {
				// The parent is the representative of the container, matching the merged tree; an
				// element whose container is not identifiable is a root and gets null.
				return (element.eContainer() instanceof GIdentifiable ? util.getRepresentative((GIdentifiable)element.eContainer()) : null);
			}
			@Override
			public boolean isCheckableElement(GIdentifiable element) {
				// Only packageable elements can be checked, so packages are just for navigating.
				return element instanceof GPackageableElement;
			}
			public String getText(int colIndex, GIdentifiable element) {
				switch (colIndex) { 
				case 0 : return element.gGetShortName();
				// The Type column is the model class name of the element.
				case 1 : return element.eClass().getName();
				case 2 : 
					return element.eResource().getURI().lastSegment();
				case 3 : 
					// The Folder column is the project-relative path of the folder holding the
					// element's workspace file.
					return WorkspaceSynchronizer.getFile(element.eResource()).getParent().getProjectRelativePath().toString();
				default : return "";
				}
			}
			public Image getImage(GIdentifiable element) {
				return labelProvider.getImage(element);
			}

		}

		class CheckedValidator extends ValueValidator<List<GIdentifiable>> {
			@Override
			public boolean isValid(List<GIdentifiable> value) {
				// Counts the tree's checked elements instead of reading value.
				int size = f_tree.getCheckedElements().size();
				if (size>0) {
					setMessage(size + " element"+(size>1?"s":"")+" selected");
					setMessageType(IMessageProvider.INFORMATION);
				} else {
					setMessage("Choose at lease one element to export");
					setMessageType(IMessageProvider.ERROR);
				}
				// Always answers false, so its message is always reported. The message type is
				// what differs: INFORMATION when at least one element is checked, ERROR when none
				// is.
				return false;
			}
		}

		class ResetChoiceAction extends Action.Stub {
			ResetChoiceAction(String name) { super(name); }
			public void run() {
				// Hands the tree a fresh list built from init_sel, so later edits to that list leave
				// init_sel unchanged.
				f_tree.setCheckedElements(new ArrayList<GIdentifiable>(init_sel));
				// Refreshes the tree so the restored checks show.
				f_tree.refresh(true);
			}
		}

		class ChooseNoneAction extends Action.Stub {
			ChooseNoneAction(String name) { super(name); }

			public void run() {
				f_tree.setCheckedElements(Collections.<GIdentifiable>emptyList());
			}
		}

		class ChooseAllAction extends Action.Stub {
			ChooseAllAction(String name) { super(name); }

			public void run() {
				// Checks every element the tree can check, that is, every packageable element it
				// holds.
				f_tree.setCheckedElements(f_tree.getAllCheckableElements());
			}
		}
	}

	/**
	 * Copier of the exported elements; drops the user attributes from the copies when it has a
	 * manager.
	 */
	public static class Copier extends EObjectCopier {
		private static final long serialVersionUID = 1L;

		/**
		 * Null means no extension is refused.
		 */
		private final UserAttributeMgr userAttributeMgr;

		/**
		 * @param userAttributeMgr manager of the user attributes to drop, or null to keep them
		 */
		public Copier(UserAttributeMgr userAttributeMgr) {
			this.userAttributeMgr = userAttributeMgr;
		}

		/**
		 * The extensions are left to copyExtension, which drops the refused ones.
		 */
		@Override
		protected void copyContainment(EReference eReference, EObject eObject, EObject copyEObject) {
			// The containedExtensions containment is not copied by the containment copy;
			// extensions go through copyExtension, which consults canCopyExtension.
			if (!"containedExtensions".equals(eReference.getName()))
				super.copyContainment(eReference, eObject, copyEObject);
		}

		@Override
		protected boolean canCopyExtension(GIdentifiable src, String name) {
			// With no manager every name passes. With one, a name the manager reports as a user
			// attribute is refused.
			return userAttributeMgr == null || !userAttributeMgr.isUserAttribute(name);
		}
	}

	@Override
	public void initialize(ActionScriptContext sc) {
		sc.setCategory("AB Tools");
		sc.setLabel("Export Packageable Elements...");
		sc.setImageDescriptor(Activator.getImageDescriptor("/icons/export.ico"));
	}

	@Override
	protected boolean isInteresting(Object o) {
		return o instanceof GIdentifiable;
	}

	@Override
	protected void doRun(ActionScriptContext sc) {
		// Keeps the GIdentifiable objects of the interesting ones, that is, of those accepted by
		// isInteresting.
		Collection<GIdentifiable> c = Util.filter(getInterestingObjects(sc, -1), GIdentifiable.class);
		// With an empty result only a warning is shown, which also keeps UI's constructor from
		// failing on an empty selection.
		if (c.size() > 0)
			new UI(c, sc.selectionMatches(IProject.class)).runAndDispose();
		else
			new MessageDialog(Display.getDefault().getActiveShell(), "Warning", null, "\nAction not executed: Selection is not valid",
					MessageDialog.WARNING, new String[] { "Ok" }, 0).open();
	}

	@Override
	public boolean isActivable(ActionScriptContext sc) {
		// The action is always offered; doRun checks the selection instead.
		return true;
	}
}

// Stand-in for the host application (not served); see README.
package stubs.host;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.stream.Stream;

import org.artop.aal.common.metamodel.AutosarReleaseDescriptor;
import org.artop.aal.workspace.natures.AutosarNature;
import org.artop.aal.workspace.preferences.AutosarPreferenceUtil;
import org.artop.ecl.emf.util.EcorePlatformUtil;
import org.artop.ecl.emf.util.EcoreResourceUtil;
import org.artop.ecl.emf.util.WorkspaceEditingDomainUtil;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IProjectDescription;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.resources.IWorkspace;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Platform;
import org.eclipse.core.runtime.Status;
import org.eclipse.emf.ecore.EObject;
import org.eclipse.emf.ecore.resource.Resource;
import org.eclipse.emf.workspace.util.WorkspaceSynchronizer;
import org.eclipse.equinox.app.IApplication;
import org.eclipse.equinox.app.IApplicationContext;
import org.eclipse.jface.action.Action;
import org.eclipse.jface.action.ICoolBarManager;
import org.eclipse.jface.action.IMenuManager;
import org.eclipse.jface.action.MenuManager;
import org.eclipse.jface.action.ToolBarContributionItem;
import org.eclipse.jface.action.ToolBarManager;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.viewers.TreePath;
import org.eclipse.jface.viewers.TreeSelection;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.widgets.Display;
import org.eclipse.ui.ISharedImages;
import org.eclipse.ui.IWorkbench;
import org.eclipse.ui.IWorkbenchWindow;
import org.eclipse.ui.PartInitException;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.actions.ActionFactory;
import org.eclipse.ui.application.ActionBarAdvisor;
import org.eclipse.ui.application.IActionBarConfigurer;
import org.eclipse.ui.application.IWorkbenchConfigurer;
import org.eclipse.ui.application.IWorkbenchWindowConfigurer;
import org.eclipse.ui.application.WorkbenchAdvisor;
import org.eclipse.ui.application.WorkbenchWindowAdvisor;
import org.eclipse.ui.ide.IDE;
import org.eclipse.ui.plugin.AbstractUIPlugin;

import com.geensys.commons.treeviewer.TreeViewerUtil;
import com.geensys.ecl.pluglet.scripting.iscript.IActionScript;

/**
 * Application stubs.host: imports the folders given as arguments as AUTOSAR projects and opens the
 * model explorer. Arguments: folders, -select AUTOSAR-path-or-project (repeatable), -script label.
 */
public class Host implements IApplication {
	final List<File> folders = new ArrayList<File>();
	final List<String> select = new ArrayList<String>();
	String script;

	@Override
	public Object start(IApplicationContext context) throws Exception {
		String[] args = (String[]) context.getArguments().get(IApplicationContext.APPLICATION_ARGS);
		for (int i = 0; i < args.length; i++) {
			switch (args[i]) {
			case "-select": select.add(args[++i]); break;
			case "-script": script = args[++i]; break;
			default: if (!args[i].startsWith("-")) folders.add(new File(args[i]).getAbsoluteFile());
			}
		}
		Display display = PlatformUI.createDisplay();
		try {
			return PlatformUI.createAndRunWorkbench(display, new Advisor()) == PlatformUI.RETURN_RESTART ? EXIT_RESTART : EXIT_OK;
		} finally {
			display.dispose();
		}
	}

	@Override
	public void stop() {
		if (!PlatformUI.isWorkbenchRunning()) return;
		IWorkbench wb = PlatformUI.getWorkbench();
		wb.getDisplay().syncExec(() -> { if (!wb.getDisplay().isDisposed()) wb.close(); });
	}

	/**
	 * The folder as a project of that name (a copy of the folder inside the workspace folder, as the
	 * plug-in expects its projects there; reused if it exists), with the AUTOSAR nature, release
	 * 3.1.4 and its models loaded.
	 */
	public static void importProject(File folder) throws CoreException {
		IWorkspace ws = ResourcesPlugin.getWorkspace();
		IProject p = ws.getRoot().getProject(folder.getName());
		if (!p.exists()) {
			Path src = folder.toPath(), dst = ws.getRoot().getLocation().append(p.getName()).toFile().toPath();
			try (Stream<Path> files = Files.walk(src)) {
				for (Path f : (Iterable<Path>) files::iterator) {
					String rel = src.relativize(f).toString();
					if (!rel.startsWith(".") && !dst.equals(src))
						Files.copy(f, dst.resolve(rel), StandardCopyOption.REPLACE_EXISTING);
				}
			} catch (IOException e) {
				throw new CoreException(new Status(IStatus.ERROR, "stubs", "Cannot copy " + folder, e));
			}
			p.create(null);
		}
		p.open(null);
		p.refreshLocal(IResource.DEPTH_INFINITE, null);
		IProjectDescription d = p.getDescription();
		if (!d.hasNature(AutosarNature.ID)) {
			String[] natures = Arrays.copyOf(d.getNatureIds(), d.getNatureIds().length + 1);
			natures[natures.length - 1] = AutosarNature.ID;
			d.setNatureIds(natures);
			p.setDescription(d, null);
		}
		AutosarPreferenceUtil.setAutosarRelease(p, AutosarReleaseDescriptor.AR_3_1_4);
		WorkspaceEditingDomainUtil.getEditingDomain(p, AutosarReleaseDescriptor.AR_3_1_4);
	}

	/**
	 * The modified resources of the AUTOSAR projects' editing domains.
	 */
	static List<Resource> modifiedResources() {
		List<Resource> l = new ArrayList<Resource>();
		for (IProject p : ResourcesPlugin.getWorkspace().getRoot().getProjects()) {
			AutosarReleaseDescriptor rel = p.isOpen() ? AutosarPreferenceUtil.getAutosarRelease(p) : null;
			if (rel == null) continue;
			for (Resource r : WorkspaceEditingDomainUtil.getEditingDomain(p, rel).getResourceSet().getResources()) {
				if (r.isModified() && WorkspaceSynchronizer.getFile(r) != null) l.add(r);
			}
		}
		return l;
	}

	public static void saveAll() {
		for (Resource r : modifiedResources()) {
			EcoreResourceUtil.saveModelResource(r, EcoreResourceUtil.getDefaultSaveOptions());
		}
		ModelExplorer.refreshAll();
	}

	/**
	 * Tree path of a project (bare name) or of the node of the element at that AUTOSAR path, or null.
	 */
	static TreePath find(String s) {
		if (!s.startsWith("/")) return new TreePath(new Object[] { ResourcesPlugin.getWorkspace().getRoot().getProject(s) });
		for (IProject p : ResourcesPlugin.getWorkspace().getRoot().getProjects()) {
			AutosarReleaseDescriptor rel = p.isOpen() ? AutosarPreferenceUtil.getAutosarRelease(p) : null;
			if (rel == null) continue;
			for (Resource r : EcorePlatformUtil.getFilteredResources(p, rel)) {
				EObject o = r.getEObject(s);
				if (o == null) continue;
				List<EObject> chain = new ArrayList<EObject>();
				for (EObject e = o; e.eContainer() != null; e = e.eContainer()) chain.add(0, e);
				Object node = WorkspaceSynchronizer.getFile(o.eResource());
				for (EObject e : chain) node = new ModelNode(node, e);
				return TreeViewerUtil.getTreePath((ModelNode) node);
			}
		}
		return null;
	}

	class Advisor extends WorkbenchAdvisor {
		@Override
		public void initialize(IWorkbenchConfigurer configurer) {
			IDE.registerAdapters();
			// The IDE's project icon, which only the IDE's own advisor declares
			configurer.declareImage(IDE.SharedImages.IMG_OBJ_PROJECT, AbstractUIPlugin.imageDescriptorFromPlugin("org.eclipse.ui.ide", "icons/full/obj16/prj_obj.png"), true);
			configurer.setSaveAndRestore(false);
		}

		@Override
		public void preStartup() {
			for (File f : folders) {
				try {
					importProject(f);
				} catch (CoreException ex) {
					Platform.getLog(Host.class).log(ex.getStatus());
				}
			}
		}

		@Override
		public String getInitialWindowPerspectiveId() {
			return HostPerspective.ID;
		}

		@Override
		public WorkbenchWindowAdvisor createWorkbenchWindowAdvisor(IWorkbenchWindowConfigurer configurer) {
			return new WindowAdvisor(configurer);
		}

		/**
		 * Asks to save modified models.
		 */
		@Override
		public boolean preShutdown() {
			if (modifiedResources().isEmpty()) return true;
			int answer = new MessageDialog(null, "Save", null, "Models have been modified. Save changes?", MessageDialog.QUESTION, 0,
					"Yes", "No", "Cancel").open();
			if (answer == 0) saveAll();
			return answer == 0 || answer == 1;
		}

		@Override
		public void postShutdown() {
			try {
				ResourcesPlugin.getWorkspace().save(true, null);
			} catch (CoreException ex) {
				Platform.getLog(Host.class).log(ex.getStatus());
			}
		}
	}

	class WindowAdvisor extends WorkbenchWindowAdvisor {
		WindowAdvisor(IWorkbenchWindowConfigurer configurer) {
			super(configurer);
		}

		@Override
		public void preWindowOpen() {
			getWindowConfigurer().setInitialSize(new Point(1100, 750));
			getWindowConfigurer().setTitle("AUTOSAR host (stand-in)");
			getWindowConfigurer().setShowCoolBar(true);
			getWindowConfigurer().setShowStatusLine(false);
		}

		@Override
		public ActionBarAdvisor createActionBarAdvisor(IActionBarConfigurer configurer) {
			return new ActionBarAdvisor(configurer) {
				Action save;
				Action quit;

				@Override
				protected void makeActions(IWorkbenchWindow window) {
					save = new Action("Save All", PlatformUI.getWorkbench().getSharedImages().getImageDescriptor(ISharedImages.IMG_ETOOL_SAVEALL_EDIT)) {
						@Override
						public void run() {
							saveAll();
						}
					};
					register(quit = (Action) ActionFactory.QUIT.create(window));
				}

				@Override
				protected void fillMenuBar(IMenuManager menuBar) {
					MenuManager file = new MenuManager("&File");
					file.add(save);
					file.add(quit);
					menuBar.add(file);
				}

				@Override
				protected void fillCoolBar(ICoolBarManager coolBar) {
					ToolBarManager tools = new ToolBarManager();
					tools.add(save);
					coolBar.add(new ToolBarContributionItem(tools, "main"));
				}
			};
		}

		/**
		 * Selects the -select elements, then runs the -script as the menu would.
		 */
		@Override
		public void postWindowOpen() {
			ModelExplorer view;
			try {
				view = (ModelExplorer) getWindowConfigurer().getWindow().getActivePage().showView(ModelExplorer.ID);
			} catch (PartInitException ex) {
				throw new IllegalStateException(ex);
			}
			List<TreePath> paths = new ArrayList<TreePath>();
			for (String s : select) {
				TreePath path = find(s);
				if (path != null) paths.add(path);
			}
			view.viewer.setSelection(new TreeSelection(paths.toArray(new TreePath[0])), true);
			Display.getCurrent().asyncExec(() -> {
				if (script != null) {
					IActionScript chosen = null;
					for (IActionScript s : ScriptRunner.getScripts()) {
						if (script.equals(ScriptRunner.entry(s).label)) chosen = s;
					}
					if (chosen != null) ScriptRunner.run(chosen, view.viewer.getStructuredSelection());
				}
			});
		}
	}
}

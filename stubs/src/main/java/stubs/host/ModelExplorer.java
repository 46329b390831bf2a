// Stand-in for the host's model explorer view (not served); see README.
package stubs.host;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

import org.artop.aal.common.metamodel.AutosarReleaseDescriptor;
import org.artop.aal.workspace.preferences.AutosarPreferenceUtil;
import org.artop.ecl.emf.util.EcorePlatformUtil;
import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IResourceChangeEvent;
import org.eclipse.core.resources.IResourceChangeListener;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.emf.ecore.resource.Resource;
import org.eclipse.emf.edit.ui.provider.AdapterFactoryLabelProvider;
import org.eclipse.emf.workspace.util.WorkspaceSynchronizer;
import org.eclipse.jface.action.Action;
import org.eclipse.jface.action.IMenuManager;
import org.eclipse.jface.action.MenuManager;
import org.eclipse.jface.viewers.DecoratingLabelProvider;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.jface.viewers.ITreeContentProvider;
import org.eclipse.jface.viewers.LabelProvider;
import org.eclipse.jface.viewers.TreeViewer;
import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.model.WorkbenchLabelProvider;
import org.eclipse.ui.part.ViewPart;

import com.geensys.ab.compatibility.BasicComposedAdapterFactory;
import com.geensys.commons.treeviewer.TreeViewerUtil;
import com.geensys.ecl.pluglet.scripting.iscript.IActionScript;

/**
 * The model explorer: projects, their AUTOSAR files, and the model objects of each file (wrapped
 * in {@link ModelNode}s); the context menu offers the scripts under "AB Tools".
 */
public class ModelExplorer extends ViewPart implements IResourceChangeListener {
	public static final String ID = "stubs.host.modelExplorer";
	static ModelExplorer instance;
	TreeViewer viewer;

	@Override
	public void createPartControl(Composite parent) {
		viewer = new TreeViewer(parent, SWT.MULTI | SWT.H_SCROLL | SWT.V_SCROLL);
		viewer.setContentProvider(new Content());
		viewer.setLabelProvider(new DecoratingLabelProvider(new Labels(), PlatformUI.getWorkbench().getDecoratorManager().getLabelDecorator()));
		viewer.setInput(ResourcesPlugin.getWorkspace().getRoot());
		getSite().setSelectionProvider(viewer);
		MenuManager menu = new MenuManager();
		menu.setRemoveAllWhenShown(true);
		menu.addMenuListener(this::fillMenu);
		viewer.getControl().setMenu(menu.createContextMenu(viewer.getControl()));
		ResourcesPlugin.getWorkspace().addResourceChangeListener(this, IResourceChangeEvent.POST_CHANGE);
		instance = this;
	}

	void fillMenu(IMenuManager menu) {
		IStructuredSelection sel = viewer.getStructuredSelection();
		MenuManager tools = new MenuManager(ScriptRunner.CATEGORY);
		for (IActionScript s : ScriptRunner.getScripts()) {
			ScriptContext entry = ScriptRunner.entry(s);
			Action a = new Action(entry.label, entry.image) {
				@Override
				public void run() {
					ScriptRunner.run(s, sel);
				}
			};
			a.setEnabled(s.isActivable(new ScriptContext(sel)));
			tools.add(a);
		}
		menu.add(tools);
	}

	/**
	 * Refreshes the tree (structure and labels), e.g. after a script ran.
	 */
	public static void refreshAll() {
		if (instance != null && !instance.viewer.getControl().isDisposed()) instance.viewer.refresh();
	}

	@Override
	public void resourceChanged(IResourceChangeEvent event) {
		viewer.getControl().getDisplay().asyncExec(ModelExplorer::refreshAll);
	}

	@Override
	public void setFocus() {
		viewer.getControl().setFocus();
	}

	@Override
	public void dispose() {
		ResourcesPlugin.getWorkspace().removeResourceChangeListener(this);
		instance = null;
		super.dispose();
	}

	static class Content implements ITreeContentProvider {
		@Override
		public Object[] getElements(Object root) {
			List<IProject> l = new ArrayList<IProject>();
			for (IProject p : ResourcesPlugin.getWorkspace().getRoot().getProjects()) {
				if (p.isOpen()) l.add(p);
			}
			return l.toArray();
		}

		@Override
		public Object[] getChildren(Object o) {
			if (o instanceof IProject) {
				AutosarReleaseDescriptor rel = AutosarPreferenceUtil.getAutosarRelease((IProject) o);
				List<IFile> files = new ArrayList<IFile>();
				if (rel != null) {
					for (Resource r : EcorePlatformUtil.getFilteredResources((IProject) o, rel)) {
						files.add(WorkspaceSynchronizer.getFile(r));
					}
				}
				files.sort(Comparator.comparing(f -> f.getFullPath().toString()));
				return files.toArray();
			}
			if (o instanceof IFile) {
				Resource r = EcorePlatformUtil.getResource((IFile) o);
				return r == null || r.getContents().isEmpty() ? new Object[0] : ModelNode.wrap(o, ModelNode.ITEMS.getChildren(r.getContents().get(0)).toArray());
			}
			return o instanceof ModelNode ? ((ModelNode) o).getChildren(TreeViewerUtil.getTreePath((ModelNode) o)) : new Object[0];
		}

		@Override
		public Object getParent(Object o) {
			return o instanceof ModelNode ? ((ModelNode) o).parent : o instanceof IFile ? ((IFile) o).getProject() : null;
		}

		@Override
		public boolean hasChildren(Object o) {
			return getChildren(o).length > 0;
		}
	}

	/**
	 * Workbench labels for projects and files (files by project-relative path), EMF.Edit labels for
	 * model objects.
	 */
	static class Labels extends LabelProvider {
		final WorkbenchLabelProvider resources = new WorkbenchLabelProvider();
		final AdapterFactoryLabelProvider models = new AdapterFactoryLabelProvider(BasicComposedAdapterFactory.INSTANCE);

		@Override
		public String getText(Object o) {
			if (o instanceof IFile) return ((IFile) o).getProjectRelativePath().toString();
			return o instanceof ModelNode ? models.getText(((ModelNode) o).getWrapped()) : resources.getText(o);
		}

		@Override
		public Image getImage(Object o) {
			return o instanceof ModelNode ? models.getImage(((ModelNode) o).getWrapped()) : resources.getImage(o);
		}

		@Override
		public void dispose() {
			resources.dispose();
			models.dispose();
			super.dispose();
		}
	}
}

package com.sellaro.set_of_files;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Consumer;
import java.util.stream.Stream;

import org.artop.aal.common.resource.impl.AutosarResourceSetImpl;
import org.artop.aal.workspace.preferences.AutosarPreferenceUtil;
import org.artop.ecl.emf.util.EcorePlatformUtil;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IProjectDescription;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.runtime.IPath;
import org.eclipse.emf.common.util.ECollections;
import org.eclipse.emf.common.util.URI;
import org.eclipse.emf.ecore.EObject;
import org.eclipse.emf.ecore.resource.Resource;
import org.eclipse.jface.resource.ImageDescriptor;
import org.eclipse.jface.viewers.DecorationContext;
import org.eclipse.jface.viewers.IDecoration;
import org.eclipse.jface.viewers.IDecorationContext;
import org.eclipse.jface.viewers.ILabelProviderListener;
import org.eclipse.jface.viewers.ILightweightLabelDecorator;
import org.eclipse.jface.viewers.StructuredSelection;
import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.graphics.Font;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Menu;
import org.eclipse.swt.widgets.MenuItem;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;
import org.eclipse.swt.widgets.ToolBar;
import org.eclipse.swt.widgets.ToolItem;
import org.eclipse.swt.widgets.Tree;
import org.eclipse.swt.widgets.TreeItem;
import org.eclipse.swt.widgets.Widget;
import org.eclipse.ui.IDecoratorManager;
import org.eclipse.ui.PlatformUI;
import org.junit.jupiter.api.extension.AfterEachCallback;
import org.junit.jupiter.api.extension.ExtensionContext;

import com.geensys.ecl.pluglet.scripting.iscript.IActionScript;
import com.sellaro.set_of_files.utils.IdentifiableSigner;

import gautosar.ggenericstructure.ginfrastructure.GIdentifiable;
import stubs.host.Host;
import stubs.host.ScriptRunner;

/**
 * What the tests share: a fresh AUTOSAR project on a copy of the sample files, scripts run as the
 * host's menu runs them, and dialogs driven through their widgets while they are open.
 */
public final class TestSupport {
	private static int count;

	private TestSupport() {
	}

	/** A new AUTOSAR project (release 3.1.4, models loaded) on a copy of example/. */
	public static IProject sampleProject() throws Exception {
		return sampleProject(true);
	}

	/** The same, in the workspace folder or else where the copy was made (outside it). */
	public static IProject sampleProject(boolean inWorkspaceFolder) throws Exception {
		Path src = Paths.get(System.getProperty("set_of_files.example", "example"));
		Path dst = Files.createTempDirectory("set_of_files").resolve("sample" + ++count);
		try (Stream<Path> s = Files.walk(src)) {
			for (Path p : (Iterable<Path>) s::iterator) {
				if (!src.relativize(p).toString().startsWith(".")) {
					Files.copy(p, dst.resolve(src.relativize(p).toString()), StandardCopyOption.REPLACE_EXISTING);
				}
			}
		}
		IProject prj = ResourcesPlugin.getWorkspace().getRoot().getProject(dst.getFileName().toString());
		if (!inWorkspaceFolder) {
			IProjectDescription d = prj.getWorkspace().newProjectDescription(prj.getName());
			d.setLocation(IPath.fromOSString(dst.toString()));
			prj.create(d, null);
		}
		Host.importProject(dst.toFile());
		return prj;
	}

	/** The element at that AUTOSAR path in the project's models. */
	@SuppressWarnings("unchecked")
	public static <T extends EObject> T element(IProject prj, String path) {
		for (Resource r : EcorePlatformUtil.getFilteredResources(prj, AutosarPreferenceUtil.getAutosarRelease(prj))) {
			EObject o = r.getEObject(path);
			if (o != null && o.eResource() == r) {
				return (T) o;
			}
		}
		throw new AssertionError("no element " + path);
	}

	/**
	 * Runs the script on the selection as the host's menu does; what run returned. Dialogs still open
	 * after a minute (an error shown by a failing job, say) are closed, so the test fails instead of
	 * waiting for a click.
	 */
	public static Boolean run(IActionScript script, Object... selection) {
		Display display = Display.getCurrent();
		Runnable watchdog = new Runnable() {
			@Override
			public void run() {
				for (Shell s : display.getShells()) {
					if (s != PlatformUI.getWorkbench().getActiveWorkbenchWindow().getShell()) s.close();
				}
				display.timerExec(1000, this);
			}
		};
		display.timerExec(60000, watchdog);
		try {
			return ScriptRunner.run(script, new StructuredSelection(selection));
		} finally {
			display.timerExec(-1, watchdog);
		}
	}

	public static String read(File f) throws IOException {
		return new String(Files.readAllBytes(f.toPath()), "UTF-8");
	}

	/**
	 * Runs the action on the first shell with that title once it is open (inside the dialog's own
	 * event loop). check() rethrows what the action threw and fails when the shell never opened.
	 */
	public static final class OnShell {
		private Throwable failure;
		private boolean done;

		public void check() throws Throwable {
			if (failure != null) throw failure;
			if (!done) throw new AssertionError("the dialog did not open");
		}
	}

	public static OnShell onShell(String title, Consumer<Shell> action) {
		OnShell on = new OnShell();
		Display display = Display.getCurrent();
		long end = System.currentTimeMillis() + 30000;
		display.timerExec(100, addWatcher(new Runnable() {
			@Override
			public void run() {
				for (Shell s : display.getShells()) {
					if (title.equals(s.getText()) && s.isVisible()) {
						on.done = true;
						try {
							action.accept(s);
						} catch (Throwable t) {
							on.failure = t;
							if (!s.isDisposed()) s.close();
						}
						return;
					}
				}
				if (System.currentTimeMillis() < end) display.timerExec(100, this);
			}
		}));
		return on;
	}

	private static final List<Runnable> watchers = new ArrayList<Runnable>();

	private static Runnable addWatcher(Runnable watcher) {
		watchers.add(watcher);
		return watcher;
	}

	/**
	 * Cancels, as soon as a test has ended, the onShell watchers still waiting, so that those of a
	 * failed test cannot act on a dialog of the next one. Test classes using onShell extend with it.
	 */
	public static final class CancelWatchers implements AfterEachCallback {
		@Override
		public void afterEach(ExtensionContext context) {
			for (Runnable r : watchers) Display.getCurrent().timerExec(-1, r);
			watchers.clear();
		}
	}

	@SuppressWarnings("unchecked")
	public static <T extends Widget> T find(Composite parent, Class<T> type, String text) {
		for (Control c : parent.getChildren()) {
			if (type.isInstance(c) && (text == null || text.equals(textOf(c)))) return (T) c;
			if (c instanceof ToolBar && type == ToolItem.class) {
				for (ToolItem i : ((ToolBar) c).getItems()) {
					if (text.equals(i.getText()) || text.equals(i.getToolTipText())) return (T) i;
				}
			}
			if (c instanceof Composite) {
				T t = find((Composite) c, type, text);
				if (t != null) return t;
			}
		}
		return null;
	}

	private static String textOf(Control c) {
		return c instanceof Button ? ((Button) c).getText().replace("&", "") : null;
	}

	/** Presses the push button, tool item or check box with that text (or tool tip). */
	public static void press(Shell shell, String text) {
		Widget w = find(shell, Button.class, text);
		if (w == null) w = find(shell, ToolItem.class, text);
		if (w == null) throw new AssertionError("no button " + text);
		if (w instanceof Button && (w.getStyle() & SWT.CHECK) != 0) ((Button) w).setSelection(!((Button) w).getSelection());
		w.notifyListeners(SWT.Selection, new Event());
	}

	/** Chooses the context menu item with that text on the control. */
	public static void menu(Control control, String text) {
		Menu m = control.getMenu();
		m.notifyListeners(SWT.Show, new Event());
		for (MenuItem i : m.getItems()) {
			if (text.equals(i.getText())) {
				if (!i.isEnabled()) throw new AssertionError("menu item disabled: " + text);
				i.notifyListeners(SWT.Selection, new Event());
				return;
			}
		}
		throw new AssertionError("no menu item " + text);
	}

	/** The item at that path of texts (first column), expanding on the way. */
	public static TreeItem item(Tree tree, String... path) {
		TreeItem[] items = tree.getItems();
		TreeItem found = null;
		for (String name : path) {
			found = null;
			for (TreeItem i : items) {
				if (name.equals(i.getText())) {
					found = i;
					break;
				}
			}
			if (found == null) throw new AssertionError("no tree item " + name);
			found.setExpanded(true);
			items = found.getItems();
		}
		return found;
	}

	/** Selects the items as a click (with Ctrl) would. */
	public static void select(Tree tree, TreeItem... items) {
		tree.setSelection(items);
		Event e = new Event();
		e.item = items[0];
		tree.notifyListeners(SWT.Selection, e);
	}

	/** Toggles the item's check box as a click would. */
	public static void check(Tree tree, TreeItem item) {
		item.setChecked(!item.getChecked());
		Event e = new Event();
		e.item = item;
		e.detail = SWT.CHECK;
		tree.notifyListeners(SWT.Selection, e);
	}

	/** The text field that follows the label starting with that text (e.g. "Folder"). */
	public static Text text(Composite parent, String label) {
		return control(parent, label, Text.class);
	}

	/** The control of that type (text field, check box, combo) that follows the label starting with that text. */
	@SuppressWarnings("unchecked")
	public static <T extends Control> T control(Composite parent, String label, Class<T> type) {
		List<Control> all = new ArrayList<Control>();
		controls(parent, all);
		for (int i = 0; i + 1 < all.size(); i++) {
			if (all.get(i) instanceof Label && ((Label) all.get(i)).getText().startsWith(label) && type.isInstance(all.get(i + 1))) return (T) all.get(i + 1);
		}
		throw new AssertionError("no field " + label);
	}

	private static void controls(Composite parent, List<Control> all) {
		for (Control c : parent.getChildren()) {
			all.add(c);
			if (c instanceof Composite) controls((Composite) c, all);
		}
	}

	/**
	 * The lightweight decorator of that plugin.xml id, as the workbench's decorator manager makes it
	 * once the host's tree decorates the element (in the background).
	 */
	public static ILightweightLabelDecorator decorator(String id, Object element) throws InterruptedException {
		IDecoratorManager manager = PlatformUI.getWorkbench().getDecoratorManager();
		// The manager reads plugin.xml on first use; read here first, the UI thread and the background
		// decoration would each read their own copy and the decorator made would not be the one handed out.
		manager.getLightweightLabelDecorator(id);
		// Handed out once the element's decoration is done, not while the background still uses it
		boolean[] done = { false };
		ILabelProviderListener listener = event -> done[0] |= event.getElements() != null && Arrays.asList(event.getElements()).contains(element);
		manager.addListener(listener);
		manager.getLabelDecorator().decorateText("", element);
		for (long end = System.currentTimeMillis() + 10000; !done[0] && System.currentTimeMillis() < end;) {
			Display.getCurrent().readAndDispatch();
			Thread.sleep(20);
		}
		manager.removeListener(listener);
		return manager.getLightweightLabelDecorator(id);
	}

	/** The overlays (quadrant to image) the decorator puts on the element. */
	public static Map<Integer, ImageDescriptor> overlays(ILightweightLabelDecorator decorator, Object element) {
		Map<Integer, ImageDescriptor> overlays = new HashMap<Integer, ImageDescriptor>();
		decorator.decorate(element, new IDecoration() {
			public void addOverlay(ImageDescriptor image, int quadrant) {
				overlays.put(quadrant, image);
			}

			public void addOverlay(ImageDescriptor image) {
				addOverlay(image, BOTTOM_RIGHT);
			}

			public void addPrefix(String prefix) {
			}

			public void addSuffix(String suffix) {
			}

			public void setForegroundColor(Color color) {
			}

			public void setBackgroundColor(Color color) {
			}

			public void setFont(Font font) {
			}

			public IDecorationContext getDecorationContext() {
				return DecorationContext.DEFAULT_CONTEXT;
			}
		});
		return overlays;
	}

	/**
	 * Until close(), closes every shell with that title as soon as it opens, so that an unexpected
	 * dialog makes the test fail instead of waiting for a click.
	 */
	public static AutoCloseable closing(String title) {
		Display display = Display.getCurrent();
		Runnable closer = new Runnable() {
			@Override
			public void run() {
				for (Shell s : display.getShells()) {
					if (title.equals(s.getText())) s.close();
				}
				display.timerExec(200, this);
			}
		};
		display.timerExec(200, closer);
		return () -> display.timerExec(-1, closer);
	}

	/**
	 * A copy of that project file as Export writes it (every identifiable signed), at the same
	 * name in a new folder, loaded into a resource set of its own; save it after changing it.
	 */
	public static Resource exportedCopy(IProject prj, String file) throws Exception {
		File f = Files.createTempDirectory("exported").resolve(file).toFile();
		Resource r = new AutosarResourceSetImpl().createResource(URI.createFileURI(f.getPath()),
				AutosarPreferenceUtil.getAutosarRelease(prj).getDefaultContentTypeId());
		try (InputStream in = new FileInputStream(prj.getFile(file).getLocation().toFile())) {
			r.load(in, null);
		}
		IdentifiableSigner signer = new IdentifiableSigner(MessageDigest.getInstance("MD5"));
		for (EObject o : ECollections.toEList(r.getAllContents())) {
			if (o instanceof GIdentifiable)
				signer.sign((GIdentifiable) o);
		}
		return r;
	}
}

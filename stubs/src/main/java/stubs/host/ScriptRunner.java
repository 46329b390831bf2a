// Stand-in for the host's action script runner (not served); see README.
package stubs.host;

import java.util.ArrayList;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;

import org.artop.aal.workspace.preferences.AutosarPreferenceUtil;
import org.artop.ecl.emf.util.CodeBlock;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IConfigurationElement;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.OperationCanceledException;
import org.eclipse.core.runtime.Platform;
import org.eclipse.core.runtime.Status;
import org.eclipse.emf.ecore.EObject;
import org.eclipse.emf.workspace.util.WorkspaceSynchronizer;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.jface.viewers.StructuredSelection;
import org.eclipse.ui.statushandlers.StatusManager;

import com.geensys.ecl.pluglet.scripting.iscript.IActionScript;

/**
 * The scripts contributed to the extension point stubs.actionScripts, and how the host runs one.
 */
public class ScriptRunner {
	public static final String CATEGORY = "AB Tools";
	private static final Map<IActionScript, ScriptContext> INITIALIZED = new IdentityHashMap<IActionScript, ScriptContext>();
	private static List<IActionScript> scripts;

	/**
	 * The contributed scripts of category "AB Tools", each instantiated and initialized once.
	 */
	public static List<IActionScript> getScripts() {
		if (scripts == null) {
			scripts = new ArrayList<IActionScript>();
			for (IConfigurationElement e : Platform.getExtensionRegistry().getConfigurationElementsFor("stubs.actionScripts")) {
				try {
					IActionScript s = (IActionScript) e.createExecutableExtension("class");
					if (CATEGORY.equals(entry(s).category)) scripts.add(s);
				} catch (CoreException ex) {
					StatusManager.getManager().handle(ex.getStatus(), StatusManager.LOG);
				}
			}
		}
		return scripts;
	}

	/**
	 * The menu entry (category, label, icon) the script sets in initialize, called on first use.
	 */
	public static ScriptContext entry(IActionScript script) {
		ScriptContext c = INITIALIZED.get(script);
		if (c == null) {
			INITIALIZED.put(script, c = new ScriptContext(StructuredSelection.EMPTY));
			script.initialize(c);
		}
		return c;
	}

	/**
	 * Runs the script on the selection as the menu does (on the UI thread): if it is activable, run
	 * inside a write transaction of the selection's AUTOSAR project. Returns what run returned, or null
	 * when it did not run, was cancelled, rolled back or failed.
	 */
	public static Boolean run(final IActionScript script, IStructuredSelection selection) {
		final ScriptContext ctx = new ScriptContext(selection);
		String label = entry(script).label;
		Boolean result = null;
		try {
			if (script.isActivable(ctx)) {
				IProject prj = projectOf(selection.getFirstElement());
				if (prj == null || AutosarPreferenceUtil.getAutosarRelease(prj) == null) {
					result = script.run(ctx);
				} else {
					result = new CodeBlock<Boolean>(prj) {
						@Override
						public Boolean code() {
							return script.run(ctx);
						}
					}.execRW(label);
				}
			}
		} catch (OperationCanceledException ex) {
			// Cancelled by the user
		} catch (RuntimeException ex) {
			StatusManager.getManager().handle(new Status(IStatus.ERROR, "stubs", label + " failed", ex), StatusManager.LOG | StatusManager.SHOW);
		}
		ModelExplorer.refreshAll();
		return result;
	}

	static IProject projectOf(Object o) {
		if (o instanceof ModelNode) o = ((ModelNode) o).getWrapped();
		if (o instanceof EObject && ((EObject) o).eResource() != null) o = WorkspaceSynchronizer.getFile(((EObject) o).eResource());
		return o instanceof IResource ? ((IResource) o).getProject() : null;
	}
}

/*
 * Tests Import..., which compares outside AUTOSAR files with the project and imports selected
 * differences. The main test builds outside copies, changes them and the project, and drives
 * ImportScript.UI through the tree, context menus and confirmation. It then checks the merged
 * model: imported values, the local version kept aside, and resolved references. The `ui` and
 * `confirm` fields connect the overridden `doRun` with the lambdas that run inside the dialog. A
 * second test checks which files addFile accepts.
 */
package com.sellaro.set_of_files.import_;

import static com.sellaro.set_of_files.TestSupport.element;
import static com.sellaro.set_of_files.TestSupport.exportedCopy;
import static com.sellaro.set_of_files.TestSupport.find;
import static com.sellaro.set_of_files.TestSupport.item;
import static com.sellaro.set_of_files.TestSupport.menu;
import static com.sellaro.set_of_files.TestSupport.onShell;
import static com.sellaro.set_of_files.TestSupport.press;
import static com.sellaro.set_of_files.TestSupport.run;
import static com.sellaro.set_of_files.TestSupport.sampleProject;
import static com.sellaro.set_of_files.TestSupport.select;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import org.eclipse.core.resources.IProject;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.NullProgressMonitor;
import org.eclipse.emf.ecore.EObject;
import org.eclipse.emf.ecore.resource.Resource;
import org.eclipse.emf.ecore.util.EcoreUtil;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Tree;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.extension.ExtendWith;

import com.geensys.ecl.pluglet.scripting.context.ActionScriptContext;
import com.sellaro.set_of_files.TestSupport;
import com.sellaro.set_of_files.TestSupport.OnShell;

import gautosar.ggenericstructure.ginfrastructure.GIdentifiable;

@ExtendWith(TestSupport.CancelWatchers.class)
class ImportScriptTest {
	/**
	 * Assigned in the overridden doRun and read by the dialog handler; lambdas cannot assign local
	 * variables, so it is a field.
	 */
	ImportScript.UI ui;
	OnShell confirm;

	/**
	 * Import... on the project with an exported copy of Components.arxml changed on both sides:
	 * statuses in the tree, the incoming elements imported preserving the local changes. An imported
	 * port refers to an interface of another outside file that is not imported: it becomes the
	 * project's interface, and no outside file enters the project's resource set. A file that fails
	 * to parse leaves the others loaded; a same-named file of another folder is shown too; Check All
	 * of the confirmation checks only what it shows.
	 */
	@Test
	void importsIncomingChangesPreservingLocalOnes() throws Throwable {
		IProject prj = sampleProject();
		// The outside copy and the project give Dashboard different owners, which makes it changed
		// on both sides.
		Resource alien = exportedCopy(prj, "Components.arxml");
		owner(alien.getEObject("/Demo/Dashboard"), "Alien team");
		owner(element(prj, "/Demo/Dashboard"), "Local team");
		Resource alienItf = exportedCopy(prj, "Interfaces.arxml");
		((GIdentifiable) alienItf.getEObject("/Demo/DisplayStatus")).gSetCategory("ALIEN");
		alienItf.save(null);
		// An unchanged copy of Components.arxml supplies a same-named file from another folder.
		Resource twin = exportedCopy(prj, "Components.arxml");
		twin.save(null);
		Path broken = Files.createTempDirectory("broken").resolve("Broken.arxml");
		// The unterminated AR-PACKAGES makes this file fail to parse, yet addFile still returns
		// true and the others stay loaded.
		Files.writeString(broken, "<?xml version=\"1.0\"?>\n<AUTOSAR xmlns=\"http://autosar.org/3.1.4\"><AR-PACKAGES>\n");
		EObject status = alien.getEObject("/Demo/Dashboard/Status");
		((GIdentifiable) status).gSetCategory("ALIEN");
		// The outside port now points into the outside Interfaces copy, which is never imported;
		// after import it must point to the project's VehicleSpeed.
		status.eSet(status.eClass().getEStructuralFeature("providedInterface"), alienItf.getEObject("/Demo/VehicleSpeed"));
		GIdentifiable sensor = element(prj, "/Demo/SpeedSensor");
		// Changed only in the project, so it is reported as a local change and must survive the
		// import.
		sensor.gSetCategory("LOCAL");
		EObject dashboard = alien.getEObject("/Demo/Dashboard");
		// A new element of Dashboard's class, added only outside, shows up as externally added.
		GIdentifiable brake = (GIdentifiable) EcoreUtil.create(dashboard.eClass());
		brake.eSet(brake.eClass().getEStructuralFeature("shortName"), "Brake");
		list(dashboard.eContainer(), dashboard).add(brake);
		alien.save(null);

		OnShell dlg = onShell("Import...", shell -> {
			// what Add File(s) does with the file its (native) file dialog returns
			assertTrue(ui.addFile(broken.toString(), new NullProgressMonitor()));
			assertTrue(ui.addFile(alien.getURI().toFileString(), new NullProgressMonitor()));
			assertTrue(ui.addFile(alienItf.getURI().toFileString(), new NullProgressMonitor()));
			assertTrue(ui.addFile(twin.getURI().toFileString(), new NullProgressMonitor()));
			// Tree roots are built only after syncRoots, so the tree is looked up afterwards.
			ui.syncRoots(new NullProgressMonitor());
			Tree tree = find(shell, Tree.class, null);
			String f = "   Components.arxml", demo = "   Demo"; // the first column is indented
			assertEquals(f, tree.getItem(1).getText());
			// Three root items, the second being Components.arxml.
			assertEquals(3, tree.getItemCount());
			assertEquals("<<< Externaly changed", item(tree, f, demo).getText(2));
			assertEquals("<++ Externaly added", item(tree, f, demo, "   Brake").getText(2));
			assertEquals(">#< Localy & Externaly changed", item(tree, f, demo, "   Dashboard").getText(2));
			assertEquals("<<< Externaly changed", item(tree, f, demo, "   Dashboard", "   Status").getText(2));
			assertEquals(">>> Localy changed", item(tree, f, demo, "   SpeedSensor").getText(2));
			press(shell, "Conflicts Mode");
			// Conflicts Mode leaves a single child under Demo.
			assertEquals(1, item(tree, f, demo).getItemCount());
			press(shell, "Incoming/Outgoing Mode");

			// Sel. Incoming followed by Select None must clear the selection before Demo alone is
			// selected.
			menu(tree, "Sel. Incoming");
			menu(tree, "Select None");
			assertEquals(0, tree.getSelectionCount());
			select(tree, item(tree, f, demo));
			// Registered inside the handler, before the Import menu opens the confirmation; Check
			// None then Check All must check only what it shows.
			confirm = onShell("Confirm Import", s -> {
				press(s, "Check None");
				press(s, "Check All");
				press(s, "Import (preserve local changes)");
			});
			menu(tree, "Import");
			press(shell, "Finished");
		});
		// Finished opens the compare editor on the preserved conflicts once the script has returned;
		// a "Compare" message shown instead is closed
		try (AutoCloseable c = TestSupport.closing("Compare")) {
			assertTrue(run(new ImportScript() {
				@Override
				protected void doRun(ActionScriptContext sc) {
					try { // as ImportScript does, keeping the UI at hand
						ui = new UI((IProject) sc.getSelection());
					} catch (CoreException e) {
						throw new RuntimeException(e);
					}
					ui.runAndDispose();
				}
			}, prj));
			// Pending events are dispatched while the Compare closer is still active, so whatever
			// Finished posted runs here.
			for (Display display = Display.getCurrent(); display.readAndDispatch();) {
			}
		}
		dlg.check();
		confirm.check();

		List<String> names = new ArrayList<String>();
		// Collects the names in order and finds the sibling whose category is IMPORT_CONFLICTS; if
		// several match, the last one wins.
		GIdentifiable local = element(prj, "/Demo/Dashboard"), kept = null;
		for (EObject o : list(local.eContainer(), local)) {
			names.add(((GIdentifiable) o).gGetShortName());
			kept = "IMPORT_CONFLICTS".equals(((GIdentifiable) o).gGetCategory()) ? (GIdentifiable) o : kept;
		}
		// Dashboard appears twice, imported and kept aside, and Brake is appended at the end.
		assertEquals("[SpeedSensor, Dashboard, Dashboard, Brake]", names.toString());
		assertEquals("Alien team", owner(local));
		assertEquals("Local team", owner(kept), "the local version kept aside");
		status = element(prj, "/Demo/Dashboard/Status");
		assertEquals("ALIEN", ((GIdentifiable) status).gGetCategory());
		assertEquals(element(prj, "/Demo/VehicleSpeed"), status.eGet(status.eClass().getEStructuralFeature("providedInterface")));
		// Every resource in the project's set has a platform:/resource URI under the project, so
		// no outside file was added.
		for (Resource r : status.eResource().getResourceSet().getResources())
			assertTrue(r.getURI().toString().startsWith("platform:/resource/" + prj.getName() + "/"), r.getURI().toString());
		assertEquals("LOCAL", sensor.gGetCategory());
		assertNull(((GIdentifiable) element(prj, "/Demo/DisplayStatus")).gGetCategory(), "not shown in the confirmation");
	}

	/** Add File(s) takes only AUTOSAR files of a compatible release, each once. */
	@Test
	void addFileAcceptsAutosarFilesOfCompatibleReleases() throws Exception {
		// The inner UI class is created on an outer ImportScript instance.
		ImportScript.UI ui = new ImportScript().new UI(sampleProject());
		Path dir = Files.createTempDirectory("files");
		String ok = "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<AUTOSAR xmlns=\"http://autosar.org/3.1.4\"><AR-PACKAGES/></AUTOSAR>\n";
		assertTrue(add(ui, dir, "a.arxml", ok));
		// The same path a second time is refused.
		assertFalse(add(ui, dir, "a.arxml", ok), "already added");
		assertTrue(add(ui, dir, "b.ARXML", ok.replace("3.1.4", "3.2.1")), "a compatible release");
		assertFalse(add(ui, dir, "c.txt", ok), "extension");
		assertFalse(add(ui, dir, "d.arxml", "<?xml version=\"1.0\"?>\n<other/>\n"), "no AUTOSAR root");
		assertFalse(add(ui, dir, "e.arxml", ok.replace("3.1.4", "4.0.3")), "another AUTOSAR namespace");
		assertFalse(add(ui, dir, "f.xml", ok), "no AUTOSAR content type (registered for .arxml)");
	}

	/**
	 * Writes the text, overwriting any earlier file of that name, then returns what addFile
	 * reports.
	 */
	static boolean add(ImportScript.UI ui, Path dir, String name, String text) throws Exception {
		Files.writeString(dir.resolve(name), text);
		return ui.addFile(dir.resolve(name).toString(), new NullProgressMonitor());
	}

	@SuppressWarnings("unchecked")
	static List<EObject> list(EObject container, EObject member) {
		return (List<EObject>) container.eGet(member.eContainingFeature());
	}

	/**
	 * Reads UA::Owner, or null when absent.
	 */
	static Object owner(EObject o) {
		return ((GIdentifiable) o).gGetExtensions().get("UA::Owner");
	}

	/**
	 * Writes UA::Owner on the object itself.
	 */
	static void owner(EObject o, String owner) {
		((GIdentifiable) o).gGetExtensions().put("UA::Owner", owner);
	}
}

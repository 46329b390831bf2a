/*
 * Tests Export..., which writes the files holding the selected elements into a chosen folder,
 * together with the dialog options for user attributes and release. `export` drives the dialog and
 * the "Export finished" message for one run. `load`, `lock` and `assertSigned` inspect each
 * written file in a resource set of its own. The tests cover the locks and checksums written, the
 * backups made when a folder is reused, keeping the project's element order, and a project
 * selection that exports nothing.
 */
package com.sellaro.set_of_files.export_;

import static com.sellaro.set_of_files.TestSupport.control;
import static com.sellaro.set_of_files.TestSupport.element;
import static com.sellaro.set_of_files.TestSupport.find;
import static com.sellaro.set_of_files.TestSupport.onShell;
import static com.sellaro.set_of_files.TestSupport.press;
import static com.sellaro.set_of_files.TestSupport.read;
import static com.sellaro.set_of_files.TestSupport.run;
import static com.sellaro.set_of_files.TestSupport.sampleProject;
import static com.sellaro.set_of_files.TestSupport.text;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

import org.artop.aal.common.metamodel.AutosarReleaseDescriptor;
import org.artop.aal.common.resource.impl.AutosarResourceSetImpl;
import org.eclipse.core.resources.IProject;
import org.eclipse.emf.common.util.URI;
import org.eclipse.emf.ecore.EObject;
import org.eclipse.emf.ecore.resource.Resource;
import org.eclipse.emf.ecore.util.EcoreUtil;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Event;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.extension.ExtendWith;

import com.sellaro.set_of_files.TestSupport;
import com.sellaro.set_of_files.TestSupport.OnShell;
import com.sellaro.set_of_files.utils.IdentifiableSigner;

import gautosar.ggenericstructure.ginfrastructure.GIdentifiable;

@ExtendWith(TestSupport.CancelWatchers.class)
class ExportScriptTest {

	@Test
	void exportWritesCheckedElementsSignedAndLocked() throws Throwable {
		IProject prj = sampleProject();
		File dir = Files.createTempDirectory("export").toFile();
		// A port of SpeedSensor and a data type are selected; they come from two different project
		// files, so two output files are expected.
		export(dir, false, null, element(prj, "/Demo/SpeedSensor/Speed"), element(prj, "/DataTypes/Speed_T"));

		// one file per exported file, at its project-relative path, in the project's release
		assertEquals(2, dir.list().length);
		assertTrue(read(new File(dir, "Components.arxml")).contains("xmlns=\"http://autosar.org/3.1.4\""));
		Resource r = load(new File(dir, "Components.arxml"));
		assertSigned(r);
		assertNull(r.getEObject("/Demo/Dashboard"), "only the checked element and its package");
		// The package above the exported element carries no AB::LOCK key at all, so `lock` returns
		// null.
		assertNull(lock(r, "/Demo"));
		assertEquals("LOCKED_WITH_CHILDREN", lock(r, "/Demo/SpeedSensor"), "the exported element");
		assertEquals("UNLOCKED_WITH_CHILDREN", lock(r, "/Demo/SpeedSensor/Speed"), "the selection");
		r = load(new File(dir, "types/DataTypes.arxml"));
		assertSigned(r);
		assertNotNull(r.getEObject("/DataTypes/Speed_T"));
		assertNull(r.getEObject("/DataTypes/Mode_T"));
		assertNull(lock(r, "/DataTypes/Speed_T"), "locked then unlocked: exported and selected");
	}

	/**
	 * Three exports of the same elements into one folder: backups, user attributes kept unless
	 * asked, the other release, a selected element locked in the project exported unlocked.
	 */
	@Test
	void exportOptionsAndBackups() throws Throwable {
		IProject prj = sampleProject();
		File dir = Files.createTempDirectory("export").toFile();
		// Dashboard gets a second user attribute; the sample project already gives it UA::Owner,
		// as the final assertion reads back.
		GIdentifiable sensor = element(prj, "/Demo/SpeedSensor"), dashboard = element(prj, "/Demo/Dashboard");
		dashboard.gGetExtensions().put("UA::Comment", "two user attributes");
		// Three exports run into the same folder. Only the second removes user attributes and
		// writes release 3.2.1, so its output can be told apart from the other two.
		export(dir, false, null, sensor, dashboard);
		export(dir, true, "AUTOSAR 3.2.1", sensor, dashboard);
		export(dir, false, null, sensor, dashboard);

		File file = new File(dir, "Components.arxml"), bak = new File(dir, "Components.arxml.bak"), bak2 = new File(dir, "Components.arxml.bak2");
		// Three files are left: the current file and two backups. The first and third exports are
		// identical, so file and .bak compare equal whichever of them .bak holds.
		assertEquals(3, dir.list().length);
		assertEquals(read(file), read(bak), "first and third export are equal, the second is in .bak2");
		assertTrue(read(bak2).contains("xmlns=\"http://autosar.org/3.2.1\""));
		assertFalse(read(bak2).contains("UA::"));
		// Both backups are signed and leave the selected SpeedSensor unlocked. UA::Owner survives
		// only in .bak, because .bak2 came from the export that removed user attributes.
		for (File f : new File[] { bak, bak2 }) {
			Resource r = load(f);
			assertSigned(r);
			assertNull(lock(r, "/Demo/SpeedSensor"), "selected, so unlocked");
			GIdentifiable copy = (GIdentifiable) r.getEObject("/Demo/Dashboard");
			assertEquals(f == bak ? "Body electronics team" : null, copy.gGetExtensions().get("UA::Owner"));
		}
		// the project keeps its lock and user attributes
		assertEquals("LOCKED_WITH_CHILDREN", sensor.gGetExtensions().get("AB::LOCK"));
		assertEquals("Body electronics team", dashboard.gGetExtensions().get("UA::Owner"));
	}

	/**
	 * Ten elements of one package, selected in reverse: the exported package holds them in the
	 * project's order. The checked list's order comes from hashing, so copied in that order they
	 * would match the file's order once in 10! runs.
	 */
	@Test
	void exportKeepsTheProjectsOrder() throws Throwable {
		IProject prj = sampleProject();
		File dir = Files.createTempDirectory("export").toFile();
		GIdentifiable speed = element(prj, "/DataTypes/Speed_T");
		@SuppressWarnings("unchecked")
		List<GIdentifiable> elements = (List<GIdentifiable>) speed.eContainer().eGet(speed.eContainingFeature());
		// Eight copies named Type0 to Type7 join the package's existing two, giving ten. Each copy
		// is renamed so that every element has a distinct path.
		for (int i = 0; i < 8; i++) {
			GIdentifiable copy = EcoreUtil.copy(speed);
			copy.eSet(copy.eClass().getEStructuralFeature("shortName"), "Type" + i);
			elements.add(copy);
		}
		List<GIdentifiable> reversed = new ArrayList<GIdentifiable>(elements);
		Collections.reverse(reversed);
		// `toArray` passes the reversed list as the varargs selection.
		export(dir, false, null, reversed.toArray());

		EObject pkg = load(new File(dir, "types/DataTypes.arxml")).getEObject("/DataTypes");
		// Short names are compared in order, so any permutation of the package fails.
		assertEquals(names(elements), names((List<?>) pkg.eGet(pkg.eClass().getEStructuralFeature("elements"))));
	}

	/**
	 * Maps each entry to its short name in list order; an entry that is not a GIdentifiable throws
	 * ClassCastException.
	 */
	static List<String> names(List<?> elements) {
		List<String> names = new ArrayList<String>();
		for (Object o : elements)
			names.add(((GIdentifiable) o).gGetShortName());
		return names;
	}

	@Test
	void projectSelectionChecksNothing() throws Throwable {
		IProject prj = sampleProject();
		File dir = Files.createTempDirectory("export").toFile();
		OnShell dlg = onShell("Export...", s -> {
			text(s, "Folder").setText(dir.getPath());
			assertFalse(find(s, Button.class, "Apply").isEnabled());
			press(s, "Cancel");
		});
		run(new ExportScript(), prj);
		dlg.check();
		assertEquals(0, dir.list().length);
	}

	/**
	 * Runs Export... on the selection: Apply refused while Folder is empty, then the folder typed,
	 * the options set, Apply pressed and "Export finished" answered "Proceed".
	 */
	void export(File dir, boolean removeUserAttributes, String release, Object... selection) throws Throwable {
		OnShell dlg = onShell("Export...", s -> {
			assertFalse(find(s, Button.class, "Apply").isEnabled(), "empty Folder");
			text(s, "Folder").setText(dir.getPath());
			if (removeUserAttributes) {
				Button b = control(s, "Remove user attributes", Button.class);
				// A programmatic SWT setSelection sends no Selection event, so notifyListeners is
				// needed for the dialog to see the new state.
				b.setSelection(true);
				b.notifyListeners(SWT.Selection, new Event());
			}
			if (release != null) {
				Combo c = control(s, "Release", Combo.class);
				// indexOf returns -1 for a release that is not listed, and SWT ignores an
				// out-of-range select, so the combo keeps its selection.
				c.select(c.indexOf(release));
				c.notifyListeners(SWT.Selection, new Event());
			}
			press(s, "Apply");
		});
		OnShell done = onShell("Export finished", s -> press(s, "Proceed"));
		run(new ExportScript(), selection);
		dlg.check();
		done.check();
	}

	/** Every identifiable carries the checksum that the signer computes on the reloaded file. */
	static void assertSigned(Resource r) throws Exception {
		// For every identifiable in the file, a stored CRC must exist and hasChanged must be
		// false, meaning the MD5 checksum recomputed from the reloaded object matches the stored
		// one. The URI fragment names the failing object.
		IdentifiableSigner signer = new IdentifiableSigner(MessageDigest.getInstance("MD5"));
		for (Iterator<EObject> it = r.getAllContents(); it.hasNext();) {
			EObject o = it.next();
			if (o instanceof GIdentifiable) {
				assertNotNull(signer.getStoredCRC((GIdentifiable) o), r.getURIFragment(o));
				assertFalse(signer.hasChanged((GIdentifiable) o), r.getURIFragment(o));
			}
		}
	}

	/**
	 * Each call creates a new AutosarResourceSetImpl, so the file is read independently of the
	 * project and of other loaded files, always with the 3.1.4 content type.
	 */
	static Resource load(File f) throws Exception {
		Resource r = new AutosarResourceSetImpl().createResource(URI.createFileURI(f.getPath()),
				AutosarReleaseDescriptor.AR_3_1_4.getDefaultContentTypeId());
		r.load(null);
		return r;
	}

	/**
	 * Returns the AB::LOCK extension value, or null when the key is absent. A path with no object
	 * behind it throws NullPointerException.
	 */
	static Object lock(Resource r, String path) {
		return ((GIdentifiable) r.getEObject(path)).gGetExtensions().get("AB::LOCK");
	}
}

/*
 * Tests Split..., which moves checked elements out of their files into a new file under bare
 * copies of their packages, and the Util helpers it relies on. The UI tests register a shell
 * handler, then call `run` on ExportSplitableElements and inspect the written XML and where the
 * moved objects now live. The other tests call Util directly: which features are splittable, a
 * package's elements, same-named representatives across files, and the merged root packages.
 */
package com.sellaro.set_of_files.export_;

import static com.sellaro.set_of_files.TestSupport.check;
import static com.sellaro.set_of_files.TestSupport.element;
import static com.sellaro.set_of_files.TestSupport.find;
import static com.sellaro.set_of_files.TestSupport.item;
import static com.sellaro.set_of_files.TestSupport.onShell;
import static com.sellaro.set_of_files.TestSupport.press;
import static com.sellaro.set_of_files.TestSupport.read;
import static com.sellaro.set_of_files.TestSupport.run;
import static com.sellaro.set_of_files.TestSupport.sampleProject;
import static com.sellaro.set_of_files.TestSupport.text;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.eclipse.core.resources.IFolder;
import org.eclipse.core.resources.IProject;
import org.eclipse.emf.ecore.EAnnotation;
import org.eclipse.emf.ecore.EObject;
import org.eclipse.emf.ecore.EReference;
import org.eclipse.emf.ecore.EStructuralFeature;
import org.eclipse.emf.ecore.EcoreFactory;
import org.eclipse.emf.ecore.resource.Resource;
import org.eclipse.emf.ecore.util.EcoreUtil;
import org.eclipse.emf.workspace.util.WorkspaceSynchronizer;
import org.eclipse.jface.dialogs.TitleAreaDialog;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Text;
import org.eclipse.swt.widgets.Tree;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.extension.ExtendWith;

import com.sellaro.set_of_files.TestSupport;
import com.sellaro.set_of_files.TestSupport.OnShell;
import com.sellaro.set_of_files.utils.Util;

import gautosar.ggenericstructure.ginfrastructure.GARPackage;
import gautosar.ggenericstructure.ginfrastructure.GIdentifiable;

@ExtendWith(TestSupport.CancelWatchers.class)
class ExportSplitableElementsTest {

	/**
	 * VehicleSpeed (selected, Interfaces.arxml) and Speed_T (checked in the dialog, another root package
	 * in another file) go to split/Parts.arxml under bare copies of their packages; the folder is
	 * offered again on the next opening.
	 */
	@Test
	void splitsCheckedElementsIntoNewFile() throws Throwable {
		IProject prj = sampleProject();
		// The split folder is created inside the project, and its file-system path is what gets
		// typed into Folder.
		IFolder folder = prj.getFolder("split");
		folder.create(true, true, null);
		String dir = folder.getLocation().toOSString();
		GIdentifiable speed = element(prj, "/Demo/VehicleSpeed");
		GIdentifiable type = element(prj, "/DataTypes/Speed_T");
		Resource itf = speed.eResource(), types = type.eResource();
		EObject pkg = speed.eContainer();
		// The package gets a category and a user attribute; the later assertion shows neither
		// reaches the new file, so the package copy is bare.
		pkg.eSet(pkg.eClass().getEStructuralFeature("category"), "PKGCAT");
		((GIdentifiable) pkg).gGetExtensions().put("UA::Owner", "team");
		OnShell dlg = onShell("Split...", s -> {
			Tree tree = find(s, Tree.class, null);
			// Two root items: Demo, merged from Components and Interfaces, and DataTypes.
			assertEquals(2, tree.getItemCount());
			// the Demo packages of two files shown as one
			item(tree, "Demo", "Dashboard");
			// The element the command was started on arrives already checked.
			assertTrue(item(tree, "Demo", "VehicleSpeed").getChecked());
			check(tree, item(tree, "DataTypes", "Speed_T"));
			text(s, "Folder").setText(dir);
			text(s, "File").setText("Parts.arxml");
			press(s, "OK");
		});
		OnShell info = onShell("Information", s -> press(s, "OK"));
		assertEquals(Boolean.TRUE, run(new ExportSplitableElements(), speed));
		dlg.check();
		info.check();

		String xml = read(new File(dir, "Parts.arxml"));
		// The Demo package must carry exactly this UUID, while the elements only need a non-empty
		// one.
		assertTrue(xml.matches("(?s).*<AR-PACKAGE UUID=\"f897fcce-4f41-44ca-85c8-aaca0fd38b33\">\\s*<SHORT-NAME>Demo</SHORT-NAME>\\s*<ELEMENTS>"
				+ "\\s*<SENDER-RECEIVER-INTERFACE UUID=\"[^\"]+\">\\s*<SHORT-NAME>VehicleSpeed</SHORT-NAME>.*"), xml);
		assertTrue(xml.matches("(?s).*<SHORT-NAME>DataTypes</SHORT-NAME>\\s*<ELEMENTS>\\s*<IMPLEMENTATION-DATA-TYPE UUID=\"[^\"]+\">"
				+ "\\s*<SHORT-NAME>Speed_T</SHORT-NAME>.*"), xml);
		// The type reference from VehicleSpeed to Speed_T is still written as an absolute path
		// after the move.
		assertTrue(xml.contains("<TYPE-TREF DEST=\"IMPLEMENTATION-DATA-TYPE\">/DataTypes/Speed_T</TYPE-TREF>"), xml);
		assertFalse(xml.contains("PKGCAT") || xml.contains("UA::Owner") || xml.contains("DisplayStatus") || xml.contains("Mode_T"), xml);
		// moved out of their files, which are left modified
		assertTrue(speed.eResource().getURI().toString().endsWith("/split/Parts.arxml"));
		assertSame(speed.eResource(), type.eResource());
		assertTrue(itf.isModified() && types.isModified());

		// Opening the dialog again on another element still shows the folder used last time.
		OnShell again = onShell("Split...", s -> {
			assertEquals(dir, text(s, "Folder").getText());
			press(s, "Cancel");
		});
		run(new ExportSplitableElements(), element(prj, "/Demo/DisplayStatus"));
		again.check();
	}

	/** A project outside the workspace folder: the new file is written into the project's folder. */
	@Test
	void splitsInProjectOutsideWorkspaceFolder() throws Throwable {
		IProject prj = sampleProject(false);
		GIdentifiable speed = element(prj, "/Demo/VehicleSpeed");
		OnShell dlg = onShell("Split...", s -> {
			text(s, "Folder").setText(prj.getLocation().toOSString());
			text(s, "File").setText("Parts.arxml");
			press(s, "OK");
		});
		OnShell info = onShell("Information", s -> press(s, "OK"));
		assertEquals(Boolean.TRUE, run(new ExportSplitableElements(), speed));
		dlg.check();
		info.check();
		assertTrue(read(new File(prj.getLocation().toFile(), "Parts.arxml")).contains("<SHORT-NAME>VehicleSpeed</SHORT-NAME>"));
		// WorkspaceSynchronizer maps the moved resource to the project's Parts.arxml, so the new
		// file is seen as a workspace file even though the project lies outside the workspace
		// folder.
		assertEquals(prj.getFile("Parts.arxml"), WorkspaceSynchronizer.getFile(speed.eResource()));
	}

	/**
	 * File name: the common container's name while Auto is on, _1 when taken, "default" without a
	 * common container; typing turns Auto off; empty is refused, another extension only warned.
	 */
	@Test
	void fileName() throws Throwable {
		IProject prj = sampleProject();
		// An existing Demo.arxml takes the automatic name, so the suffix _1 is expected.
		assertTrue(new File(prj.getLocation().toFile(), "Demo.arxml").createNewFile());
		OnShell dlg = onShell("Split...", s -> {
			TitleAreaDialog d = (TitleAreaDialog) s.getData();
			Tree tree = find(s, Tree.class, null);
			Text file = text(s, "File");
			Button ok = find(s, Button.class, "OK");
			// Only VehicleSpeed is checked, and its container Demo gives Demo_1.arxml.
			assertEquals("Demo_1.arxml", file.getText());
			// Dashboard sits under Demo too, in another file, so the common container and the name
			// stay the same.
			check(tree, item(tree, "Demo", "Dashboard"));
			assertEquals("Demo_1.arxml", file.getText());
			// Speed_T is under DataTypes, so no common container exists and the name falls back to
			// default.arxml.
			check(tree, item(tree, "DataTypes", "Speed_T"));
			assertEquals("default.arxml", file.getText());
			// Typing turns Auto off, so the next change to the checks leaves the empty name
			// untouched.
			file.setText("");
			assertEquals("Enter a file name", d.getMessage());
			assertFalse(ok.isEnabled());
			check(tree, item(tree, "DataTypes", "Speed_T"));
			assertEquals("", file.getText());
			// An extension other than .arxml only sets a warning; OK stays enabled.
			file.setText("parts.xml");
			assertEquals("The prefered autosar extension is \".arxml\"", d.getMessage());
			assertTrue(ok.isEnabled());
			// Pressing Auto recomputes the name, and Demo_1.arxml shows that the checked elements
			// again share Demo.
			press(s, "Auto");
			assertEquals("Demo_1.arxml", file.getText());
			press(s, "Cancel");
		});
		run(new ExportSplitableElements(), element(prj, "/Demo/VehicleSpeed"));
		dlg.check();
	}

	/**
	 * A Stereotype annotation decides alone; without one, containments of packages and packageable
	 * elements are splittable.
	 */
	@Test
	void splitableFeatures() throws Exception {
		IProject prj = sampleProject();
		EObject swc = element(prj, "/Demo/Dashboard");
		EObject pkg = swc.eContainer();
		Util util = new Util();
		// Containments of a package are splittable. Ports of a component, the shortName attribute
		// and a plain reference like type are not, and null gives false.
		assertTrue(util.isSplitableFeature(feature(pkg, "elements")));
		assertTrue(util.isSplitableFeature(feature(pkg, "subPackages")));
		assertFalse(util.isSplitableFeature(feature(swc, "ports")));
		assertFalse(util.isSplitableFeature(feature(swc, "shortName")));
		assertFalse(util.isSplitableFeature(feature(element(prj, "/Demo/VehicleSpeed/Value"), "type")));
		assertFalse(util.isSplitableFeature(null));
		// getElements returns the package's elements in their stored order.
		assertEquals(Arrays.asList(element(prj, "/Demo/SpeedSensor"), swc), Util.getElements(pkg), "a package's elements");

		// The atpSplitable stereotype alone makes even a bare new attribute splittable.
		assertTrue(util.isSplitableFeature(stereotype(EcoreFactory.eINSTANCE.createEAttribute(), "atpSplitable")));
		// A containment typed with a packageable element's class would be splittable by default,
		// but the atpVariation stereotype decides and gives false.
		EReference elements = EcoreFactory.eINSTANCE.createEReference();
		elements.setContainment(true);
		elements.setEType(swc.eClass());
		assertFalse(util.isSplitableFeature(stereotype(elements, "atpVariation")));
	}

	private static EStructuralFeature feature(EObject o, String name) {
		return o.eClass().getEStructuralFeature(name);
	}

	/**
	 * Adds an annotation whose source and detail key are both "Stereotype". It mutates f and
	 * returns it, so it can wrap a feature inline.
	 */
	private static EStructuralFeature stereotype(EStructuralFeature f, String value) {
		EAnnotation a = EcoreFactory.eINSTANCE.createEAnnotation();
		a.setSource("Stereotype");
		a.getDetails().put("Stereotype", value);
		f.getEAnnotations().add(a);
		return f;
	}

	/**
	 * Same-named root packages of all files, and same-named elements of their representatives, are
	 * representatives of each other; the merged root packages hold one per name.
	 */
	@Test
	@SuppressWarnings("unchecked")
	void representativesAndMergedRootPackages() throws Exception {
		IProject prj = sampleProject();
		GIdentifiable dashboard = element(prj, "/Demo/Dashboard"), speed = element(prj, "/Demo/VehicleSpeed");
		GARPackage demoC = (GARPackage) dashboard.eContainer(), demoI = (GARPackage) speed.eContainer();
		// A copy of Dashboard is put into the Demo package of the other file, so two same-named
		// elements sit under representative packages.
		GIdentifiable twin = (GIdentifiable) EcoreUtil.copy(dashboard);
		((List<Object>) demoI.eGet(demoI.eClass().getEStructuralFeature("elements"))).add(twin);
		Util util = new Util();
		assertEquals(set(demoC, demoI), new HashSet<Object>(util.getAllRepresentatives(demoI)));
		assertSame(util.getRepresentative(demoC), util.getRepresentative(demoI));
		// getRepresentatives reduces the two Demo packages to one entry.
		assertEquals(1, util.getRepresentatives(Arrays.asList(demoC, demoI)).size());
		assertEquals(set(dashboard, twin), new HashSet<Object>(util.getAllRepresentatives(twin)));
		// VehicleSpeed has no same-named twin, so its only representative is itself.
		assertEquals(Arrays.asList(speed), util.getAllRepresentatives(speed));

		List<GARPackage> roots = util.getMergedRootPackages(speed);
		// Sets ignore order and duplicates, so the size check below proves no root package appears
		// twice.
		assertEquals(set(util.getRepresentative(demoC), element(prj, "/DataTypes")), new HashSet<Object>(roots));
		assertEquals(2, roots.size());
	}

	/**
	 * Builds an order-free set, so representatives can be compared without relying on the order
	 * they are returned in.
	 */
	private static Set<Object> set(Object... objects) {
		return new HashSet<Object>(Arrays.asList(objects));
	}
}

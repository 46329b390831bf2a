/*
 * Checks the status IdentifiableChangeDetector gives each element of an exported copy against the
 * project, derived from three checksums: the stored one, the copy's and the project's. The setup
 * edits both sides so that each status occurs: changes only in the copy, only in the project, in
 * both alike or differently, plus removals and additions. The static helpers resolve elements by
 * path, set categories and add new package members.
 */
package com.sellaro.set_of_files.utils;

import static com.sellaro.set_of_files.TestSupport.element;
import static com.sellaro.set_of_files.TestSupport.exportedCopy;
import static com.sellaro.set_of_files.TestSupport.sampleProject;
import static org.junit.jupiter.api.Assertions.assertEquals;

import java.security.MessageDigest;
import java.util.List;

import org.artop.aal.workspace.preferences.AutosarPreferenceUtil;
import org.eclipse.core.resources.IProject;
import org.eclipse.emf.ecore.EObject;
import org.eclipse.emf.ecore.resource.Resource;
import org.eclipse.emf.ecore.util.EcoreUtil;
import org.junit.jupiter.api.Test;

import com.sellaro.set_of_files.utils.IdentifiableChangeDetector.DiffStatus;

import gautosar.ggenericstructure.ginfrastructure.GIdentifiable;

class IdentifiableChangeDetectorTest {

	/**
	 * Statuses of an exported (signed) copy's elements against the project, from the stored, the
	 * copy's and the project's checksums.
	 */
	@Test
	void statusFromStoredAlienAndLocalChecksums() throws Exception {
		IProject prj = sampleProject();
		Resource alien = exportedCopy(prj, "Components.arxml"), same = exportedCopy(prj, "Interfaces.arxml");
		// Speed changes only in the copy, giving ALIEN_CHG; SpeedSensor gets A in the copy and L
		// in the project, hence CONFLICT.
		category(alien, "/Demo/SpeedSensor/Speed", "A");
		category(alien, "/Demo/SpeedSensor", "A");
		((GIdentifiable) element(prj, "/Demo/SpeedSensor")).gSetCategory("L");
		category(same, "/Demo/DisplayStatus", "X");
		((GIdentifiable) element(prj, "/Demo/DisplayStatus")).gSetCategory("X");
		// Removing Status in the project makes the copy's Status LOCAL_REM and counts as a local
		// change of its parent, Dashboard.
		EcoreUtil.remove(element(prj, "/Demo/Dashboard/Status"));
		// Wiper exists only in the copy (ALIEN_ADD); Brake is added on both sides, with categories
		// A and L.
		add(alien, "Brake", "A");
		add(alien, "Wiper", null);
		add(element(prj, "/Demo"), "Brake", "L");

		IdentifiableChangeDetector d = new IdentifiableChangeDetector(prj, AutosarPreferenceUtil.getAutosarRelease(prj),
				new IdentifiableSigner(MessageDigest.getInstance("MD5")), false);
		assertEquals(DiffStatus.SAME, status(d, same, "/Demo/VehicleSpeed"));
		assertEquals(DiffStatus.SAME, status(d, same, "/Demo/DisplayStatus"), "changed alike on both sides");
		// The copy's root object, which is a file of the project, is compared as a whole.
		assertEquals(DiffStatus.SAME, d.getStatus(same.getContents().get(0)), "a file of the project");
		assertEquals(DiffStatus.ALIEN_CHG, status(d, alien, "/Demo/SpeedSensor/Speed"));
		assertEquals(DiffStatus.LOCAL_CHG, status(d, alien, "/Demo/Dashboard"));
		assertEquals(DiffStatus.CONFLICT, status(d, alien, "/Demo/SpeedSensor"));
		assertEquals(DiffStatus.LOCAL_REM, status(d, alien, "/Demo/Dashboard/Status"));
		assertEquals(DiffStatus.ALIEN_ADD, status(d, alien, "/Demo/Wiper"));
		// added on both sides (no stored checksum) and different: the class maps this to CONFLICT
		assertEquals(DiffStatus.CONFLICT, status(d, alien, "/Demo/Brake"));
	}

	static DiffStatus status(IdentifiableChangeDetector d, Resource r, String path) {
		return d.getStatus(r.getEObject(path));
	}

	static void category(Resource r, String path, String category) {
		((GIdentifiable) r.getEObject(path)).gSetCategory(category);
	}

	/** A new element like SpeedSensor (no checksum) in the package /Demo of r (a resource or the package). */
	@SuppressWarnings("unchecked")
	static void add(Object r, String name, String category) {
		// r is either a resource, searched by the path /Demo, or the package object itself.
		EObject pkg = r instanceof Resource ? ((Resource) r).getEObject("/Demo") : (EObject) r;
		List<EObject> elements = (List<EObject>) pkg.eGet(pkg.eClass().getEStructuralFeature("elements"));
		// The new element gets the class of the package's first element and is created fresh, so
		// it carries no stored checksum.
		GIdentifiable e = (GIdentifiable) EcoreUtil.create(elements.get(0).eClass());
		e.eSet(e.eClass().getEStructuralFeature("shortName"), name);
		e.gSetCategory(category);
		elements.add(e);
	}
}

/*
 * Exercises the LockedObjectManager singleton on the sample project. It covers how lock and unlock
 * store kinds in an element's extensions, how a lock with children reaches descendants, and which
 * element owns an inherited lock. It also covers how a LocalLockedObjectManager collects kinds,
 * records changes and writes them back only on copyTo. In lock and unlock, the second flag selects
 * the with-children kind, and the third, when true, clears kinds stored below the element.
 */
package com.sellaro.set_of_files.lock;

import static com.sellaro.set_of_files.TestSupport.element;
import static com.sellaro.set_of_files.TestSupport.sampleProject;
import static com.sellaro.set_of_files.lock.LockedObjectManager.LockKind.LOCKED;
import static com.sellaro.set_of_files.lock.LockedObjectManager.LockKind.LOCKED_WITH_CHILDREN;
import static com.sellaro.set_of_files.lock.LockedObjectManager.LockKind.UNLOCKED;
import static com.sellaro.set_of_files.lock.LockedObjectManager.LockKind.UNLOCKED_WITH_CHILDREN;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Map;
import java.util.Set;

import org.eclipse.core.resources.IProject;
import org.eclipse.emf.ecore.EObject;
import org.junit.jupiter.api.Test;

import gautosar.ggenericstructure.ginfrastructure.GIdentifiable;

class LockedObjectManagerTest {
	private final LockedObjectManager mgr = LockedObjectManager.getInstance();

	@Test
	void lockAndUnlock() throws Exception {
		IProject prj = sampleProject();
		GIdentifiable pkg = element(prj, "/DataTypes"), speed = element(prj, "/DataTypes/Speed_T"), mode = element(prj, "/DataTypes/Mode_T");
		// Without children only the element is locked; the result is the state before
		assertFalse(mgr.lock(pkg, false, false));
		assertEquals(LOCKED, mgr.getStatus(pkg));
		assertFalse(mgr.isLocked(speed));
		assertTrue(mgr.lock(pkg, true, false));
		assertEquals(LOCKED_WITH_CHILDREN, mgr.getStatus(pkg));
		assertTrue(mgr.isLocked(speed));
		// Already locked through the parent: nothing is stored
		assertTrue(mgr.lock(speed, true, true));
		assertNull(mgr.getStatus(speed));
		assertTrue(mgr.unlock(mode, false, false));
		assertEquals(UNLOCKED, mgr.getStatus(mode));
		// Locking the parent again keeps the child's own kind, unless forced
		mgr.lock(pkg, true, false);
		assertEquals(UNLOCKED, mgr.getStatus(mode));
		// With the third flag set, Mode_T's UNLOCKED is cleared, so Mode_T falls back to pkg's
		// lock.
		mgr.lock(pkg, true, true);
		assertNull(mgr.getStatus(mode));
		assertTrue(mgr.isLocked(mode));
		// Unlocking a lock nothing above repeats removes it
		assertTrue(mgr.unlock(pkg, true, false));
		assertNull(pkg.gGetExtensions().get(LockedObjectManager.LOCK_EXTENSION_KEY));
		assertFalse(mgr.isLocked(mode));
		mgr.lock(speed, false, false);
		// pkg is no longer locked, so unlock returns false, and without the third flag speed keeps
		// its own LOCKED.
		assertFalse(mgr.unlock(pkg, true, false));
		assertEquals(LOCKED, mgr.getStatus(speed));
		mgr.unlock(pkg, true, true);
		assertNull(mgr.getStatus(speed));
	}

	@Test
	void inheritance() throws Exception {
		IProject prj = sampleProject();
		// SpeedSensor is LOCKED_WITH_CHILDREN in the sample
		GIdentifiable sensor = element(prj, "/Demo/SpeedSensor"), port = element(prj, "/Demo/SpeedSensor/Speed"), dash = element(prj, "/Demo/Dashboard");
		EObject admin = (EObject) sensor.eGet(sensor.eClass().getEStructuralFeature("adminData"));
		assertTrue(mgr.isLocked(port));
		assertSame(sensor, mgr.getInheritedLockedObject(port));
		assertTrue(mgr.isLocked(admin));
		assertSame(sensor, mgr.getInheritedLockedObject(admin));
		assertFalse(mgr.isLocked(dash));
		assertNull(mgr.getInheritedLockedObject(dash));
		// An exception below the lock holds its own kind
		assertTrue(mgr.unlock(port, true, false));
		assertEquals(UNLOCKED_WITH_CHILDREN, mgr.getStatus(port));
		assertFalse(mgr.isLocked(port));
		// getInheritedLockedObject returns the nearest element holding a kind, here the port's own
		// exception, even though the port is not locked.
		assertSame(port, mgr.getInheritedLockedObject(port));
		// LOCKED reaches the non-identifiable contents only
		mgr.lock(sensor, false, true);
		assertEquals(LOCKED, mgr.getStatus(sensor));
		assertTrue(mgr.isLocked(admin));
		mgr.unlock(port, true, true);
		assertFalse(mgr.isLocked(port));
		assertNull(mgr.getInheritedLockedObject(port));
		// A value that is no kind counts as none
		sensor.gGetExtensions().put(LockedObjectManager.LOCK_EXTENSION_KEY, "bogus");
		assertFalse(mgr.isLocked(admin));
	}

	@Test
	void localCopy() throws Exception {
		IProject prj = sampleProject();
		GIdentifiable pkg = element(prj, "/DataTypes"), sensor = element(prj, "/Demo/SpeedSensor"), dash = element(prj, "/Demo/Dashboard"),
				itf = element(prj, "/Demo/VehicleSpeed");
		mgr.lock(itf, false, false);
		mgr.lock(dash, true, false);
		LocalLockedObjectManager local = new LocalLockedObjectManager();
		// The kinds of every file of the project
		local.copyFrom(mgr, pkg);
		assertEquals(Map.of(sensor, LOCKED_WITH_CHILDREN, itf, LOCKED, dash, LOCKED_WITH_CHILDREN), local.getStatusMap());
		assertFalse(local.hasChangedIdentifiables());
		local.lock(pkg, true, true);
		local.lock(itf, true, true);
		local.unlock(sensor, true, true);
		assertEquals(Set.of(pkg, itf, sensor), local.getChangedIdentifiables());
		assertTrue(local.hasChangedIdentifiables());
		// The model changes on copyTo only
		assertNull(mgr.getStatus(pkg));
		local.copyTo(mgr);
		assertEquals(LOCKED_WITH_CHILDREN, mgr.getStatus(pkg));
		assertEquals(LOCKED_WITH_CHILDREN, mgr.getStatus(itf));
		// Unlocking SpeedSensor with nothing locked above it removes its extension on copyTo
		// rather than storing UNLOCKED.
		assertNull(sensor.gGetExtensions().get(LockedObjectManager.LOCK_EXTENSION_KEY));
		assertEquals(LOCKED_WITH_CHILDREN, mgr.getStatus(dash));
	}
}

/*
 * Checks that writes through the project's transactional editing domain are vetoed when they touch
 * a locked element. The commit rolls back with a RollbackException whose message names the lock's
 * owner, and a dialog titled "Object is locked" opens, which each onShell handler closes. The
 * cases are a direct lock, a lock inherited from a parent, a commit from a background thread, and
 * a transaction that changes only locks.
 */
package com.sellaro.set_of_files.lock;

import static com.sellaro.set_of_files.TestSupport.element;
import static com.sellaro.set_of_files.TestSupport.onShell;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.artop.aal.workspace.preferences.AutosarPreferenceUtil;
import org.artop.ecl.emf.util.WorkspaceEditingDomainUtil;
import org.eclipse.core.resources.IProject;
import org.eclipse.emf.transaction.RollbackException;
import org.eclipse.emf.transaction.TransactionalEditingDomain;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Shell;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.extension.ExtendWith;

import com.sellaro.set_of_files.TestSupport;
import com.sellaro.set_of_files.TestSupport.OnShell;

import gautosar.ggenericstructure.ginfrastructure.GIdentifiable;

@ExtendWith(TestSupport.CancelWatchers.class)
class LockedObjectListenerTest {
	private static final String TITLE = "Object is locked";

	@Test
	void vetoesChangesOfLockedElements() throws Throwable {
		IProject prj = TestSupport.sampleProject();
		TransactionalEditingDomain domain = WorkspaceEditingDomainUtil.getEditingDomain(prj, AutosarPreferenceUtil.getAutosarRelease(prj));
		// SpeedSensor is LOCKED_WITH_CHILDREN in the sample
		LockedObjectManager mgr = LockedObjectManager.getInstance();
		GIdentifiable sensor = element(prj, "/Demo/SpeedSensor"), port = element(prj, "/Demo/SpeedSensor/Speed"), dash = element(prj, "/Demo/Dashboard");
		OnShell on = onShell(TITLE, Shell::close);
		// Dashboard is not locked, yet its change is lost too, because the whole transaction rolls
		// back on SpeedSensor's change.
		RollbackException e = assertThrows(RollbackException.class, () -> domain.write(() -> {
			dash.gSetCategory("CLUSTER");
			sensor.gSetCategory("SENSOR");
			return null;
		}));
		on.check();
		assertEquals("Attempt to modify a locked element (ApplicationSwComponentType \"SpeedSensor\").", e.getMessage());
		// Locked through the parent's lock with children
		on = onShell(TITLE, Shell::close);
		e = assertThrows(RollbackException.class, () -> domain.write(() -> {
			port.gSetCategory("VELOCITY");
			return null;
		}));
		on.check();
		assertEquals("Attempt to modify an indirectly locked element (lock is owned by ApplicationSwComponentType \"SpeedSensor\").", e.getMessage());
		// Committed from a background thread (a job's): the dialog shows on the UI thread, then the rollback
		on = onShell(TITLE, Shell::close);
		// A one-slot array carries the job's throwable out of the lambda, which can only capture
		// effectively final locals.
		Object[] thrown = { null };
		Thread job = new Thread(() -> {
			try {
				domain.write(() -> {
					port.gSetCategory("VELOCITY");
					return null;
				});
			} catch (Throwable t) {
				thrown[0] = t;
			}
		});
		job.start();
		// The UI thread keeps dispatching events until the job ends, so the dialog shown there can
		// open and be closed by the handler; it sleeps 10 ms only when no event was waiting.
		while (job.isAlive()) {
			if (!Display.getCurrent().readAndDispatch()) Thread.sleep(10);
		}
		on.check();
		assertTrue(thrown[0] instanceof RollbackException, String.valueOf(thrown[0]));
		// A null category shows that the job's change was rolled back.
		assertNull(port.gGetCategory());
		// Lock changes pass, then changes of elements no longer locked
		try (AutoCloseable c = TestSupport.closing(TITLE)) {
			// Unlocking SpeedSensor and locking Dashboard in one transaction passes, and the next
			// change to the port commits because its owner is now unlocked.
			domain.write(() -> {
				mgr.unlock(sensor, true, true);
				return mgr.lock(dash, true, true);
			});
			domain.write(() -> {
				port.gSetCategory("SPEED");
				return null;
			});
		}
		assertTrue(mgr.isLocked(dash));
		assertEquals("SPEED", port.gGetCategory());
	}
}

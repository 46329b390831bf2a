/*
 * Drives LockUnlockScript through its dialog in four runs over the sample project. Each run
 * registers an onShell handler for the dialog's title, runs the script on a selection, and then
 * calls on.check(). The first run edits and applies the changes, then reads the raw lock
 * extensions back. The second cancels and shows that the model is unchanged. The third passes a
 * folder, and the fourth passes nothing and gets a warning instead of the dialog.
 */
package com.sellaro.set_of_files.lock;

import static com.sellaro.set_of_files.TestSupport.element;
import static com.sellaro.set_of_files.TestSupport.find;
import static com.sellaro.set_of_files.TestSupport.item;
import static com.sellaro.set_of_files.TestSupport.menu;
import static com.sellaro.set_of_files.TestSupport.onShell;
import static com.sellaro.set_of_files.TestSupport.press;
import static com.sellaro.set_of_files.TestSupport.run;
import static com.sellaro.set_of_files.TestSupport.select;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Arrays;
import java.util.List;

import org.eclipse.core.resources.IProject;
import org.eclipse.jface.dialogs.TitleAreaDialog;
import org.eclipse.swt.widgets.Tree;
import org.eclipse.swt.widgets.TreeItem;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.extension.ExtendWith;

import com.sellaro.set_of_files.TestSupport;
import com.sellaro.set_of_files.TestSupport.OnShell;

import gautosar.ggenericstructure.ginfrastructure.GIdentifiable;

@ExtendWith(TestSupport.CancelWatchers.class)
class LockUnlockScriptTest {
	private static final String TITLE = "Lock/Unlock Objects...";

	@Test
	void locksAndUnlocksThroughTheDialog() throws Throwable {
		IProject prj = TestSupport.sampleProject();
		GIdentifiable pkg = element(prj, "/DataTypes"), mode = element(prj, "/DataTypes/Mode_T"), speed = element(prj, "/DataTypes/Speed_T"),
				itf = element(prj, "/Demo/VehicleSpeed"), status = element(prj, "/Demo/DisplayStatus");
		LockUnlockScript script = new LockUnlockScript();
		// The selection opens locked (with children); one child is unlocked, another element locked alone
		OnShell on = onShell(TITLE, shell -> {
			Tree tree = find(shell, Tree.class, null);
			// The message counts pending changes: the two selected elements, pkg and itf, each
			// start as a pending lock with children.
			assertEquals("2 pending changes", ((TitleAreaDialog) shell.getData()).getMessage());
			TreeItem item = item(tree, "DataTypes.arxml", "DataTypes", "Mode_T");
			select(tree, item);
			menu(tree, "Unlock");
			// Column 2 of a row shows its kind; Unlock on Mode_T with children included gives
			// UNLOCKED_WITH_CHILDREN.
			assertEquals("Unlocked (+children)", item.getText(2));
			// Toggling Include children makes the next Lock apply to DisplayStatus alone, so it
			// gets LOCKED; the count becomes four: pkg, itf, Mode_T and DisplayStatus.
			press(shell, "Include children");
			select(tree, item(tree, "Interfaces.arxml", "Demo", "DisplayStatus"));
			menu(tree, "Lock");
			assertEquals("4 pending changes", ((TitleAreaDialog) shell.getData()).getMessage());
			press(shell, "Apply");
		});
		// The closing helper gets the title of the locked-object dialog, for any such shell opened
		// while the changes are applied.
		try (AutoCloseable c = TestSupport.closing("Object is locked")) {
			assertEquals(Boolean.TRUE, run(script, pkg, itf));
		}
		on.check();
		// Speed_T stores nothing (null) yet is locked through /DataTypes, while Mode_T's own
		// UNLOCKED_WITH_CHILDREN exempts it.
		List<Object> expected = Arrays.asList("LOCKED_WITH_CHILDREN", "LOCKED_WITH_CHILDREN", "UNLOCKED_WITH_CHILDREN", null, "LOCKED");
		assertEquals(expected, locks(pkg, itf, mode, speed, status));
		LockedObjectManager mgr = LockedObjectManager.getInstance();
		assertTrue(mgr.isLocked(speed));
		assertFalse(mgr.isLocked(mode));

		// Cancel leaves the model alone (the selection opens unlocked this time)
		on = onShell(TITLE, shell -> {
			assertEquals("1 pending change", ((TitleAreaDialog) shell.getData()).getMessage());
			press(shell, "Cancel");
		});
		run(script, itf);
		on.check();
		assertEquals(expected, locks(pkg, itf, mode, speed, status));

		// A folder stands for the elements of its files
		on = onShell(TITLE, shell -> press(shell, "Cancel"));
		run(script, prj.getFolder("types"));
		on.check();

		// Nothing identifiable selected
		on = onShell("Warning", shell -> press(shell, "Ok"));
		run(script);
		on.check();
	}

	private static List<Object> locks(GIdentifiable... ids) {
		// Reads the raw extension value rather than a kind, so an element with nothing stored maps
		// to null.
		return Arrays.stream(ids).map(id -> id.gGetExtensions().get(LockedObjectManager.LOCK_EXTENSION_KEY)).toList();
	}
}

/*
 * Tests the Export Packageable Elements command. A shell handler is registered before `run`,
 * because the dialog opens inside `run`. The handler types the output file, clears every check,
 * confirms that OK is refused, and checks two elements of different packages. After `run` returns,
 * the test reads the written file and matches its XML against the expected packages, elements and
 * reference.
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
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.file.Files;

import org.eclipse.core.resources.IProject;
import org.eclipse.jface.dialogs.TitleAreaDialog;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Tree;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.extension.ExtendWith;

import com.sellaro.set_of_files.TestSupport;
import com.sellaro.set_of_files.TestSupport.OnShell;

@ExtendWith(TestSupport.CancelWatchers.class)
class ExportPackageableElementsTest {

	/**
	 * With nothing checked OK is refused; VehicleSpeed and Speed_T (two packages of two files) are
	 * exported with their packages into the file typed in, the reference between them kept.
	 */
	@Test
	void exportsCheckedElementsWithTheirPackages() throws Throwable {
		IProject prj = sampleProject();
		// A fresh temporary directory means no earlier export can already have left an out.arxml
		// there.
		File out = new File(Files.createTempDirectory("export").toFile(), "out.arxml");
		OnShell dlg = onShell("Export Packageable Elements...", s -> {
			TitleAreaDialog d = (TitleAreaDialog) s.getData();
			Tree tree = find(s, Tree.class, null);
			text(s, "File").setText(out.getPath());
			// Choose None clears whatever the selection pre-checked, so the empty-selection
			// message and the disabled OK are actually reached.
			press(s, "Choose None");
			assertEquals("Choose at lease one element to export", d.getMessage());
			assertFalse(find(s, Button.class, "OK").isEnabled());
			// Each check updates the dialog message, so after the two checks it reads "2 elements
			// selected".
			check(tree, item(tree, "Demo", "VehicleSpeed"));
			check(tree, item(tree, "DataTypes", "Speed_T"));
			assertEquals("2 elements selected", d.getMessage());
			press(s, "OK");
		});
		OnShell info = onShell("Information", s -> press(s, "OK"));
		// Dashboard is only the starting selection: Choose None unchecked it, and the final
		// assertion shows it is not exported.
		assertEquals(Boolean.TRUE, run(new ExportPackageableElements(), element(prj, "/Demo/Dashboard")));
		dlg.check();
		info.check();

		String xml = read(out);
		// With limit -1, split keeps trailing empty pieces, so the number of pieces minus one
		// counts the occurrences; one <AR-PACKAGES> gives two pieces, hence 1, so both packages
		// share a single AR-PACKAGES element.
		assertEquals(1, xml.split("<AR-PACKAGES>", -1).length - 1, xml);
		// (?s) lets . match newlines; VehicleSpeed must be the first element of Demo, and its
		// Value must still reference /DataTypes/Speed_T by absolute path.
		assertTrue(xml.matches("(?s).*<SHORT-NAME>Demo</SHORT-NAME>\\s*<ELEMENTS>\\s*<SENDER-RECEIVER-INTERFACE UUID=\"[^\"]+\">"
				+ "\\s*<SHORT-NAME>VehicleSpeed</SHORT-NAME>.*<SHORT-NAME>Value</SHORT-NAME>"
				+ "\\s*<TYPE-TREF DEST=\"IMPLEMENTATION-DATA-TYPE\">/DataTypes/Speed_T</TYPE-TREF>.*"), xml);
		assertTrue(xml.matches("(?s).*<SHORT-NAME>DataTypes</SHORT-NAME>\\s*<ELEMENTS>\\s*<IMPLEMENTATION-DATA-TYPE UUID=\"[^\"]+\">"
				+ "\\s*<SHORT-NAME>Speed_T</SHORT-NAME>.*"), xml);
		// The unchecked siblings from both files must be left out entirely.
		assertFalse(xml.contains("Dashboard") || xml.contains("DisplayStatus") || xml.contains("Mode_T"), xml);
	}
}

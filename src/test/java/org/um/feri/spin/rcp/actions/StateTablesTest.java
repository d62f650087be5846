/*
 * Runs the State Tables action in the live workbench on a small Promela model, with Spin at
 * /usr/bin/spin and the compiler path varied per test. Each test reads the console named "State
 * Tables: " plus the model path. The tests check the compile command, seven table rows, the -d
 * flags chosen by the level preference, the warning when the compiler path is empty, and the stop
 * on a failing or missing compiler. model writes a fresh folder and resets the preferences before
 * each run. showStateTables closes the path warning if it appears.
 */
package org.um.feri.spin.rcp.actions;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.um.feri.spin.rcp.InWorkbench.consoleText;
import static org.um.feri.spin.rcp.InWorkbench.ui;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;

import org.eclipse.jface.preference.IPreferenceStore;
import org.eclipse.ui.PlatformUI;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.extension.ExtendWith;
import org.um.feri.spin.rcp.InWorkbench;
import org.um.feri.spin.rcp.framework.Activator;

@ExtendWith(InWorkbench.class)
class StateTablesTest {

	/**
	 * Two processes sharing x; showsStateTables expects seven table rows for this model.
	 */
	static final String MODEL = "byte x;\n" + "active proctype A() { x = 1; x = 2 }\n"
			+ "active proctype B() { do :: x > 0 -> x-- :: else -> break od }\n";

	/** A reformatted row: a space added before the transition and to-state, "[id .. tp ..]" dropped. */
	static final String ROW = "\tstate +\\d+  -\\(tr +\\d+\\)->  state +\\d+  \\[[-A-Za-z]{5}\\]     \\S+:\\d+ => .*";

	/**
	 * Set by every showStateTables call to whether the path warning was closed; only
	 * emptyCompilerPathOnlyWarns reads it.
	 */
	static boolean warned;

	@Test
	void showsStateTables() throws Exception {
		Path model = model("/usr/bin/gcc");
		String text = showStateTables(model, "Source-State Labels");
		assertTrue(text.contains("/usr/bin/gcc -w -o pan pan.c"), text);
		assertTrue(text.contains("From State Trans ID"), text);
		// Table rows are the lines that begin with a tab, and each one must match ROW.
		List<String> rows = text.lines().filter(line -> line.startsWith("\t")).toList();
		assertEquals(7, rows.size(), text);
		rows.forEach(row -> assertTrue(row.matches(ROW), row));
		assertTrue(text.contains("Transition Type: A=atomic"), text);
		// After the run, model.pml is the only file left in its folder.
		assertEquals(List.of(model), Files.list(model.getParent()).toList());
	}

	@Test
	void dFlagsFollowTheLevel() throws Exception {
		// Keys are stored level values and map to the flags expected after "./pan ", e.g. level
		// "2" expects "-d -d -d". Each pass makes a new model and resets the level, so the map's
		// unspecified order does not matter.
		Map<String, String> levels = Map.of("0", "-d", "3", "-d -d", "2", "-d -d -d", "1", "-d -d -d -d");
		for (Map.Entry<String, String> level : levels.entrySet()) {
			Path model = model("/usr/bin/gcc");
			Activator.getDefault().getPreferenceStore().setValue("stringStateTablesVersion", level.getKey());
			String text = showStateTables(model, "Source-State Labels");
			// The two newlines make the match exact: without them, level 0's "./pan -d" would also
			// be found in level 3's "./pan -d -d".
			assertTrue(text.contains("./pan " + level.getValue() + "\n\n"), text);
		}
	}

	@Test
	void emptyCompilerPathOnlyWarns() throws Exception {
		Path model = model("");
		// With an empty compiler path, the text awaited is the end of the warning written to the
		// console.
		String text = showStateTables(model, "Please check Spin Preference Page.");
		assertTrue(warned);
		assertTrue(text.startsWith("Verification: Spin or C compiler path is not set!"), text);
		assertFalse(text.contains("Compiling"), text);
		// No pan binary appears because compiling never starts.
		assertFalse(Files.exists(model.resolveSibling("pan")));
	}

	@Test
	void failingCompilerStopsTheRun() throws Exception {
		// /bin/false runs and exits with 1, so the console reports that exit value and the run
		// ends before the tables are generated.
		String text = showStateTables(model("/bin/false"), "Compile-Time Error");
		assertTrue(text.contains("State Tables: Compile-Time Error - Process ExitValue: 1"), text);
		assertFalse(text.contains("Generating state tables"), text);
		// A missing compiler fails when the process starts, and the console shows that failure's
		// message instead of an exit value.
		text = showStateTables(model("/nonexistent/gcc"), "Compile-Time Error");
		assertTrue(text.contains("State Tables: Compile-Time Error - Cannot run program \"/nonexistent/gcc\""), text);
		assertFalse(text.contains("Generating state tables"), text);
	}

	/** Writes the model into a new folder; sets the paths and the default level in the plug-in's store. */
	static Path model(String compiler) throws Exception {
		IPreferenceStore store = Activator.getDefault().getPreferenceStore();
		store.setValue("stringSpinPath", "/usr/bin/spin");
		store.setValue("cCompilerPath", compiler);
		// Resets the level so a value left by dFlagsFollowTheLevel does not carry into later
		// tests.
		store.setToDefault("stringStateTablesVersion");
		// Each call makes a new temporary folder, so runs never see each other's pan.c or pan.
		return Files.writeString(Files.createTempDirectory("model").resolve("model.pml"), MODEL);
	}

	/**
	 * Runs Spin > State Tables... on the model as the menu does after its file dialog, and returns
	 * its console's text; warned tells whether the path warning was shown.
	 */
	static String showStateTables(Path model, String expected) throws Exception {
		// dismissing runs inside ui, so the action runs on the UI thread, as it does after a menu
		// click.
		warned = ui(() -> InWorkbench.dismissing("Error - Spin or C compiler path is not set",
				() -> new StateTablesAction(PlatformUI.getWorkbench().getActiveWorkbenchWindow())
						.showStateTables(model.toString())));
		// Polls up to twenty seconds until the console holds expected, which marks the output each
		// test waits for.
		return consoleText("State Tables: " + model, expected);
	}
}

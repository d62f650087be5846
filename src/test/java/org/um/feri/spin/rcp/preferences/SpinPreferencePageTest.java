/*
 * Fills the Spin preference page in a real Preferences dialog and presses Apply, then checks what
 * it stored: the three paths and a "spinVersion" starting "Spin Version ". It also checks that the
 * same string reached MSCParser and that the window title was rebuilt from it. A Spin path that
 * runs but gives no version is not stored, and Apply shows the path warning.
 */
package org.um.feri.spin.rcp.preferences;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.um.feri.spin.rcp.InWorkbench.ui;

import java.lang.reflect.Field;

import org.eclipse.jface.preference.IPreferenceStore;
import org.eclipse.jface.preference.PreferenceDialog;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.dialogs.PreferencesUtil;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.extension.ExtendWith;
import org.um.feri.spin.rcp.InWorkbench;
import org.um.feri.spin.rcp.framework.Activator;
import org.um.feri.spin_msc_generator.parser.MSCParser;

@ExtendWith(InWorkbench.class)
class SpinPreferencePageTest {

	@Test
	void applyStoresWorkingPaths() throws Exception {
		apply("/usr/bin/spin");
		IPreferenceStore store = Activator.getDefault().getPreferenceStore();
		assertEquals("/usr/bin/spin", store.getString("stringSpinPath"));
		assertEquals("/usr/bin/gcc", store.getString("cCompilerPath"));
		assertEquals("/usr/bin/dot", store.getString("stringDotPath"));
		String version = store.getString("spinVersion");
		assertTrue(version.startsWith("Spin Version "), version);
		// MSCParser.spinVersion is package-private in another package, so it is read through
		// reflection.
		Field handedOn = MSCParser.class.getDeclaredField("spinVersion");
		handedOn.setAccessible(true);
		assertEquals(version, handedOn.get(null));
		assertEquals("Proofs and algorithms:   " + version, title());
	}

	@Test
	void spinPathThatDoesNotAnswerIsNotStored() throws Exception {
		// A working path is applied first, so the check below sees that path kept rather than an
		// empty value.
		apply("/usr/bin/spin");
		assertTrue(apply("/usr/bin/true"));
		assertEquals("/usr/bin/spin", Activator.getDefault().getPreferenceStore().getString("stringSpinPath"));
		// After the rejected Apply, the title keeps its prefix with no version after it.
		assertEquals("Proofs and algorithms:   ", title());
	}

	/**
	 * Opens the Spin page in the workbench's Preferences dialog, fills the paths and presses
	 * Apply; tells whether the Spin path warning was shown.
	 */
	static boolean apply(String spinPath) throws Exception {
		return ui(() -> {
			PreferenceDialog dialog = PreferencesUtil.createPreferenceDialogOn(null,
					"org.um.feri.spin.rcp.preferences.SpinPreferencePage", null, null);
			dialog.setBlockOnOpen(false);
			dialog.open();
			SpinPreferencePage page = (SpinPreferencePage) dialog.getSelectedPage();
			page.spinText.setText(spinPath);
			page.cText.setText("/usr/bin/gcc");
			page.dotText.setText("/usr/bin/dot");
			// performApply runs through dismissing, so the warning dialog, if it opens, is closed
			// and reported.
			boolean warned = InWorkbench.dismissing("Error - Spin path not set", page::performApply);
			dialog.close();
			return warned;
		});
	}

	static String title() throws Exception {
		return ui(() -> PlatformUI.getWorkbench().getActiveWorkbenchWindow().getShell().getText());
	}
}

/*
 * Drives the Automata View preference page in a real Preferences dialog on the UI thread. It picks
 * a file format, the second dialog option and statement merging, applies, and checks the strings
 * stored in the plug-in's preference store. A second dialog then checks that the page reloads
 * those choices and that Restore Defaults resets them. The format radios act as one group: after
 * dot and then png are chosen, only png stays selected.
 */
package org.um.feri.spin.rcp.preferences;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.um.feri.spin.rcp.InWorkbench.ui;

import org.eclipse.jface.preference.IPreferenceStore;
import org.eclipse.jface.preference.PreferenceDialog;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Button;
import org.eclipse.ui.dialogs.PreferencesUtil;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.extension.ExtendWith;
import org.um.feri.spin.rcp.InWorkbench;
import org.um.feri.spin.rcp.framework.Activator;

@ExtendWith(InWorkbench.class)
class AutomataViewPreferencePageTest {

	@Test
	void applyStoresAndReloads() throws Exception {
		ui(() -> {
			PreferenceDialog dialog = open();
			AutomataViewPreferencePage page = (AutomataViewPreferencePage) dialog.getSelectedPage();
			// Choosing dot and then png checks that the second choice replaces the first; index 6
			// in formats is png.
			choose(page.dotButton);
			choose(page.pngButton);
			assertArrayEquals(new boolean[] { false, false, false, false, false, false, true, false, false }, formats(page));
			// The first dialog radio is cleared directly, and the second is chosen with its
			// Selection event so the page records the choice.
			page.showAutomataViewButton[0].setSelection(false);
			choose(page.showAutomataViewButton[1]);
			page.turnOffStatementMergingButton.setSelection(true);
			page.performApply();
			dialog.close();
			return null;
		});
		IPreferenceStore store = Activator.getDefault().getPreferenceStore();
		// Stored values are "png" for the format, "1" for the second dialog option and "1" for the
		// ticked merging box.
		assertEquals("png", store.getString("stringAutomataFileFormat"));
		assertEquals("1", store.getString("stringAutomataViewDialog"));
		assertEquals("1", store.getString("stringTurnOffStatementMerging"));

		ui(() -> {
			PreferenceDialog dialog = open();
			AutomataViewPreferencePage page = (AutomataViewPreferencePage) dialog.getSelectedPage();
			assertArrayEquals(new boolean[] { false, false, false, false, false, false, true, false, false }, formats(page));
			assertEquals(false, page.showAutomataViewButton[0].getSelection());
			assertEquals(true, page.showAutomataViewButton[1].getSelection());
			assertEquals(true, page.turnOffStatementMergingButton.getSelection());

			// No defaults are set for these keys: no format, show the dialog, "" ticks the box.
			page.turnOffStatementMergingButton.setSelection(false);
			page.performDefaults();
			// new boolean[9] holds nine false values: no format selected.
			assertArrayEquals(new boolean[9], formats(page));
			assertEquals(true, page.showAutomataViewButton[0].getSelection());
			assertEquals(false, page.showAutomataViewButton[1].getSelection());
			assertEquals(true, page.turnOffStatementMergingButton.getSelection());
			dialog.close();
			return null;
		});
	}

	static PreferenceDialog open() {
		PreferenceDialog dialog = PreferencesUtil.createPreferenceDialogOn(null,
				"org.um.feri.spin.rcp.preferences.AutomataViewPreferencePage", null, null);
		// Without blocking, open returns at once, so the caller can drive the page and close the
		// dialog itself.
		dialog.setBlockOnOpen(false);
		dialog.open();
		return dialog;
	}

	/** Selects the radio as a click does. */
	static void choose(Button radio) {
		radio.setSelection(true);
		// setSelection alone sends no Selection event, so listeners are notified explicitly, with
		// a null event.
		radio.notifyListeners(SWT.Selection, null);
	}

	static boolean[] formats(AutomataViewPreferencePage page) {
		// This order matches the expected arrays, with png at index 6.
		Button[] buttons = { page.dotButton, page.epsButton, page.figButton, page.gifButton, page.jpgButton,
				page.pdfButton, page.pngButton, page.svgButton, page.svgzButton };
		boolean[] selected = new boolean[buttons.length];
		for (int i = 0; i < buttons.length; i++)
			selected[i] = buttons[i].getSelection();
		return selected;
	}
}

/*
 * Checks the first window as the application opens it: its title from the "spinVersion"
 * preference, the Console view in its perspective, and the labels of its two menus. It also checks
 * that the two preference pages are registered under their ids. Widget reads go through ui because
 * SWT widgets may only be touched on the display thread.
 */
package org.um.feri.spin.rcp.framework;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.um.feri.spin.rcp.InWorkbench.ui;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.MenuItem;
import org.eclipse.ui.IWorkbenchWindow;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.console.IConsoleConstants;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.extension.ExtendWith;
import org.um.feri.spin.rcp.InWorkbench;

@ExtendWith(InWorkbench.class)
class ApplicationTest {

	@Test
	void start() throws Exception {
		IWorkbenchWindow window = ui(() -> PlatformUI.getWorkbench().getActiveWorkbenchWindow());
		assertEquals("Proofs and algorithms:   " + Activator.getDefault().getPreferenceStore().getString("spinVersion"),
				ui(() -> window.getShell().getText()));
		// Other tests may have opened the Console view themselves: lay the perspective out anew.
		assertNotNull(ui(() -> {
			window.getActivePage().resetPerspective();
			return window.getActivePage().findView(IConsoleConstants.ID_CONSOLE_VIEW);
		}));

		List<String> menus = ui(() -> {
			List<String> labels = new ArrayList<>();
			for (MenuItem menu : window.getShell().getMenuBar().getItems()) {
				// Show lets menu managers that fill lazily create their items before they are
				// read; Hide follows to close the menu again.
				menu.getMenu().notifyListeners(SWT.Show, new Event());
				for (MenuItem item : menu.getMenu().getItems())
					labels.add(menu.getText().replace("&", "") + " > " + item.getText().replace("&", ""));
				menu.getMenu().notifyListeners(SWT.Hide, new Event());
			}
			return labels;
		});
		assertEquals(List.of("Spin > State Tables...", "Window > Preferences..."), menus);

		assertEquals("Spin", PlatformUI.getWorkbench().getPreferenceManager()
				.find("org.um.feri.spin.rcp.preferences.SpinPreferencePage").getLabelText());
		assertEquals("Automata View", PlatformUI.getWorkbench().getPreferenceManager()
				.find("org.um.feri.spin.rcp.preferences.AutomataViewPreferencePage").getLabelText());
	}
}

package org.um.feri.spin.rcp.console;

import org.eclipse.ui.console.ConsolePlugin;
import org.eclipse.ui.console.IConsole;
import org.eclipse.ui.console.IConsoleManager;
import org.eclipse.ui.console.MessageConsole;

/**
 * The Spin console: one MessageConsole in the Console view for each action and file.
 */
public class SpinConsole {

	public String file = "";
	public String parentAction = "";

	/**
	 * Returns the console named from parentAction and file, adding it to the console manager when
	 * there is none yet, and shows it in the Console view.
	 */
	public MessageConsole findCreateConsole() {
		// For example "State Tables: /tmp/model.pml". The tests look the console up by this exact
		// name.
		String name = parentAction + ": " + file;
		IConsoleManager manager = ConsolePlugin.getDefault().getConsoleManager();
		MessageConsole console = null;
		for (IConsole existing : manager.getConsoles()) {
			// The loop does not stop at the first match, so if several consoles share the name,
			// the last one is used.
			if (existing.getName().equals(name) && existing instanceof MessageConsole) {
				console = (MessageConsole) existing;
			}
		}
		if (console == null) {
			// The null image descriptor gives the console no icon.
			console = new MessageConsole(name, null);
			manager.addConsoles(new IConsole[] { console });
		}
		// This runs on every call, so the Console view comes forward even when the console already
		// existed.
		manager.showConsoleView(console);
		return console;
	}
}

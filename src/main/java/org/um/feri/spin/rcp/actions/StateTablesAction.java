package org.um.feri.spin.rcp.actions;

import java.io.File;

import org.eclipse.jface.action.Action;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.FileDialog;
import org.eclipse.ui.IWorkbenchWindow;
import org.um.feri.spin.rcp.framework.Activator;

/**
 * Spin > State Tables...: asks for a Promela model, has Spin write its pan.c beside it, and shows
 * the state tables through StateTables.
 */
public class StateTablesAction extends Action {

	IWorkbenchWindow window;

	public StateTablesAction(IWorkbenchWindow window) {
		super("State &Tables...");
		this.window = window;
	}

	@Override
	public void run() {
		FileDialog fd = new FileDialog(window.getShell(), SWT.OPEN);
		fd.setText("Open Promela Model");
		// open returns null when the dialog is cancelled, and then nothing runs.
		String path = fd.open();
		if (path != null)
			showStateTables(path);
	}

	/**
	 * Runs "spin -a" on the model in its folder and waits for it. With no Spin path set, nothing
	 * runs here and StateTables warns.
	 */
	public void showStateTables(String path) {
		String spinPath = Activator.getDefault().getPreferenceStore().getString("stringSpinPath");
		if (!spinPath.isEmpty()) {
			try {
				// The model's folder is the working directory, so pan.c lands beside the model.
				// waitFor makes StateTables start only after Spin has finished.
				new ProcessBuilder(spinPath, "-a", path).directory(new File(path).getParentFile()).inheritIO()
						.start().waitFor();
			} catch (Exception e) {
				// A failed Spin run is only printed, and StateTables still runs.
				e.printStackTrace();
			}
		}
		new StateTables(path);
	}
}

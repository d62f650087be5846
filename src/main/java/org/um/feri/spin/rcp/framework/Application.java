/*
 * Starts the workbench on a new display and blocks until its last window closes, then returns a
 * normal exit. stop hands the close of a running workbench to the UI thread through syncExec.
 */
package org.um.feri.spin.rcp.framework;

import org.eclipse.equinox.app.IApplication;
import org.eclipse.equinox.app.IApplicationContext;
import org.eclipse.swt.widgets.Display;
import org.eclipse.ui.IWorkbench;
import org.eclipse.ui.PlatformUI;

/**
 * The application: runs the workbench until its last window is closed.
 */
public class Application implements IApplication {

	@Override
	public Object start(IApplicationContext context) {
		Display display = PlatformUI.createDisplay();
		try {
			PlatformUI.createAndRunWorkbench(display, new ApplicationWorkbenchAdvisor());
			return IApplication.EXIT_OK;
		} finally {
			// The finally block disposes the display even when the workbench run throws.
			display.dispose();
		}
	}

	@Override
	public void stop() {
		if (!PlatformUI.isWorkbenchRunning())
			return;
		final IWorkbench workbench = PlatformUI.getWorkbench();
		workbench.getDisplay().syncExec(() -> workbench.close());
	}
}

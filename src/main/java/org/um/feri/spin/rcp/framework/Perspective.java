package org.um.feri.spin.rcp.framework;

import org.eclipse.ui.IPageLayout;
import org.eclipse.ui.IPerspectiveFactory;
import org.eclipse.ui.console.IConsoleConstants;

/**
 * The one perspective: the Console view, where the Spin console writes.
 */
public class Perspective implements IPerspectiveFactory {

	/**
	 * Returned as the initial perspective by ApplicationWorkbenchAdvisor.
	 */
	public static final String ID = "org.um.feri.spin.rcp.perspective";

	@Override
	public void createInitialLayout(IPageLayout layout) {
		layout.setEditorAreaVisible(false);
		// The editor area is hidden, so the Console view fills the page. The 0.5 ratio only counts
		// if the editor area is shown.
		layout.addView(IConsoleConstants.ID_CONSOLE_VIEW, IPageLayout.BOTTOM, 0.5f, layout.getEditorArea());
	}
}

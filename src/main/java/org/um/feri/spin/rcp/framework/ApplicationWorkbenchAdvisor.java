/*
 * Sets the perspective the first window opens in, and gives each window an advisor. That advisor
 * titles the window from the "spinVersion" preference before it opens and builds its actions and
 * menu bar. ActionBarAdvisor calls makeActions before fillMenuBar, so both fields are set when the
 * menus are filled. The Spin menu then holds the State Tables action and the Window menu holds the
 * Preferences action.
 */
package org.um.feri.spin.rcp.framework;

import org.eclipse.jface.action.IMenuManager;
import org.eclipse.jface.action.MenuManager;
import org.eclipse.ui.IWorkbenchActionConstants;
import org.eclipse.ui.IWorkbenchWindow;
import org.eclipse.ui.actions.ActionFactory;
import org.eclipse.ui.actions.ActionFactory.IWorkbenchAction;
import org.eclipse.ui.application.ActionBarAdvisor;
import org.eclipse.ui.application.IActionBarConfigurer;
import org.eclipse.ui.application.IWorkbenchWindowConfigurer;
import org.eclipse.ui.application.WorkbenchAdvisor;
import org.eclipse.ui.application.WorkbenchWindowAdvisor;
import org.um.feri.spin.rcp.actions.StateTablesAction;

/**
 * Opens the window in the one perspective, titled with the stored Spin version, with the Spin
 * and Window menus.
 */
public class ApplicationWorkbenchAdvisor extends WorkbenchAdvisor {

	@Override
	public String getInitialWindowPerspectiveId() {
		return Perspective.ID;
	}

	@Override
	public WorkbenchWindowAdvisor createWorkbenchWindowAdvisor(IWorkbenchWindowConfigurer configurer) {
		return new WorkbenchWindowAdvisor(configurer) {

			@Override
			public void preWindowOpen() {
				// SpinPreferencePage.saveAll keeps the title up to its last ':' plus three
				// characters, and puts the new version after them.
				getWindowConfigurer().setTitle("Proofs and algorithms:   "
						+ Activator.getDefault().getPreferenceStore().getString("spinVersion"));
			}

			@Override
			public ActionBarAdvisor createActionBarAdvisor(IActionBarConfigurer actionBarConfigurer) {
				return new ActionBarAdvisor(actionBarConfigurer) {
					IWorkbenchAction preferencesAction;
					StateTablesAction stateTablesAction;

					@Override
					protected void makeActions(IWorkbenchWindow window) {
						// register hands the Preferences action to the advisor, which disposes it
						// with the window and binds its key command.
						preferencesAction = ActionFactory.PREFERENCES.create(window);
						register(preferencesAction);
						stateTablesAction = new StateTablesAction(window);
					}

					@Override
					protected void fillMenuBar(IMenuManager menuBar) {
						MenuManager spinMenu = new MenuManager("&Spin", "spin");
						spinMenu.add(stateTablesAction);
						// The standard M_WINDOW id lets contributions aimed at the usual Window
						// menu find this one.
						MenuManager windowMenu = new MenuManager("&Window", IWorkbenchActionConstants.M_WINDOW);
						windowMenu.add(preferencesAction);
						// Spin is added before Window, so it sits to the left, the order
						// ApplicationTest expects.
						menuBar.add(spinMenu);
						menuBar.add(windowMenu);
					}
				};
			}
		};
	}
}

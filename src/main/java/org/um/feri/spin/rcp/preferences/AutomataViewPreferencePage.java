/*
 * Builds a preference page with nine radio buttons for the automata output format, a pair of radio
 * buttons for whether an automata view dialog is shown after graph creation, and a check box that
 * turns off statement merging. Values move between these widgets and three keys of the plug-in's
 * preference store. doLoad fills the widgets when the page is built, performDefaults fills them
 * from the store's defaults, and saveAll writes them back on OK or Apply. Each format button's
 * listener clears all nine buttons and then selects itself. Every method that touches the buttons
 * needs createContents to have run first, since the buttons are made there.
 */
package org.um.feri.spin.rcp.preferences;

import org.eclipse.jface.preference.IPreferenceStore;
import org.eclipse.jface.preference.PreferencePage;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Group;
import org.eclipse.swt.widgets.Label;
import org.eclipse.ui.IWorkbench;
import org.eclipse.ui.IWorkbenchPreferencePage;
import org.um.feri.spin.rcp.framework.Activator;

/** 
 * This page is used to modify preferences only. They
 * are stored in the preference store that belongs to
 * the main plug-in class. That way, preferences can
 * be accessed directly via the preference store.
 */
public class AutomataViewPreferencePage extends PreferencePage implements IWorkbenchPreferencePage {
	public IPreferenceStore store;
	/**
	 * The stored file format string is the text of whichever format button is selected, from dot
	 * through svgz.
	 */
	public Button dotButton, epsButton, figButton, gifButton;
	
	public Button jpgButton, pdfButton,  pngButton,  svgButton, svgzButton;
	/**
	 * Index 0 means show the dialog and is stored as 0; index 1 means don't show it and is stored
	 * as 1.
	 */
	public Button[] showAutomataViewButton;
	/**
	 * A checked box is stored as "1" and an unchecked one as "0".
	 */
	public Button turnOffStatementMergingButton;
	
	
	public AutomataViewPreferencePage() {
	}
	
	public AutomataViewPreferencePage(String title) {
		super(title);
	}

	
	/**
	 * Lays out three groups on the parent: first the formats, in two columns so each radio button
	 * sits beside its description label; then the dialog choice; then the merging check box. The
	 * empty composite at the end takes spare space in both directions. doLoad runs last because it
	 * needs every button to exist.
	 */
	protected Control createContents(Composite parent) {
		store = Activator.getDefault().getPreferenceStore();
		Composite automataViewComposite = new Composite(parent, SWT.NONE);
		GridLayout automataViewCompositeLayout = new GridLayout();
		automataViewCompositeLayout.numColumns = 1;
		automataViewComposite.setLayout(automataViewCompositeLayout);
		GridData automataViewGridData = new GridData(GridData.FILL_HORIZONTAL);
		automataViewGridData.horizontalSpan = 2;
		automataViewComposite.setLayoutData(automataViewGridData);
		
		GridLayout automataFileFormatLayout = new GridLayout();
		automataFileFormatLayout.numColumns = 2;
		Group automataFileFormat = new Group(parent, SWT.NONE);
		automataFileFormat.setText("Automata File Format");
		automataFileFormat.setLayout(automataFileFormatLayout);
		automataFileFormat.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
		
		
		GridData formatLabelGridData = new GridData(GridData.FILL_HORIZONTAL);
		
		dotButton = new Button(automataFileFormat, SWT.RADIO);
		dotButton.setText("dot");
		Label dotFormat = new Label(automataFileFormat, SWT.SHADOW_IN);
		dotFormat.setText("Plain text graph description language");
		dotFormat.setLayoutData(formatLabelGridData);
		// Each format listener goes through its enable method, so the other eight buttons are
		// cleared before this one is set.
		dotButton.addSelectionListener(new SelectionAdapter() {
			public void widgetSelected(final SelectionEvent e) {
				enableDot();
			}
		} );
		
		epsButton = new Button(automataFileFormat, SWT.RADIO);
		epsButton.setText("eps");
		Label epsFormat = new Label(automataFileFormat, SWT.SHADOW_IN);
		epsFormat.setText("Encapsulated PostScript");
		epsFormat.setLayoutData(formatLabelGridData);
		epsButton.addSelectionListener(new SelectionAdapter() {
			public void widgetSelected(final SelectionEvent e) {
				enableEps();
			}
		} );
		
		figButton = new Button(automataFileFormat, SWT.RADIO);
		figButton.setText("fig");
		Label figFormat = new Label(automataFileFormat, SWT.SHADOW_IN);
		figFormat.setText("XFIG graphics");
		figFormat.setLayoutData(formatLabelGridData);
		figButton.addSelectionListener(new SelectionAdapter() {
			public void widgetSelected(final SelectionEvent e) {
				enableFig();
			}
		} );
		
		gifButton = new Button(automataFileFormat, SWT.RADIO);
		gifButton.setText("gif");
		Label gifFormat = new Label(automataFileFormat, SWT.SHADOW_IN);
		gifFormat.setText("Graphics Interchange Format");
		gifFormat.setLayoutData(formatLabelGridData);
		gifButton.addSelectionListener(new SelectionAdapter() {
			public void widgetSelected(final SelectionEvent e) {
				enableGif();
			}
		} );
		
		jpgButton = new Button(automataFileFormat, SWT.RADIO);
		jpgButton.setText("jpg");
		Label jpgFormat = new Label(automataFileFormat, SWT.SHADOW_IN);
		jpgFormat.setText("Joint Photographic Experts Group Format");
		jpgFormat.setLayoutData(formatLabelGridData);
		jpgButton.addSelectionListener(new SelectionAdapter() {
			public void widgetSelected(final SelectionEvent e) {
				enableJpg();
			}
		} );
		
		pdfButton = new Button(automataFileFormat, SWT.RADIO);
		pdfButton.setText("pdf");
		Label pdfFormat = new Label(automataFileFormat, SWT.SHADOW_IN);
		pdfFormat.setText("Portable Document Format");
		pdfFormat.setLayoutData(formatLabelGridData);
		pdfButton.addSelectionListener(new SelectionAdapter() {
			public void widgetSelected(final SelectionEvent e) {
				enablePdf();
			}
		} );
		
		pngButton = new Button(automataFileFormat, SWT.RADIO);
		pngButton.setText("png");
		Label pngFormat = new Label(automataFileFormat, SWT.SHADOW_IN);
		pngFormat.setText("Portable Network Graphics");
		pngFormat.setLayoutData(formatLabelGridData);
		pngButton.addSelectionListener(new SelectionAdapter() {
			public void widgetSelected(final SelectionEvent e) {
				enablePng();
			}
		} );
		
		svgButton = new Button(automataFileFormat, SWT.RADIO);
		svgButton.setText("svg");
		Label svgFormat = new Label(automataFileFormat, SWT.SHADOW_IN);
		svgFormat.setText("Scalable Vector Graphics");
		svgFormat.setLayoutData(formatLabelGridData);
		svgButton.addSelectionListener(new SelectionAdapter() {
			public void widgetSelected(final SelectionEvent e) {
				enableSvg();
			}
		} );
		
		svgzButton = new Button(automataFileFormat, SWT.RADIO);
		svgzButton.setText("svgz");
		Label svgzFormat = new Label(automataFileFormat, SWT.SHADOW_IN);
		svgzFormat.setText("Compressed Scalable Vector Graphics");
		svgzFormat.setLayoutData(formatLabelGridData);
		svgzButton.addSelectionListener(new SelectionAdapter() {
			public void widgetSelected(final SelectionEvent e) {
				enableSvgz();
			}
		} );
		
		Group automataViewDialog = new Group(parent, SWT.NONE);
		GridLayout automataViewDialogLayout = new GridLayout();
		automataViewDialogLayout.numColumns = 1;
		automataViewDialog.setLayout(automataViewDialogLayout);
		automataViewDialog.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
		automataViewDialog.setText("Automata View Dialog");
        

		showAutomataViewButton = new Button[2];
		
		showAutomataViewButton[0] = new Button(automataViewDialog, SWT.RADIO);
		showAutomataViewButton[0].setText("Show automata view dialog after graph creation");
		
		showAutomataViewButton[1] = new Button(automataViewDialog, SWT.RADIO);
		showAutomataViewButton[1].setText("Don't show automata view dialog");
		
		
		Group statementMerging = new Group(parent, SWT.NONE);
		GridLayout statementMergingLayout = new GridLayout();
		statementMergingLayout.numColumns = 1;
		statementMerging.setLayout(statementMergingLayout);
		statementMerging.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
		statementMerging.setText("Statement Merging");
		turnOffStatementMergingButton = new Button(statementMerging, SWT.CHECK);
		turnOffStatementMergingButton.setText("Turn off statement merging (-o3)");
		
		Composite comp = new Composite(parent, SWT.NONE);
		comp.setLayoutData(new GridData(GridData.GRAB_HORIZONTAL | GridData.GRAB_VERTICAL | GridData.FILL_HORIZONTAL| GridData.FILL_VERTICAL));
		doLoad();
		return null;
	}
	
	
	/**
	 * Nothing is read from the workbench here; the store is fetched in createContents and again in
	 * each load, default and save method.
	 */
	public void init(IWorkbench workbench) {
	}
	
	/**
	 * Clears all formats first, then selects the button whose text equals the stored format; a
	 * stored value matching none of the nine leaves no format selected. The show button is
	 * selected only for a stored 0, and any other number selects the don't-show button. The check
	 * box is set for any merging value other than "0".
	 */
	public void doLoad() {
		store = Activator.getDefault().getPreferenceStore();
		String fileFormat = store.getString("stringAutomataFileFormat");
		deselectAllFormats();
		if(fileFormat.equals("dot"))
			dotButton.setSelection(true);
		if(fileFormat.equals("eps"))
			epsButton.setSelection(true);
		if(fileFormat.equals("fig"))
			figButton.setSelection(true);
		if(fileFormat.equals("gif"))
			gifButton.setSelection(true);
		if(fileFormat.equals("jpg"))
			jpgButton.setSelection(true);
		if(fileFormat.equals("pdf"))
			pdfButton.setSelection(true);
		if(fileFormat.equals("png"))
			pngButton.setSelection(true);
		if(fileFormat.equals("svg"))
			svgButton.setSelection(true);
		if(fileFormat.equals("svgz"))
			svgzButton.setSelection(true);
				
		if (store.getInt("stringAutomataViewDialog") == 0) {
			showAutomataViewButton[0].setSelection(true);
			showAutomataViewButton[1].setSelection(false);			
		} else {
			showAutomataViewButton[0].setSelection(false);
			showAutomataViewButton[1].setSelection(true);			
		}
		
		
		if(store.getString("stringTurnOffStatementMerging").equals("0")) {
			turnOffStatementMergingButton.setSelection(false);
		} else {
			turnOffStatementMergingButton.setSelection(true);
		}
	
		
	}
	
	/**
	 * Each enable method below clears first and then selects, so exactly one format ends up
	 * selected.
	 */
	public void enableDot() {
		deselectAllFormats();
		dotButton.setSelection(true);
	}
	
	public void enableEps() {
		deselectAllFormats();
		epsButton.setSelection(true);
	}
	
	public void enableFig() {
		deselectAllFormats();
		figButton.setSelection(true);
	}
	
	public void enableGif() {
		deselectAllFormats();
		gifButton.setSelection(true);
	}
	
	public void enableJpg() {
		deselectAllFormats();
		jpgButton.setSelection(true);
	}
	
	public void enablePdf() {
		deselectAllFormats();
		pdfButton.setSelection(true);
	}
	
	public void enablePng() {
		deselectAllFormats();
		pngButton.setSelection(true);
	}
	
	public void enableSvg() {
		deselectAllFormats();
		svgButton.setSelection(true);
	}
	
	public void enableSvgz() {
		deselectAllFormats();
		svgzButton.setSelection(true);
	}

	/**
	 * Clears all nine format buttons so the caller can select exactly one, whether the selection
	 * comes from a click or from a stored value.
	 */
	public void deselectAllFormats() {
		dotButton.setSelection(false);
		epsButton.setSelection(false);
		figButton.setSelection(false);
		gifButton.setSelection(false);
		jpgButton.setSelection(false);
		pdfButton.setSelection(false);
		pngButton.setSelection(false);
		svgButton.setSelection(false);
		svgzButton.setSelection(false);
	}
	
	/**
	 * Uses the same mapping as doLoad but reads the store's default values, and it only updates
	 * the widgets. Nothing is written to the store until OK or Apply calls saveAll.
	 */
	protected void performDefaults() {
		store = Activator.getDefault().getPreferenceStore();
		String defaultFileFormat = store.getDefaultString("stringAutomataFileFormat");
		deselectAllFormats();
		if(defaultFileFormat.equals("dot"))
			dotButton.setSelection(true);
		else if(defaultFileFormat.equals("eps"))
			epsButton.setSelection(true);
		else if(defaultFileFormat.equals("fig"))
			figButton.setSelection(true);
		else if(defaultFileFormat.equals("gif"))
			gifButton.setSelection(true);
		else if(defaultFileFormat.equals("jpg"))
			jpgButton.setSelection(true);
		else if(defaultFileFormat.equals("pdf"))
			pdfButton.setSelection(true);
		else if(defaultFileFormat.equals("png"))
			pngButton.setSelection(true);
		else if(defaultFileFormat.equals("svg"))
			svgButton.setSelection(true);
		else if(defaultFileFormat.equals("svgz"))
			svgzButton.setSelection(true);
		
		if (store.getDefaultInt("stringAutomataViewDialog") == 0) {
			showAutomataViewButton[0].setSelection(true);
			showAutomataViewButton[1].setSelection(false);			
		} else {
			showAutomataViewButton[0].setSelection(false);
			showAutomataViewButton[1].setSelection(true);			
		}
		
		if(store.getDefaultString("stringTurnOffStatementMerging").equals("0")) {
			turnOffStatementMergingButton.setSelection(false);
		} else {
			turnOffStatementMergingButton.setSelection(true);
		}

	}
	
	/**
	 * Returning true lets the page close after the values are saved.
	 */
	public boolean performOk() {
		saveAll();
		return true;
	}
	
	/**
	 * Saves the current widget values while the page stays open.
	 */
	protected void performApply() {
		saveAll();
	}
	
	/**
	 * Checks the format buttons in order and writes the text of each selected one. If none is
	 * selected, the stored format is left as it was; if several were selected, svgz, checked last,
	 * would win. The dialog key gets 0 when the show button is selected and 1 otherwise, and the
	 * merging key gets "1" or "0".
	 */
	public void saveAll() {
		store = Activator.getDefault().getPreferenceStore();
		if(dotButton.getSelection())
			store.setValue("stringAutomataFileFormat", "dot");
		if(epsButton.getSelection())
			store.setValue("stringAutomataFileFormat", "eps");
		if(figButton.getSelection())
			store.setValue("stringAutomataFileFormat", "fig");
		if(gifButton.getSelection())
			store.setValue("stringAutomataFileFormat", "gif");
		if(jpgButton.getSelection())
			store.setValue("stringAutomataFileFormat", "jpg");
		if(pdfButton.getSelection())
			store.setValue("stringAutomataFileFormat", "pdf");
		if(pngButton.getSelection())
			store.setValue("stringAutomataFileFormat", "png");
		if(svgButton.getSelection())
			store.setValue("stringAutomataFileFormat", "svg");
		if(svgzButton.getSelection())
			store.setValue("stringAutomataFileFormat", "svgz");
		
		if (showAutomataViewButton[0].getSelection())
			store.setValue("stringAutomataViewDialog", 0);
		else
			store.setValue("stringAutomataViewDialog", 1);
		if(turnOffStatementMergingButton.getSelection()) {
			store.setValue("stringTurnOffStatementMerging", "1");
		} else {
			store.setValue("stringTurnOffStatementMerging", "0");
		}
	}
}

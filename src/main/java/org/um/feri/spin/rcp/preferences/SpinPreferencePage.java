/*
 * Preference page for entering the paths to Spin, a C compiler and Graphviz dot, each typed in or
 * picked with a Browse button. The fields are filled from the plugin's preference store when the
 * page is built. Apply and OK both run saveAll. saveAll checks each path by launching it with a
 * version flag and reading its merged output, stores only the paths that pass, and warns about the
 * others. A valid Spin path also passes its version line to MSCParser and rewrites the end of the
 * workbench window title.
 */
package org.um.feri.spin.rcp.preferences;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;

import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.preference.IPreferenceStore;
import org.eclipse.jface.preference.PreferencePage;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.FileDialog;
import org.eclipse.swt.widgets.Group;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;
import org.eclipse.ui.IWorkbench;
import org.eclipse.ui.IWorkbenchPreferencePage;
import org.eclipse.ui.PlatformUI;
import org.um.feri.spin.rcp.framework.Activator;
import org.um.feri.spin_msc_generator.parser.MSCParser;

public class SpinPreferencePage extends PreferencePage implements IWorkbenchPreferencePage {
	Text spinText;
	Text cText;
	Text dotText;

	FileDialog fd;
	Color resultColor;
	/**
	 * Private shell created with the page, used as the parent of every file dialog and disposed in
	 * dispose.
	 */
	Shell sh = new Shell();
	String filename;
	
	Label result;
 	
	/**
	 * Set by doLoad and saveAll; performDefaults reads it, so it relies on doLoad having run
	 * during createContents.
	 */
	public IPreferenceStore store;

	/**
	 * Holds the most recently started check process; each of the three checks overwrites it.
	 */
	Process proc;

	/**
	 * Stays empty until a Spin check reads a "Spin Version" line, and keeps that value after later
	 * failed checks.
	 */
	String spinVersion = "";
	
	private String[] fileTypesNames;
	private String[] fileTypes;
	
	// Create contents of the preference page.
	
	@Override
	protected Control createContents(Composite parent) {
		
		// Any OS name containing "win" offers an *.exe filter first; all other systems get only
		// *.*.
		String OS = System.getProperty("os.name").toLowerCase();

		final String fileTypesNamesWinOS[] = {"Executable Files (*.exe)", "All Files (*.*)"};
		final String fileTypesWinOS[] = {"*.exe", "*.*"};

		final String fileTypesNamesOtherOS[] = {"All Files (*.*)"};
		final String fileTypesOtherOS[] = {"*.*"};

		if (OS.indexOf("win") >= 0) {
			fileTypesNames = fileTypesNamesWinOS;
		    fileTypes = fileTypesWinOS;
		} else {			
			fileTypesNames = fileTypesNamesOtherOS;
		    fileTypes = fileTypesOtherOS;
		}	
		
		Group pathGroup = new Group(parent, SWT.NONE);
		pathGroup.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
		pathGroup.setText("External Tool Paths");
		final GridLayout pathGroupLayout = new GridLayout();
		// Each row holds three widgets (label, text field, Browse button), so three columns keep
		// them aligned.
		pathGroupLayout.numColumns = 3;
		pathGroup.setLayout(pathGroupLayout);

		Label spinPath = new Label(pathGroup, SWT.NONE);
		spinPath.setText("&Spin path:");
		spinText = new Text(pathGroup, SWT.SINGLE | SWT.BORDER);
		spinText.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));

		Button spinButton = new Button (pathGroup, SWT.NONE);
		spinButton.setText ("Browse...");
		spinButton.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				// A new dialog is opened on each click; open() returns null on cancel, which
				// leaves the field as it was. On a pick the path is rebuilt from the folder and
				// name, e.g. "C:\tools" + "\" + "spin.exe".
				fd = new FileDialog(sh, SWT.OPEN);
				fd.setText("Set Spin Path");
				fd.setFilterNames(fileTypesNames);
				fd.setFilterExtensions(fileTypes);
				if (fd.open() != null) {
					filename = fd.getFileName();
					spinText.setText(fd.getFilterPath() + File.separator + filename);
				}
			}
		});

		Label cPath = new Label(pathGroup, SWT.NONE);
		cPath.setText("&C compiler path:");
		cText = new Text(pathGroup, SWT.SINGLE | SWT.BORDER);
		cText.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
		
		Button cButton = new Button (pathGroup, SWT.NONE);
		cButton.setText ("Browse...");
		cButton.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				fd = new FileDialog(sh, SWT.OPEN);
				fd.setText("Set C Compiler Path");
				fd.setFilterNames(fileTypesNames);
				fd.setFilterExtensions(fileTypes);
				if (fd.open() != null) {
					filename = fd.getFileName();
					cText.setText(fd.getFilterPath() + File.separator + filename);
				}
			}
		});

		Label dotPath = new Label(pathGroup, SWT.NONE);
		dotPath.setText("&Graphviz Dot path:");
		dotText = new Text(pathGroup, SWT.SINGLE | SWT.BORDER);
		dotText.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));

		Button dotButton = new Button (pathGroup, SWT.NONE);
		dotButton.setText ("Browse...");
		dotButton.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				fd = new FileDialog(sh, SWT.OPEN);
				fd.setText("Set Graphviz Dot Path");
				fd.setFilterNames(fileTypesNames);
				fd.setFilterExtensions(fileTypes);
				if (fd.open() != null) {
					filename = fd.getFileName();
					dotText.setText(fd.getFilterPath() + File.separator + filename);
				}
			}
		});

		// Takes up the remaining space so the group stays at the top.
		Composite comp = new Composite(parent, SWT.NONE); // just a spacer
		comp.setLayoutData(new GridData(GridData.FILL_BOTH));

		// Must follow the creation of the three text fields, which it fills.
		doLoad();

		return null;
	}

	@Override
	public void init(IWorkbench workbench) {
	}

	@Override
	public void dispose() {
		sh.dispose();
		super.dispose();
	}

	/**
	 * Does an actual loading. Other methods call it.
	 */
	protected void doLoad() {
		store = Activator.getDefault().getPreferenceStore();
		spinText.setText(store.getString("stringSpinPath"));
		cText.setText(store.getString("cCompilerPath"));
		dotText.setText(store.getString("stringDotPath"));
	}

	@Override
	public void performApply() {

		saveAll();
	}

	@Override
	public void performDefaults() {

		// Only shows the defaults; nothing is stored until Apply or OK runs saveAll.
		spinText.setText(store.getDefaultString("stringSpinPath"));
		cText.setText(store.getDefaultString("cCompilerPath"));
		dotText.setText(store.getDefaultString("stringDotPath"));
	}

	@Override
	public boolean performOk() {
		// Returns true even when a check failed, so the page closes and the failed path keeps its
		// old stored value.
		saveAll();
		return true; 
	}

	public void saveAll() {
		
		store = Activator.getDefault().getPreferenceStore();
		
		// The title is read once before the checks; both branches rebuild it from this string.
		String currentTitleBarString = PlatformUI.getWorkbench().getActiveWorkbenchWindow().getShell().getText();
		if (isSpinPathSet(spinText.getText().trim())) {
			store.setValue("stringSpinPath", spinText.getText().trim());	
			
			// spinVersion was just set by isSpinPathSet, which also stored it under "spinVersion".
			MSCParser.setSpinVersion(spinVersion);
	    	
	    	if (!currentTitleBarString.endsWith(spinVersion)) {
		    	// Keeps the title up to and including its last ':' plus the three characters after
		    	// it, then appends the Spin version line.
		    	String newTitleBarString = currentTitleBarString.substring(0, currentTitleBarString.lastIndexOf(':') + 4) + spinVersion;
		    	PlatformUI.getWorkbench().getActiveWorkbenchWindow().getShell().setText(newTitleBarString);		    	
	    	}
			
		} else {
			// Same cut as above without the version, so a failed Spin check drops the version from
			// the title.
			String newTitleBarString = currentTitleBarString.substring(0, currentTitleBarString.lastIndexOf(':') + 4);
			PlatformUI.getWorkbench().getActiveWorkbenchWindow().getShell().setText(newTitleBarString);
			MessageDialog.openWarning(null, "Error - Spin path not set", "Spin path is not set correctly!" + "\n" + "Please try again.");
		}
		
		// Set C compiler path
		if (isCCompilerPathSet(cText.getText().trim())) {
			store.setValue("cCompilerPath", cText.getText().trim());
		} else {
			MessageDialog.openWarning(null, "Error - C Compiler path not set", "C Compiler path is not set correctly!" + "\n" + "Please try again.");
		}
	
		// Set dot	path
		if (isDotPathSet(dotText.getText().trim())) {
			store.setValue("stringDotPath", dotText.getText().trim());
		} else {
			MessageDialog.openWarning(null, "Error - Graphviz Dot path not set", "Graphviz Dot path is not set correctly!" + "\n" + "Please try again.");
		}
		
	}
	
	/**
	 * Wraps the path in quotes only when it contains a space and is not already quoted at both
	 * ends, e.g. C:\Program Files\dot.exe becomes "C:\Program Files\dot.exe".
	 */
	public String doubleQuoteThePath(String path) {
		if (path.indexOf(' ') != -1) {
			if (!(path.startsWith("\"") && path.endsWith("\"")))
				return "\"" + path + "\"";
		}
		return path;
	}	

	private boolean isSpinPathSet(String spin_path) {
		boolean spinPathSet = false;
    	String line = "";

		// Runs the candidate with -V; stderr is merged so version text is found on either stream.
		String[] spinCommand = { spin_path, "-V"};
		ProcessBuilder pb = new ProcessBuilder(spinCommand);
		pb.redirectErrorStream(true);

		// Any failure to launch or read, such as a missing file, is caught and yields false.
		try {
			proc = pb.start();

			BufferedReader inputFromSpin = new BufferedReader(new InputStreamReader(proc.getInputStream()));
			
			// Reads the whole output; each "Spin Version" line overwrites spinVersion and writes
			// it to the store at once, before the path itself is saved.
			while ( (line=inputFromSpin.readLine() ) != null ) {
				if (line.startsWith("Spin Version")) {
					spinPathSet = true;
					spinVersion = line;
			    	store.setValue("spinVersion", spinVersion);
				}
			}
			
			inputFromSpin.close();
			
			return spinPathSet;
		} catch (Exception e) {
			return spinPathSet;
		}
	}

	private boolean isCCompilerPathSet(String cCompiler_path) {
		boolean cCompilerPathSet = false;
    	String line = "";

		// Runs the candidate with --version, merging stderr into stdout.
		ProcessBuilder pb = new ProcessBuilder(cCompiler_path, "--version");
		pb.redirectErrorStream(true);

		try {
			proc = pb.start();
			
    		// A path of exactly "gc" is reported as not set; its already started process is
    		// destroyed.
    		if (cCompiler_path.equals("gc")) {
    			proc.destroy();
    			return cCompilerPathSet;
    		}

			BufferedReader inputFromCCompiler = new BufferedReader(new InputStreamReader(proc.getInputStream()));
			
			while ( (line=inputFromCCompiler.readLine() ) != null ) {
				if (line.startsWith("gcc (GCC)") || line.indexOf("(GCC)") != -1 ||
						(line.startsWith("Copyright") && line.endsWith("Free Software Foundation, Inc.")) ||
						(line.indexOf("LLVM") != -1)) {
					cCompilerPathSet = true;
					break;
				}
				
			}
			inputFromCCompiler.close();			
			
			return cCompilerPathSet;
		} catch (Exception e) {
			return cCompilerPathSet;
		}
	}
	
	private boolean isDotPathSet(String dot_path) {
		boolean dotPathSet = false;
    	String line = "";

		// dot -V output is read with stderr merged, because redirectErrorStream is set.
		ProcessBuilder pb = new ProcessBuilder(dot_path, "-V");
		pb.redirectErrorStream(true);

		try {
			proc = pb.start();
			
			BufferedReader inputFromDot = new BufferedReader(new InputStreamReader(proc.getInputStream()));
			
			// Only the first output line is checked; a path whose first line is anything else
			// counts as not set.
			if (((line=inputFromDot.readLine() ) != null ) && line.startsWith("dot - graphviz version")) {
				dotPathSet = true;
			}
				
			inputFromDot.close();			
			
			return dotPathSet;
		} catch (Exception e) {
			return dotPathSet;
		}
	}

	/**
	 * Returns the text before the last File.separatorChar, e.g. "/usr/bin/dot" gives "/usr/bin";
	 * with no separator, or only one at the start, lastChar stays 0 and the result is "".
	 */
	public String getFolder(String path) {
		int i, lastChar = 0;
		for (i = 0 ; i < path.length() ; i++) {
			if (path.charAt(i) == File.separatorChar) lastChar = i;
		}
		return path.substring(0, lastChar);
	}
	
}

/*
 * Compiles pan.c with the C compiler named in the plug-in preferences, inside the folder that
 * holds the given file, then runs the resulting pan with one to four -d flags and streams its
 * output to a Spin console. The constructor checks that the Spin and compiler paths are set, and
 * starts the run only then. runStateTables does both phases on a background thread behind a
 * cancelable progress dialog. Tab-indented table lines from pan are cut and respaced before
 * printing, and the first such line also sets the column widths for a header that is printed once.
 * Both phases share the console stream, the working folder and a cancel flag.
 */
package org.um.feri.spin.rcp.actions;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.lang.reflect.InvocationTargetException;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.dialogs.ProgressMonitorDialog;
import org.eclipse.jface.operation.IRunnableWithProgress;
import org.eclipse.jface.preference.IPreferenceStore;
import org.eclipse.jface.window.Window;
import org.eclipse.ui.console.MessageConsole;
import org.eclipse.ui.console.MessageConsoleStream;
import org.um.feri.spin.rcp.console.SpinConsole;
import org.um.feri.spin.rcp.framework.Activator;

public class StateTables {

	String path = "";
	String parentAction = "State Tables";
	SpinConsole promelaConsole;
	IPreferenceStore store;
	MessageConsole console;
	MessageConsoleStream stream;

	public int countError = 0;

	String fileName;
	File workDir;
	String osName;

	/**
	 * Set when the user cancels during either phase; the running phase checks it before starting
	 * pan.
	 */
	boolean stateTablesCanceled = false;

	/**
	 * Expects path to be a file path whose folder holds pan.c, because the working folder is the
	 * text up to the last separator. The whole run starts from this constructor when both
	 * preference paths are non-empty, so creating the object is what triggers compilation.
	 */
	public StateTables(String path) {
		this.path = path;
		store = Activator.getDefault().getPreferenceStore();
		// setConsole must come first, because it creates the SpinConsole that the next line asks
		// for its message console.
		setConsole();
		console = promelaConsole.findCreateConsole();
		stream = console.newMessageStream();
		// compareTo returning 0 means the stored value equals the empty string. Either unset path
		// stops here with a console line and a warning dialog, and nothing is compiled.
		if (store.getString("stringSpinPath").compareTo("") == 0 || store.getString("cCompilerPath").compareTo("") == 0) {
			stream.println("Verification: Spin or C compiler path is not set!\nPlease check Spin Preference Page.");
			MessageDialog
			.openWarning(
					null,
					"Error - Spin or C compiler path is not set",
					"Spin or C compiler path is not set!\nPlease check Spin Preference Page.");
		} else
			runStateTables();
	}

	public void runStateTables() {
		final ProgressMonitorDialog dialog = new ProgressMonitorDialog(null);
		try {
			// fork and cancelable are both true, so the runnable below runs off the UI thread. The
			// dialog's Cancel button sets monitor.isCanceled, which both read loops poll once per
			// line.
			dialog.run(true, true, new IRunnableWithProgress() {

				public void run(IProgressMonitor monitor) {
					// A run whose dialog was already cancelled never starts the compiler.
					if (dialog.getReturnCode() == Window.CANCEL) {
						return;
					}
					osName = System.getProperty("os.name").toLowerCase();
					workDir = new File(getFolder(path));
					// Compilation phase
					int exitValueCompile = 0;
					try {
						monitor.beginTask("Compiling the verifier pan.c ...", IProgressMonitor.UNKNOWN);
						printMessageToConsole(stream, "Compiling the pan.c verifier ...");
						String gccCMD = store.getString("cCompilerPath");
						String compileCMD = "-w -o pan pan.c";
						String[] compileCommandTokens = compileCMD.split(" ");
						// Builds the command as the compiler path followed by the tokens -w, -o,
						// pan and pan.c, so a compiler path that contains spaces stays a single
						// argument.
						String[] compileStringCommand = new String[compileCommandTokens.length + 1];
						compileStringCommand[0] = gccCMD;
						System.arraycopy(compileCommandTokens, 0, compileStringCommand, 1, compileCommandTokens.length);
						printMessageToConsole(stream, gccCMD + " " + compileCMD + "\n");
						ProcessBuilder pb = new ProcessBuilder(compileStringCommand);
						pb.directory(workDir);
						// Merging stderr into stdout lets one reader drain every compiler message,
						// so the process cannot block on an unread error pipe.
						pb.redirectErrorStream(true);
						Process compile = pb.start();
						// Read the output from the command
						BufferedReader compilerOutput = new BufferedReader(new InputStreamReader(compile.getInputStream()));
						String compileTimeLine = "";
						while ((compileTimeLine = compilerOutput.readLine()) != null) {
							if (!monitor.isCanceled()) {
								printMessageToConsole(stream, compileTimeLine);
							} else {
								break;
							}
						}
						compilerOutput.close();
						// After a cancel the loop has stopped reading, so waitFor is skipped and
						// the compiler is destroyed instead of waited for.
						if (!monitor.isCanceled()) {
							exitValueCompile = compile.waitFor();
						} else {
							printMessageToConsole(stream, "State Tables display canceled!\n");
							stateTablesCanceled = true;
							if (compile != null) {
								compile.destroy();
							}
							return;
						}
					} catch (Exception e) {
						// A compiler that cannot be started or read stops the run too, so no
						// missing or stale pan is started.
						printMessageToConsole(stream, "State Tables: Compile-Time Error - " + e.getMessage());
						return;
					} finally {
						// A compiler that exits non-zero stops the run here, before pan is started.
						if (exitValueCompile != 0) {
							printMessageToConsole(stream, "State Tables: Compile-Time Error - Process ExitValue: " + exitValueCompile);
							return;
						}
					}
					// Running phase
					int exitValueRun = 0;
					try {
						String line = null, runArguments = "";

						int transitionIndex = 0, // variables used to manipulate
						toStateIndex = 0, // the format of the output from the SPIN

						deleteFrom = 0,
						deleteTo = 0;

						boolean firstStateTablesLine = true;

						if ( stateTablesCanceled ) {
							return;
						}
						monitor.setTaskName("Generating state tables ...");
						printMessageToConsole(stream, "Generating state tables ...");
						// Maps the stored level to the number of -d flags: "0" gives one, "3"
						// gives two, "2" gives three and "1" gives four.
						String stepNo = store.getString("stringStateTablesVersion");
						if (stepNo.equals("1"))
							runArguments = "-d -d -d -d";
						if (stepNo.equals("2"))
							runArguments = "-d -d -d";
						if (stepNo.equals("3"))
							runArguments = "-d -d";
						if (stepNo.equals("0"))
							runArguments = "-d";

						String[] argumentTokens = runArguments.split(" ");
						String[] panStringCommand = new String[argumentTokens.length + 1];
						// pan is started by its absolute path in workDir, while the console echo
						// shows the ./pan form a user would type in that folder.
						panStringCommand[0] = workDir.toString() + File.separator + "pan";
						stream.println("." + File.separator + "pan" + " " + runArguments + "\n");
						System.arraycopy(argumentTokens, 0, panStringCommand, 1, argumentTokens.length);

						// Run through process builder
						ProcessBuilder pbSpin = new ProcessBuilder(panStringCommand);
						pbSpin.redirectErrorStream(true);
						pbSpin.directory(workDir);
						Process proc = pbSpin.start();
						// Read the output from the command
						BufferedReader outputFromPan = new BufferedReader(new InputStreamReader(proc.getInputStream()));
						while ((line = outputFromPan.readLine()) != null) {
							if (!monitor.isCanceled()) {
								// Only tab-indented lines are reshaped. The split points are the
								// start of "-(tr", the first "state" at or after index 5, the
								// start of "[id", and two characters past the first ']'. The text
								// from "[id" up to that last point is dropped, a space goes before
								// the transition part and before the to-state part, and four
								// spaces go after the next 8 characters. A line lacking any of
								// these markers makes substring throw, which lands in the catch
								// below and ends the run.
								if (line.startsWith("\t")) {
									// get length changes in the format of the line
									transitionIndex = line.indexOf("-(tr");
									toStateIndex = line.indexOf("state", 5);
									deleteFrom = line.indexOf("[id");
									deleteTo = line.indexOf(']') + 2;

									// The header is printed once, from the positions found in the
									// first table line; later lines do not change it.
									if (firstStateTablesLine) {
										printStateTablesHeader(transitionIndex, toStateIndex, deleteFrom, deleteTo);
										firstStateTablesLine = false;
									}
									line = (line.substring(0, transitionIndex)) + " "
									+ (line.substring(transitionIndex, toStateIndex)) + " "
									+ (line.substring(toStateIndex, deleteFrom))
									+ line.substring(deleteTo, deleteTo + 8) + "    " + line.substring(deleteTo + 8);
								}
								printMessageToConsole(stream, line);
							} else {
								break;
							}
						}
						printMessageToConsole(stream, "\n");
						outputFromPan.close();
						if (!monitor.isCanceled()) {
							exitValueRun = proc.waitFor();
						} else {
							printMessageToConsole(stream, "State Tables display canceled!\n");
							stateTablesCanceled = true;
							if (proc != null) {
								proc.destroy();
							}
							return;
						}
						// cleaning the pan.* files 
						for (File f : workDir.listFiles()) {
							if (f.getName().startsWith("pan.")
									|| f.getName().equals("pan"))
								f.delete();
						}
					} catch (Exception ex) {
						ex.printStackTrace();
						printMessageToConsole(stream, "State Tables: Generate State Tables Error - " + ex.getMessage());
					} finally {
						if (exitValueRun != 0) {
							printMessageToConsole(stream, "State Tables: Generate State Tables Error - Process ExitValue: " + exitValueRun);
							return;
						}
					}
					monitor.done();
				}

			});
		} catch (InvocationTargetException e) {
			e.printStackTrace();
		} catch (InterruptedException e) {
			e.printStackTrace();
		}

	}

	/**
	 * Pads each header label with widths taken from the first table line's split points; the first
	 * and last rows are indented by 9 + deleteFrom. A negative width adds no padding, since
	 * printSpaces then loops zero times.
	 */
	public void printStateTablesHeader(int transitionIndex, int toStateIndex, int deleteFrom, int deleteTo) {
		printMessageToConsole(stream, printSpaces(9 + deleteFrom) + "Trans Type\n"
				+ printSpaces(8)
				+ "From State" + printSpaces(transitionIndex - 10)
				+ "Trans ID" + printSpaces(toStateIndex - transitionIndex - 7)
				+ "To State" + printSpaces(deleteFrom - toStateIndex - 8)
				+ "\\Src-State" + printSpaces(2)
				+ "Source Line and Statement\n"
				+ printSpaces(9 + deleteFrom)
				+ "Labels");
	}

	/**
	 * Returns noOfSpaces spaces; for example, 3 gives three spaces, and zero or a negative count
	 * gives an empty string.
	 */
	public String printSpaces(int noOfSpaces) {
		String string = "";
		for (int i = 1; i <= noOfSpaces; i++) {
			string += " ";
		}
		return string;
	}

	public void setConsole() {
		promelaConsole = new SpinConsole();
		promelaConsole.file = path;
		promelaConsole.parentAction = parentAction;
	}

	/**
	 * Any exception from println is dropped, so a console failure never aborts the compile or the
	 * run.
	 */
	public void printMessageToConsole(MessageConsoleStream stream, String line) {
		try {
			stream.println(line);
		} catch (Exception e1) {
		}
	}

	/**
	 * Returns the text before the last File.separatorChar; for example, /home/u/model.pml gives
	 * /home/u. A path with no separator, or with one only at index 0, gives an empty string.
	 */
	public String getFolder(String path) {
		int lastChar = 0;
		for (int i = 0; i < path.length(); i++) {
			if (path.charAt(i) == File.separatorChar) {
				lastChar = i;
			}
		}
		return path.substring(0, lastChar);
	}

}

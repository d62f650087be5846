package org.um.feri.spin.rcp;

import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.Callable;
import java.util.concurrent.atomic.AtomicBoolean;

import org.eclipse.core.runtime.adaptor.EclipseStarter;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.console.ConsolePlugin;
import org.eclipse.ui.console.IConsole;
import org.eclipse.ui.console.MessageConsole;
import org.junit.jupiter.api.extension.ExtensionContext;
import org.junit.jupiter.api.extension.InvocationInterceptor;
import org.junit.jupiter.api.extension.ReflectiveInvocationContext;
import org.osgi.framework.Bundle;

/**
 * Starts the real application once, in-process, from the bundles that target/configuration/config.ini
 * lists, with target/test-classes as a fragment of the application bundle. A test class extended
 * with it runs in the workbench: each test method runs in the class loaded again through that bundle.
 */
public class InWorkbench implements InvocationInterceptor {

	/**
	 * Set once by bundle() and reused by every later test.
	 */
	static Bundle bundle;

	/** Runs the test method instead on a new instance of its class as loaded by the application bundle. */
	@Override
	public void interceptTestMethod(Invocation<Void> invocation, ReflectiveInvocationContext<Method> context,
			ExtensionContext extensionContext) throws Throwable {
		// The JUnit-loaded instance is never used. The method runs only on the copy loaded through
		// the bundle.
		invocation.skip();
		// Loaded through the bundle, the test sees the same Activator and PlatformUI statics as
		// the running application. The class-path copies would see no started plug-in.
		Class<?> test = bundle().loadClass(context.getExecutable().getDeclaringClass().getName());
		Constructor<?> constructor = test.getDeclaredConstructor();
		constructor.setAccessible(true);
		// Looked up by name with no parameter types, so test methods must take no arguments and
		// must not be overloaded.
		Method method = test.getDeclaredMethod(context.getExecutable().getName());
		method.setAccessible(true);
		try {
			method.invoke(constructor.newInstance());
		} catch (InvocationTargetException e) {
			// Unwrapped so that an assertion failure reaches JUnit as itself.
			throw e.getCause();
		}
	}

	/**
	 * synchronized so that only one framework is ever started.
	 */
	static synchronized Bundle bundle() throws Exception {
		if (bundle != null)
			return bundle;
		Properties config = new Properties();
		config.load(Files.newBufferedReader(Path.of("target/configuration/config.ini")));
		// Fresh configuration and workspace areas each run, so preferences stored by an earlier
		// run never leak in.
		Path areas = Files.createTempDirectory("workbench");
		Map<String, String> properties = new HashMap<>();
		config.stringPropertyNames().forEach(key -> properties.put(key, config.getProperty(key)));
		properties.remove("osgi.framework");
		// reference:file installs target/test-classes in place, without copying, so freshly
		// compiled tests are used.
		properties.put("osgi.bundles", config.getProperty("osgi.bundles") + ",reference:file:"
				+ Path.of("target/test-classes").toAbsolutePath());
		properties.put("osgi.configuration.area", areas.resolve("configuration").toString());
		properties.put("osgi.instance.area", areas.resolve("workspace").toString());
		// Keeps the framework up after the application returns.
		properties.put("osgi.noShutdown", "true");
		properties.put("osgi.parentClassloader", "app");
		// JUnit's classes come from the application loader, so assertion errors thrown in the
		// bundle are the classes JUnit recognises.
		properties.put("org.osgi.framework.bootdelegation", "org.junit.*,org.opentest4j.*,org.apiguardian.*");
		EclipseStarter.setInitialProperties(properties);
		EclipseStarter.startup(new String[0], null);
		// EclipseStarter.run blocks for the application's whole life, so it gets its own thread,
		// which becomes the UI thread. As a daemon thread it does not keep the JVM alive after the
		// tests.
		Thread ui = new Thread(() -> {
			try {
				EclipseStarter.run(null);
			} catch (Exception e) {
				e.printStackTrace();
			}
		});
		ui.setDaemon(true);
		ui.start();
		// If no bundle has this symbolic name, bundle stays null and the next line fails.
		for (Bundle each : EclipseStarter.getSystemBundleContext().getBundles())
			if ("org.um.feri.spin.rcp".equals(each.getSymbolicName()))
				bundle = each;
		// Called through the bundle's copy of this class, because only that copy sees the running
		// PlatformUI.
		bundle.loadClass(InWorkbench.class.getName()).getMethod("awaitWindow").invoke(null);
		return bundle;
	}

	public static void awaitWindow() throws Exception {
		// 600 tries of 100 ms each waits at most 60 seconds.
		for (int i = 0; i < 600; i++) {
			// isWorkbenchRunning is checked first because getWorkbench throws before the workbench
			// exists.
			if (PlatformUI.isWorkbenchRunning() && ui(() -> PlatformUI.getWorkbench().getActiveWorkbenchWindow() != null
					&& PlatformUI.getWorkbench().getActiveWorkbenchWindow().getActivePage() != null))
				return;
			Thread.sleep(100);
		}
		throw new IllegalStateException("no workbench window");
	}

	/** Runs the call on the UI thread and returns its result. */
	public static <T> T ui(Callable<T> call) throws Exception {
		// One-element arrays let the lambda hand back its result and failure.
		Object[] result = new Object[1];
		Throwable[] failure = new Throwable[1];
		PlatformUI.getWorkbench().getDisplay().syncExec(() -> {
			try {
				result[0] = call.call();
			} catch (Throwable e) {
				failure[0] = e;
			}
		});
		// Errors, including assertion failures, are rethrown as they are. Anything else thrown by
		// the Callable is an Exception.
		if (failure[0] instanceof Error)
			throw (Error) failure[0];
		if (failure[0] != null)
			throw (Exception) failure[0];
		@SuppressWarnings("unchecked")
		T value = (T) result[0];
		return value;
	}

	/**
	 * From the UI thread: runs the action, closing each shell titled so that it opens meanwhile,
	 * and tells whether one did.
	 */
	public static boolean dismissing(String title, Runnable action) {
		// Must be called on the UI thread, since Display.getCurrent is null on any other thread.
		// The timer fires only while the action runs an event loop, such as a modal dialog's.
		AtomicBoolean seen = new AtomicBoolean(), done = new AtomicBoolean();
		Display display = Display.getCurrent();
		display.timerExec(100, new Runnable() {
			public void run() {
				if (done.get())
					return;
				for (Shell shell : display.getShells())
					if (shell.isVisible() && title.equals(shell.getText())) {
						seen.set(true);
						shell.close();
					}
				// The timer re-arms itself every 100 ms. After done is set, the next tick returns
				// without re-arming.
				display.timerExec(100, this);
			}
		});
		action.run();
		done.set(true);
		return seen.get();
	}

	/** The text of the named console once it holds expected, or after twenty seconds. */
	public static String consoleText(String name, String expected) throws Exception {
		String text = "";
		// 200 polls of 100 ms each wait about 20 seconds. The last text is returned even if
		// expected never appears, and callers assert on it.
		for (int i = 0; i < 200 && !text.contains(expected); i++) {
			Thread.sleep(100);
			// The console is read on the UI thread. The result is "" while no console has the
			// name.
			text = ui(() -> {
				for (IConsole console : ConsolePlugin.getDefault().getConsoleManager().getConsoles())
					if (console.getName().equals(name))
						return ((MessageConsole) console).getDocument().get();
				return "";
			});
		}
		return text;
	}
}

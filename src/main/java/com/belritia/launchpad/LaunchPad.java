/*
 * Hosts samplers for native code through JNI. The static initializer loads the launchpad native
 * library; if that fails outside debug mode, it prints the library search paths and exits. Each
 * registerSampler call parses key/value arguments and records the three native callback handles
 * the first time they appear. It then builds a Samplable by reflection from the class named under
 * JCLASS, passing it the settings map, which includes this instance under the dispatcher key.
 * After that, samplers are driven by timer ticks, per-sampler sample and menu calls, and
 * releaseResources, while log lines are queued and pushed to native code in batches.
 */
package com.belritia.launchpad;

import com.belritia.constants.Constants;
import com.belritia.geneos.probe.log.LogData;
import com.belritia.geneos.probe.log.LogLevel;
import com.belritia.geneos.probe.log.LogModule;
import com.belritia.jmx.watchers.AbstractWatcher;
import com.belritia.utilities.GTools;

import java.lang.reflect.Constructor;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Properties;
import java.util.Timer;

public class LaunchPad implements Dispatchable, Constants {
	/**
	 * Captured once at class load and used to upper-case setting keys, so the case rules of that
	 * locale apply.
	 */
	private static final Locale DEFAULT_LOCALE = Locale.getDefault();


	private String[] arguments;
	/**
	 * Scratch count shared by dispatch and publishLogData, overwritten on each use.
	 */
	private static int nCount;
	private static String[] pair;
	/**
	 * Number of samplers constructed successfully; it bounds the loops in
	 * doTimerTickForAllSamplers and releaseResources.
	 */
	private static int nSamplerCount;
	/**
	 * The single instance; the static methods reach the native methods and the dispatcher role
	 * through it.
	 */
	private static final LaunchPad self = new LaunchPad();
	/**
	 * Native callback handles stay -1 until the matching key is first seen in register; later
	 * values for the same key are stored as ordinary settings.
	 */
	private static long callBackAddress = -1;
	private static long callBackForLogging = -1;
	private static long callBackForDebugLogging = -1;

	private static Object[] theArguments;
	private static Class theClass;
	/**
	 * Holds samplers during registration; on the first timer tick they move into arrSamplers and
	 * this list is set to null.
	 */
	private static List listSamplers = new ArrayList();
	private static Samplable[] arrSamplers;

	private static Constructor theConstructor;
	private static Samplable sampler;
	@SuppressWarnings({"unchecked"})
	private static final Class[] theParameters = new Class[]{Map.class};
	/**
	 * Reused across register calls as a string builder and emptied before and after each use.
	 */
	private static final StringBuffer strBuf = new StringBuffer();

	/**
	 * Settings of the sampler being registered, cleared at the start of each register call.
	 */
	private static final HashMap mapTempData = new HashMap();
	/**
	 * Maps the managed entity name joined with the sampler name to its sampler, for use by
	 * doSampleFor and processMenuCallback.
	 */
	private static final HashMap mapSamplers = new HashMap();
	
	/**
	 * Log entries waiting for publishLogData; the methods that touch it are synchronized on the
	 * class.
	 */
	private static final List listLogData = new ArrayList();
	private static LogData logData;
	
	/**
	 * A daemon timer, so it does not keep the JVM alive; it runs only the memory logging task.
	 */
	private Timer timer = new Timer(true);
	/**
	 * When the EclipseDebug system property is set, a missing native library is tolerated instead
	 * of ending the process.
	 */
	private static boolean bRunningInEclipse = (System.getProperty("EclipseDebug") != null);

	static {
		try {
			System.loadLibrary("launchpad");
		} catch (Throwable t) {
			if (!bRunningInEclipse) {
				Properties properties = System.getProperties();
				String os = properties.getProperty("os.name");
				String library_path = properties.getProperty("java.library.path");
				String java_home = properties.getProperty("java.home");
				String path = System.getenv("PATH");
				String ld_library_path = System.getenv("LD_LIBRARY_PATH");
				String geneos_libs = System.getenv("GENEOS_LIBS");

				// Only the OS name decides which library file name and path variables are
				// reported.
				boolean bWindows = os.indexOf("Windows", 0) != -1;

				if (bWindows) {
					System.err.println(
						"\nUser Error: Please make sure LaunchPad.dll is in one of the directories specified in the PATH or GENEOS_LIBS environment variable");
					System.err.println("PATH: " + path);
					System.err.println("GENEOS_LIBS: " + geneos_libs);
					System.err.println("java.library.path: " + library_path);
					System.err.println("java.home: " + java_home);
				} else {
					System.err.println(
						"\nUser Error: Please make sure liblaunchpad.so is in one of the directories specified in the LD_LIBRARY_PATH or GENEOS_LIBS environment variable");
					System.err.println("LD_LIBRARY_PATH: " + ld_library_path);
					System.err.println("GENEOS_LIBS: " + geneos_libs);
					System.err.println("java.library.path: " + library_path);
					System.err.println("java.home: " + java_home);
				}

				t.printStackTrace();
				System.exit(0);
			}
		}
	}

	private LaunchPad() {
	}

	/**
	 * Queues an entry without sending it; nothing reaches native code until publishLogData runs.
	 */
	public static synchronized void appendLogData( LogData logData ) {
		listLogData.add(logData);
	}

	public static void registerSampler(String[] newArguments) {
		self.register(newArguments);
	}

	public void dispatch(String dataView, List valueList) {
		try {
			// Each value is converted with String.valueOf, so a null element becomes the text
			// null.
			nCount = valueList.size();
			arguments = new String[nCount];
			for (int i = 0; i < nCount; i++)
				arguments[i] = String.valueOf(valueList.get(i));

		} catch (Exception e) {
			e.printStackTrace();
		}

		processRequest(callBackAddress, dataView, arguments);
	}

	public void dispatch(String dataView, String[] valueArray) {
		processRequest(callBackAddress, dataView, valueArray);
	}

	private native void processRequest(long callBack, String dataView,
									   String[] resultArray);
	
	/**
	 * Sends each queued entry through the native debug or log callback according to its level,
	 * then empties the queue; DEBUG entries pass their setting value instead of a numeric level.
	 */
	public static synchronized void publishLogData() {
		nCount = listLogData.size();
		
		for ( int i = 0; i < nCount; i++ ) {
			logData = (LogData)listLogData.get(i);
			if( logData.getLogLevel() == LogLevel.DEBUG ) {
				self.debug(callBackForDebugLogging, logData.getSetting().getValue(), logData.getModule().toString(), logData.getMessage());
			} else {
				self.log(callBackForLogging, logData.getLogLevel().getValue(), logData.getModule().toString(), logData.getMessage());
			}
		}
		
		listLogData.clear();
	}

	private native void log(long callBackForLogging, int level, String module, String message);
	private native void debug(long callBackForDebugLogging, String setting, String module, String message);
	
	/**
	 * Terminates every registered sampler, whether or not a timer tick has happened yet.
	 */
	public static void releaseResources() {
		appendLogData( new LogData(LogLevel.INFO,  LogModule.LAUNCHPAD, "Releasing resources. Closing connections." ));
		publishLogData();

		for ( int i = 0; i < nSamplerCount; i++ ) {
			// Before the first tick the samplers are still in listSamplers.
			((arrSamplers != null) ? arrSamplers[i] : (Samplable) listSamplers.get(i)).terminate();
		}
		
		// Connections are closed only after every sampler has been terminated.
		AbstractWatcher.closeConnections();
	}
	
	/**
	 * Each argument is a key, a space and a value. For a multi-line argument, the value is all of
	 * its lines, each ending in a newline. A single line with a comma after position zero is split
	 * on commas and rejoined. Otherwise the value is the text after the first space, so "Port
	 * 1099" gives key Port and value 1099.
	 */
	private void register(String[] newArguments) {
		mapTempData.clear();

		String managedEntity = "";
		String samplerName = "";

		String upperCaseKey;
		for (int i = 0; i < newArguments.length; i++) {
			String[] lines = GTools.split(newArguments[i], '\n');
			if (lines.length > 1) {
				int nPos = lines[0].indexOf(" ", 0);
				String key = lines[0].substring(0, nPos);
				String[] strip = new String[lines.length];
				strip[0] = lines[0].substring(nPos + 1);

				for (int j = 1; j < lines.length; j++)
					strip[j] = lines[j];

				strBuf.delete(0, strBuf.length());

				for (int j = 0; j < strip.length; j++) {
					strBuf.append(strip[j]);
					strBuf.append("\n");
				}

				String value = new String(strBuf);
				pair = new String[]{key, value};
				strBuf.delete(0, strBuf.length());
			} else {
				if (lines[0].indexOf(",") > 0) {
					String[] rows = newArguments[i].split(",");
					int nPos = rows[0].indexOf(" ");
					String key = rows[0].substring(0, nPos);
					String[] strip = new String[rows.length];
					strip[0] = rows[0].substring(nPos + 1);

					for (int j = 1; j < rows.length; j++)
						strip[j] = rows[j];

					strBuf.delete(0, strBuf.length());

					for (int j = 0; j < strip.length; j++) {
						strBuf.append(strip[j]);
						if (j != strip.length - 1) strBuf.append(",");
					}

					String value = new String(strBuf);
					pair = new String[]{key, value};
					strBuf.delete(0, strBuf.length());
				} else {
					int nPos = lines[0].indexOf(" ");
					String key = lines[0].substring(0, nPos);
					String value = lines[0].substring(nPos + 1);
					pair = new String[]{key, value};
				}
			}


			// Each callback handle is taken only while it is still -1, and its value must parse as
			// a long.
			if (callBackAddress == -1 && pair[0].equals("CallBack")) {
				callBackAddress = Long.parseLong(pair[1]);
			} else if (callBackForLogging == -1 && pair[0].equals("CallBackForLogging")) {
				callBackForLogging = Long.parseLong(pair[1]);
			} else if (callBackForDebugLogging == -1 && pair[0].equals("CallBackForDebugLogging")) {
				callBackForDebugLogging = Long.parseLong(pair[1]);
			} else {
				// Keys are upper-cased with the default locale.
				upperCaseKey = pair[0].toUpperCase(DEFAULT_LOCALE);
				mapTempData.put(upperCaseKey, pair[1]);
				// These two keys are matched against the raw argument, case-sensitively, and take
				// everything after its first space.
				if (newArguments[i].startsWith("_MANAGED_ENTITY", 0)) {
					managedEntity = newArguments[i].substring(newArguments[i].indexOf(" ") + 1);
				} else if (newArguments[i].startsWith("SamplerName", 0)) {
					samplerName = newArguments[i].substring(newArguments[i].indexOf(" ") + 1);
				}
			}
		}

		// This key is mixed case, so it never collides with the upper-cased setting keys.
		mapTempData.put(DispatchConstants.DISPATCHER, self);

		// Memory logging is turned on when LOGJAVAMEMORYINFO equals true, ignoring case and
		// spaces; the task first runs after ONE_MINUTE and then every ten such periods.
		String strUseMemory = (String)mapTempData.get("LOGJAVAMEMORYINFO");
		if ( strUseMemory != null && strUseMemory.trim().equalsIgnoreCase("true")) {
			appendLogData( new LogData( LogLevel.INFO,  LogModule.JAVAMEMORY, "Logging every 10 minutes" ));
			publishLogData();
			timer.scheduleAtFixedRate(new MemoryTimerTask(), ONE_MINUTE, 10 * ONE_MINUTE);
		}
		
		try {
			sampler = null;
			// The sampler class needs a public constructor that takes one Map; it receives the
			// settings map.
			theClass = Class.forName((String) mapTempData.get("JCLASS"));

			theConstructor = theClass.getConstructor(theParameters);

			theArguments = new Object[]{mapTempData};

			sampler = (Samplable) theConstructor.newInstance(theArguments);

			listSamplers.add(sampler);
			nSamplerCount++;
		} catch (ClassNotFoundException cfe) {
			appendLogData( new LogData( LogLevel.INFO, LogModule.LAUNCHPAD, "USER-ERROR: The following sampler could not be found: " + cfe.getMessage() ));
			appendLogData( new LogData( LogLevel.INFO, LogModule.LAUNCHPAD, "Please make sure the appropriate xxx-plugins.jar file is in the current directory." ));
			publishLogData();
			publishLogData();
			// A missing sampler class is fatal: the process exits with status 1 once the messages
			// are published.
			System.exit(1);
		} catch (Exception e) {
			System.out.println("----------------------------------------------------------------------------------");
			e.printStackTrace();
			System.out.println("----------------------------------------------------------------------------------");
		}

		try {
			strBuf.delete(0, strBuf.length());
			strBuf.append(managedEntity);
			strBuf.append(samplerName);
			// If construction failed, sampler is null, and the key finds no sampler.
			mapSamplers.put(new String(strBuf), sampler);
		} catch (Throwable t) {
			System.out.println("----------------------------------------------------------------------------------");
			t.printStackTrace();
			System.out.println("----------------------------------------------------------------------------------");
		}
	}

	/**
	 * The first tick freezes registration: samplers are copied into an array and the list is
	 * dropped. Each tick then calls timerTick on every sampler in registration order.
	 */
	public static void doTimerTickForAllSamplers() {
		if (arrSamplers == null) {
			arrSamplers = new Samplable[listSamplers.size()];

			for (int i = 0; i < arrSamplers.length; i++) {
				arrSamplers[i] = (Samplable) listSamplers.get(i);
			}

			listSamplers.clear();
			listSamplers = null;
		}

		for (int i = 0; i < nSamplerCount; i++) {
			arrSamplers[i].timerTick();
		}
	}

	/**
	 * arguments[0] must be the managed entity name joined with the sampler name as registered; an
	 * unknown key or a failing sampler is caught and its stack trace printed.
	 */
	public static void doSampleFor(String[] arguments) {
		try {
			Samplable samplableObject = (Samplable) mapSamplers.get(arguments[0]);
			samplableObject.doSample();
		} catch (Throwable t) {
			t.printStackTrace();
		}
	}

	/**
	 * Looks up the same key as doSampleFor and hands the whole argument array to the sampler.
	 */
	public static void processMenuCallback(String[] arguments) {
		String samplerName = arguments[0];
		Samplable s = (Samplable) mapSamplers.get(samplerName);
		if (s != null) {
			try {
				s.processMenuCallback(arguments);
			} catch (Exception e) {
				e.printStackTrace();
			}
		} else {
			System.out.println("JAVA: Error - could not locate sampler [" + samplerName + "]");
		}
	}

	/**
	 * True once register has seen a CallBackForLogging handle.
	 */
	public static boolean isLoggingAvailable() {
		return callBackForLogging != -1L;
	}
}

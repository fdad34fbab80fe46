/*
 * Static entry points turn a message, or a Throwable's full printed stack trace, into a LogData
 * entry. Each entry goes to LaunchPad's buffer once LaunchPad reports that logging is available,
 * and to standard output before that. Debug entries carry their setting; error entries do not.
 */
package com.belritia.geneos.probe.log;

import com.belritia.launchpad.LaunchPad;

import java.io.PrintWriter;
import java.io.StringWriter;

/**
 * Buffers entries in LaunchPad for the probe once its logging callback is known, and writes them
 * to the console before that.
 */
public class ProbeLogger {

	private ProbeLogger() {
	}

	public static void logDebug(LogSetting setting, LogModule module, String message) {
		append(new LogData(setting, module, message));
	}

	public static void logDebug(LogSetting setting, LogModule module, Throwable t) {
		logDebug(setting, module, stackTrace(t));
	}

	public static void logError(LogModule module, String message) {
		append(new LogData(LogLevel.ERROR, module, message));
	}

	public static void logError(LogModule module, Throwable t) {
		logError(module, stackTrace(t));
	}

	private static void append(LogData logData) {
		if (LaunchPad.isLoggingAvailable()) {
			LaunchPad.appendLogData(logData);
		} else {
			// For example, logError(LogModule.JMX, "boom") prints "ERROR JMX: boom"; a debug
			// entry's setting is not printed here.
			System.out.println(logData.getLogLevel() + " " + logData.getModule() + ": " + logData.getMessage());
		}
	}

	private static String stackTrace(Throwable t) {
		StringWriter writer = new StringWriter();
		t.printStackTrace(new PrintWriter(writer));
		return writer.toString();
	}
}

/*
 * Holds one immutable log entry for ProbeLogger to buffer or print; the public constructors fix
 * its shape, so an entry given a setting is always DEBUG, and one given a level has no setting.
 */
package com.belritia.geneos.probe.log;

/**
 * One buffered log entry; a debug entry also carries the setting it belongs to.
 */
public class LogData {
	private final LogLevel logLevel;
	private final LogSetting setting;
	private final LogModule module;
	private final String message;

	public LogData(LogLevel logLevel, LogModule module, String message) {
		// An entry built from a level has a null setting, even at DEBUG, and getSetting returns
		// that null as it is.
		this(logLevel, null, module, message);
	}

	public LogData(LogSetting setting, LogModule module, String message) {
		this(LogLevel.DEBUG, setting, module, message);
	}

	private LogData(LogLevel logLevel, LogSetting setting, LogModule module, String message) {
		this.logLevel = logLevel;
		this.setting = setting;
		this.module = module;
		this.message = message;
	}

	public LogLevel getLogLevel() {
		return logLevel;
	}

	public LogSetting getSetting() {
		return setting;
	}

	public LogModule getModule() {
		return module;
	}

	public String getMessage() {
		return message;
	}
}

package com.belritia.geneos.probe.log;

/**
 * Severity of a log entry; the value is the level number handed to the probe's log callback.
 */
public enum LogLevel {
	/**
	 * These numbers go to the probe's callback as they are, not the ordinals.
	 */
	ERROR(1),
	INFO(3),
	DEBUG(4);

	private final int value;

	LogLevel(int value) {
		this.value = value;
	}

	public int getValue() {
		return value;
	}
}

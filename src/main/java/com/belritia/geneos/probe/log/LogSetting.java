package com.belritia.geneos.probe.log;

/**
 * The probe's debug setting a debug entry belongs to.
 */
public enum LogSetting {
	/**
	 * The lowercase strings are the probe's setting names, as in "debug 1003 ems_failover".
	 */
	CONNECTION("connection"),
	JMX_MBEAN("jmx_mbean"),
	EMS_FAILOVER("ems_failover");

	private final String value;

	LogSetting(String value) {
		this.value = value;
	}

	public String getValue() {
		return value;
	}
}

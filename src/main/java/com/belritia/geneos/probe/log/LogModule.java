package com.belritia.geneos.probe.log;

/**
 * The part of the plug-ins an entry comes from; its name is handed to the probe as the module.
 */
public enum LogModule {
	/**
	 * The constant's name is the module text, so renaming one changes the logs.
	 */
	LAUNCHPAD,
	JAVAMEMORY,
	JMX,
	JMX_WEBLOGIC,
	JMX_WEBSPHERE,
	E4JMS
}

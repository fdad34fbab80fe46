package com.belritia.jmx.watchers;

import com.belritia.jmx.commons.DataView;
import com.belritia.jmx.formatter.FormatterFactory;

/**
 * The Class WatcherFactory.
 */
public class WatcherFactory
{
	/**
	 * Defined type of connectors.
	 */
	public final static String WEBLOGIC = "WebLogic", WEBLOGIC_JMX_API = "WebLogicJmxApi", GENERIC = "Generic",
			LOCAL = "Local", WEBSPHERE = "WebSphere";

	/**
	 * Private constructor to prevent instantiation.
	 */
	private WatcherFactory()
	{
	}

	/**
	 * Builds an appropriate watcher.
	 * 
	 * @param dv
	 *            the data view
	 * @param watcherType
	 *            the watcher type
	 * 
	 * @return a watcher of the requested type.
	 */
	public synchronized static AbstractWatcher build(DataView dv, String watcherType)
	{
		AbstractWatcher watcher = null;

		// Types match case-sensitively, and any other type, including null, throws. WebLogic
		// selects the 8.1 watcher and WebLogicJmxApi the JMX API one.
		if (WEBLOGIC.equals(watcherType))
		{
			watcher = new WebLogic81Watcher(dv, FormatterFactory.get("WebLogic"));
		}
		else if (WEBLOGIC_JMX_API.equals(watcherType))
		{
			watcher = new WebLogicWatcher(dv, FormatterFactory.get("WebLogic"));
		}
		else if (GENERIC.equals(watcherType))
		{
			watcher = new JavaVMWatcher(dv, FormatterFactory.get("Generic"));
		}
		else if (WEBSPHERE.equals(watcherType))
		{
			watcher = new WebSphere61Watcher(dv, FormatterFactory.get("WebSphere"));
		}
		else
		{
			throw new RuntimeException("Invalid watcher requested:[" + watcherType + "]");
		}
		return watcher;
	}
}

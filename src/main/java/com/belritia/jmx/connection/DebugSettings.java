package com.belritia.jmx.connection;

import javax.management.MBeanServerConnection;

/**
 * Stores some necessary info during debugging.
 */
public class DebugSettings {

    /**
     * The current server connection.
     */
    public MBeanServerConnection connection;

    /**
     * Value is stored as given; no unit or range is checked here.
     */
    public long timeout;
    
    public DebugSettings(MBeanServerConnection connection, long timeout) {
        this.connection = connection;
        this.timeout = timeout;
    }

}

/*
 * Common contract for JMX wrappers. getAttributes may prefetch named attributes over a connection,
 * getAttribute resolves a path to a single value, and getKeyProperty reads a key property of an
 * ObjectName.
 */
package com.belritia.jmx.wrapper;

import com.belritia.jmx.attributePath.AttributePath;
import com.belritia.jmx.connection.ConnectionProxy;

import java.rmi.ConnectException;

import javax.management.AttributeNotFoundException;
import javax.management.InstanceNotFoundException;

public interface Wrapper {

	public void getAttributes(String[] as, ConnectionProxy connectionProxy)
		throws AttributeNotFoundException, InstanceNotFoundException, ConnectException;

	public Object getAttribute(AttributePath attributePath, ConnectionProxy connectionProxy)
		throws AttributeNotFoundException, InstanceNotFoundException, ConnectException;

	public String getKeyProperty(String key);
}

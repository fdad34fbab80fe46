// Stand-in for the WebSphere client's com.ibm.websphere.management.AdminClient (WebSphere can't
// be had here): the calls the plug-ins make on the server's MBeans.
package com.ibm.websphere.management;

import java.util.Set;

import javax.management.AttributeList;
import javax.management.AttributeNotFoundException;
import javax.management.InstanceNotFoundException;
import javax.management.IntrospectionException;
import javax.management.MBeanException;
import javax.management.MBeanInfo;
import javax.management.ObjectName;
import javax.management.QueryExp;
import javax.management.ReflectionException;

import com.ibm.websphere.management.exception.ConnectorException;

/**
 * Declares only four of the WebSphere AdminClient calls, while the real interface has more, such
 * as invoke and isRegistered.
 */
public interface AdminClient {

	Set queryNames(ObjectName name, QueryExp query) throws ConnectorException;

	AttributeList getAttributes(ObjectName name, String[] attributes)
			throws InstanceNotFoundException, ReflectionException, ConnectorException;

	Object getAttribute(ObjectName name, String attribute) throws MBeanException, AttributeNotFoundException,
			InstanceNotFoundException, ReflectionException, ConnectorException;

	MBeanInfo getMBeanInfo(ObjectName name)
			throws InstanceNotFoundException, IntrospectionException, ReflectionException, ConnectorException;
}

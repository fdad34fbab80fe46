/*
 * Fronts one MBean by its ObjectName and caches its values in a map. getAttributes fills the cache
 * in one bulk request over the connection. getAttribute answers from the cache and, on a miss,
 * falls back to a path lookup through AttributePathUtils. Calling getAttributes first lets later
 * getAttribute calls be served without further requests.
 */
package com.belritia.jmx.wrapper;

import com.belritia.jmx.attributePath.AttributePath;
import com.belritia.jmx.attributePath.AttributePathUtils;
import com.belritia.jmx.connection.ConnectionProxy;

import java.rmi.ConnectException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.management.Attribute;
import javax.management.AttributeList;
import javax.management.AttributeNotFoundException;
import javax.management.InstanceNotFoundException;
import javax.management.ObjectName;

public class ObjectNameWrapper implements Wrapper {

	/**
	 * Bulk results are keyed by attribute name and path lookups by full path string, so a path
	 * equal to a plain name hits the bulk entry.
	 */
	private Map mapAttributes = new HashMap(8);
	private ObjectName objectName;

	public ObjectNameWrapper(ObjectName objectName) {
		this.objectName = objectName;
	}

	public String toString() {
		return objectName.toString();
	}

	public void getAttributes(String[] as, ConnectionProxy connectionProxy)
		throws AttributeNotFoundException, InstanceNotFoundException, ConnectException {

		boolean bRequestAttributes = false;

		// Stops at the first name not yet cached; then all names in as are requested again, and
		// the fresh values overwrite cached ones.
		for (int i = 0; i < as.length && !bRequestAttributes; i++) {
			if (!mapAttributes.containsKey(as[i])) {
				bRequestAttributes = true;
			}
		}

		if (bRequestAttributes) {
			AttributeList attributes = connectionProxy.getAttributes(objectName, as);
			int listSize = attributes.size();
			for (int i = 0; i < listSize; i++) {
				Attribute attribute = (Attribute) attributes.get(i);
				mapAttributes.put(attribute.getName(), attribute.getValue());
			}
		}
	}

	public Object getAttribute(AttributePath attributePath, ConnectionProxy connectionProxy)
		throws AttributeNotFoundException, InstanceNotFoundException, ConnectException {
		String path = attributePath.getFullAttributePath();

		if (mapAttributes.containsKey(path)) {
			return mapAttributes.get(path);
		}

		// Without a connection or a name, only cached values can be returned; a lookup that finds
		// nothing caches nothing.
		if (null != connectionProxy && null != objectName) {
			List listResults = AttributePathUtils.getMatchingAttributesObjects(objectName, attributePath, connectionProxy);

			if (listResults.size() > 0) {
				Object o = listResults.get(0);
				mapAttributes.put(path, o);
				return o;
			}
		}

		return null;
	}

	public String getKeyProperty(String key) {
		return objectName.getKeyProperty(key);
	}
}

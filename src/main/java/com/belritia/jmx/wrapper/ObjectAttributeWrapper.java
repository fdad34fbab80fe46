/*
 * Wraps an attribute value already fetched for an ObjectName and answers path lookups against that
 * value without using the connection. A path that matches is resolved through AttributePathUtils
 * only once, because the result is cached under the full attribute path.
 */
package com.belritia.jmx.wrapper;

import com.belritia.jmx.attributePath.AttributePath;
import com.belritia.jmx.attributePath.AttributePathUtils;
import com.belritia.jmx.connection.ConnectionProxy;

import java.rmi.ConnectException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.management.AttributeNotFoundException;
import javax.management.InstanceNotFoundException;
import javax.management.ObjectName;

public class ObjectAttributeWrapper implements Wrapper {

	private ObjectName objectName;
	private Object attribute;
	private Map mapResults;

	public ObjectAttributeWrapper(ObjectName objectName, Object attribute) {
		this.objectName = objectName;
		this.attribute = attribute;
		this.mapResults = new HashMap();
	}

	public Object getAttribute(AttributePath attributePath, ConnectionProxy connectionProxy)
		throws AttributeNotFoundException, InstanceNotFoundException, ConnectException {
		String path = attributePath.getFullAttributePath();
		// A path that matched nothing is not cached, so each later call searches the value again;
		// only the first matching sub-object is kept.
		if ( !mapResults.containsKey(path) ) {
			List l = AttributePathUtils.getMatchingSubObjects(attribute, attributePath);
			Object o = null;
			if ( l.size() > 0 ) {
				o = l.get(0);
				mapResults.put(path, o);
				return o;
			}
	
			return null;
		}

		return mapResults.get(path);
	}

	/**
	 * Has no body: the value is already held, so there is nothing to prefetch.
	 */
	public void getAttributes(String[] as, ConnectionProxy connectionProxy)
		throws AttributeNotFoundException, InstanceNotFoundException, ConnectException {
	}

	public String getKeyProperty(String key) {
		return objectName.getKeyProperty(key);
	}
}

// Stand-in part of the TIBCO EMS admin API: the figures that the EMS server stand-in computed for
// one object, by name; each info class reads its own.
package com.tibco.tibjms.admin;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;

public abstract class AdminInfo implements Serializable {
	private final HashMap<String, Object> values;

	protected AdminInfo(Map<String, Object> values) {
		this.values = new HashMap<>(values);
	}

	Object value(String name) {
		return values.get(name);
	}

	String text(String name) {
		return (String) values.get(name);
	}

	long number(String name) {
		return ((Number) values.get(name)).longValue();
	}

	boolean flag(String name) {
		return Boolean.TRUE.equals(values.get(name));
	}
}

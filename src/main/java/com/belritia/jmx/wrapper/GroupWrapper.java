/*
 * Groups several Wrapper members under one group name and fans each Wrapper call out to them. The
 * member vector is created lazily by the first addWrapper, so every method checks for null first
 * and treats that as an empty group. getAttribute gathers each member's non-null result into a new
 * list, getAttributes forwards the names to every non-null member, and getKeyProperty asks only
 * the first member.
 */
package com.belritia.jmx.wrapper;

import com.belritia.jmx.attributePath.AttributePath;
import com.belritia.jmx.connection.ConnectionProxy;

import java.rmi.ConnectException;
import java.util.ArrayList;
import java.util.List;
import java.util.Vector;

import javax.management.AttributeNotFoundException;
import javax.management.InstanceNotFoundException;

public class GroupWrapper implements Wrapper {

	private String group;
	/**
	 * Stays null until the first addWrapper call; clear empties it but keeps it allocated.
	 */
	private Vector vecWrappers;

	public GroupWrapper(String group) {
		this.group = group;
	}

	public void addWrapper(Wrapper wrapper) {
		if (null == vecWrappers) {
			vecWrappers = new Vector();
		}

		vecWrappers.add(wrapper);
	}

	public void clear() {
		if (null != vecWrappers) {
			vecWrappers.clear();
		}
	}

	public Wrapper get(int index) {
		if (null != vecWrappers) {
			// Once any member has been added, an index outside 0 to size()-1 throws from the
			// Vector; before that, every index yields null.
			return (Wrapper) vecWrappers.get(index);
		}

		return null;
	}

	public String getGroup() {
		return group;
	}

	public int size() {
		if (null == vecWrappers) {
			return 0;
		}

		return vecWrappers.size();
	}

	public Object getAttribute(AttributePath attributePath, ConnectionProxy connectionProxy)
		throws AttributeNotFoundException, InstanceNotFoundException, ConnectException {
		if (null == vecWrappers) {
			return null;
		}
		
		// A list is returned even when no member matched, so a filled group gives an empty list
		// while a never-filled group gives null.
		List listData = new ArrayList();
		for (int i = 0; i < vecWrappers.size(); i++) {
			Object data = ((Wrapper) vecWrappers.get(i)).getAttribute(attributePath, connectionProxy);
			if ( null != data ) listData.add(data);
		}

		return listData;
	}

	public void getAttributes(String[] as, ConnectionProxy connectionProxy)
		throws AttributeNotFoundException, InstanceNotFoundException, ConnectException {
		if (null == vecWrappers) {
			return;
		}

		Wrapper wrapper = null;
		for (int i = 0; i < vecWrappers.size(); i++) {
			wrapper = (Wrapper) vecWrappers.get(i);
			if (null != wrapper) {
				wrapper.getAttributes(as, connectionProxy);
			}
		}
	}

	/**
	 * Only the first member is consulted; an empty group has no key property.
	 */
	public String getKeyProperty(String key) {
		if (null == vecWrappers || vecWrappers.isEmpty()) {
			return null;
		}

		return ((Wrapper) vecWrappers.get(0)).getKeyProperty(key);
	}
}

package com.belritia.jmx.attributePath;

import com.belritia.jmx.connection.ConnectionProxy;

import java.lang.reflect.Array;
import java.rmi.ConnectException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Vector;

import javax.management.AttributeNotFoundException;
import javax.management.InstanceNotFoundException;
import javax.management.ObjectName;
import javax.management.openmbean.CompositeData;
import javax.management.openmbean.CompositeType;
import javax.management.openmbean.TabularData;

/**
 * Utility methods for extracting values for specified attribute paths form 
 * beans connected via proxies
 */
public class AttributePathUtils {
	private AttributePathUtils() {
	}
	
	/**
	 * Lists every key of the composite type so the error shows which names were available.
	 */
	private static AttributeNotFoundException getAttributeNotFoundException(String name, CompositeData data) {
		String attribErr = "Cannot find '" + name + "' in object. Available fields are: ";
		CompositeType type = data.getCompositeType();
		for (Iterator iter = type.keySet().iterator(); iter.hasNext(); ) {
			Object key = iter.next();
			attribErr = attribErr + "'" + key.toString() + "' ";
		}
		
		return new AttributeNotFoundException(attribErr);
	}
	
	/**
	 * turn string containing bean attribute locations as string separated by 
	 * dots, for example "A.b.C" into String array ["A", "b", "C"]
	 * 
	 * @param value String to split
	 * @return Array of bean attrib locations
	 */
	public static String[] splitAttributePath(String value) {
		return splitAttributePath(value, 0);
	}
	
	/**
	 * Splits on dots outside square brackets and outside double quotes. A positive maxsplit caps
	 * the result at maxsplit pieces, the last holding the rest unsplit; e.g. "a.b.c" with 2 gives
	 * ["a", "b.c"].
	 */
	public static String[] splitAttributePath(String value, int maxsplit) {
		int state = 0;
		int p = 0;
		// Quote tracking applies only outside filters; inside brackets quotes are tracked by
		// states 2 and 3 instead.
		int quote = 0;
		List lsToks = new java.util.ArrayList();
		String segment;
		char c;
		
		char chars[] = value.toCharArray();
		
		//state
		//0 = initial/normal
		//1 = in filter
		//2 = in filter in '
		//3 = in filter in "
		
		for (int i=0; i<chars.length && (maxsplit <= 0 || lsToks.size() < maxsplit-1); i++) {
			c = chars[i];
			switch (state) {
				case 0:
					if (c == '.' && quote == 0) {
						segment = value.substring(p, i);
						lsToks.add(segment);
						p = i+1;
					} else if (c == '[') {
						state = 1;
					} else if (c == '"') {
						if (quote == 0) {
							quote = 1;
						} else {
							quote = 0;
						}
					}
					break;
				case 1:
					if (c == ']') {
						state = 0;
					} else if (c == '\'') {
						state = 2;
					} else if (c == '"') {
						state = 3;
					}
					break;
				case 2:
					if (c == '\'') {
						state = 1;
					}
					break;
				case 3:
					if (c== '"') {
						state = 1;
					}
					break;
			}
		}
		
		//create array of specific size for tokens
		
		int asize;
		// A trailing dot or empty input adds no final piece; "a." gives ["a"], and "" gives an
		// empty array. With a negative maxsplit the final piece is kept even when empty.
		if (p<value.length() || maxsplit < 0) {
			asize = lsToks.size()+1;
		} else {
			asize = lsToks.size();
		}
		
		String out[] = new String[asize];
		
		//fill array
		for (int i=0; i<lsToks.size(); i++) {
			out[i] = (String)lsToks.get(i);
		}
		
		if (p<value.length() || maxsplit < 0) {
			out[out.length-1] = value.substring(p);
		}
		return out;
	}
	
	/**
	 * Get a sub object with a particular name from obj. obj could be a CompositeData
	 *  map or <code>null</code> 
	 * @param obj
	 * 			obj to extract from
	 * @param name
	 * 			name of object to extract
	 * @return
	 * 			Object extracted or <code>null</code> if object does not exist
	 * @throws AttributeNotFoundException
	 * 			Thrown <code>obj</code> is a CompositeData and does not contain <code>name</code>
	 */
	private static Object getSubObject(Object obj, String name) 
			throws AttributeNotFoundException {

		if (obj == null) {
			return null;
		}

		// A missing key in CompositeData is an error, while a missing Map key or any other object
		// type just yields null and ends that branch.
		if (obj instanceof CompositeData) {
			CompositeData data = (CompositeData)obj;
			if (data.containsKey(name)) {
				return data.get(name);
			} else {
				throw getAttributeNotFoundException(name, data);
			}
		} else if (obj instanceof Map){ 
			Map map = (Map)obj;
			if (map.containsKey(name)) {
				return map.get(name);
			}
		}
		return null;
	}
	
	/**
	 * get the value of a attribute path.
	 * 
	 * @param objName Name of bean to get attribute from
	 * @param attribPath Location of attribute to get e.g. "cpu.vendor"
	 * @param conn Connection to get the attribute through
	 * @return Value of attribute
	 * @throws InstanceNotFoundException
	 * @throws AttributeNotFoundException
	 * @throws ConnectException 
	 */
	public static Object getAttributeValue(ObjectName objName, String attribPath, ConnectionProxy conn) 
			throws AttributeNotFoundException, InstanceNotFoundException, ConnectException {
		
		// Plain dot split: brackets and quotes are not honoured here, unlike AttributePath.
		String attrs[] = attribPath.split("[.]");
		return getAttributeSubValue(objName, attrs, conn);
	}
	
	public static Object getAttributeSubValue(ObjectName objName, String attrs[], ConnectionProxy conn) 
			throws AttributeNotFoundException, InstanceNotFoundException, ConnectException {

		Object topVal;
		int numAttrs = attrs.length;
		
		if (numAttrs == 0) {
			return null;
		}
		
		//don't catch exceptions for 1st value - if it fails we want to know about it
		topVal = conn.getAttribute(objName, attrs[0]);
		
		Object currentVal = topVal;
		// Stops as soon as a step yields null, returning null instead of failing.
		for (int i=1; i<numAttrs && currentVal!=null; i++) {
			currentVal = getSubObject(currentVal, attrs[i]);
		}
		return currentVal;
	}
	
	public static List getMatchingChildObjectsFromCollection(Collection col, Filter filter) {
		List matchingChildren = new ArrayList();
		int i = 0;
		
		for (Iterator iter = col.iterator(); iter.hasNext(); ) {
			Object tmpObj = iter.next();
			
			// The index passed to the filter is the iteration position, so for maps and tables it
			// depends on their iteration order.
			if (filter.matches(tmpObj, i)) {
				matchingChildren.add(tmpObj);
			}
			i++;
		}
		return matchingChildren;
	}
	
	public static List getMatchingChildObjectsFromArray(Object array, Filter filter) {
		List matchingChildren = new ArrayList();
		int length = Array.getLength(array);
		Object tmpObj;
		
		for (int i = 0; i < length; i++) {
			tmpObj = Array.get(array, i);
			if (filter.matches(tmpObj, i)) {
				matchingChildren.add(tmpObj);
			}
		}
		return matchingChildren;
	}
	
	/**
	 * Null or a non-container value matches nothing rather than failing; lists are indexed by
	 * position via their array form.
	 */
	public static List getMatchingChildObjects(Object object, Filter filter) {
		
		if (object == null) {
			return new ArrayList();
		} else if (object instanceof TabularData) {
			TabularData table = (TabularData)object;
			return getMatchingChildObjectsFromCollection(table.values(), filter);
		} else if (object.getClass().isArray()) {
			return getMatchingChildObjectsFromArray(object, filter);
		} else if (object instanceof List) {
			return getMatchingChildObjectsFromArray(((List)object).toArray(), filter);
		} else if (object instanceof Map) {
			return getMatchingChildObjectsFromCollection(((Map)object).values(), filter);
		} else {
			return new ArrayList();
		}
	}
	
	/**
	 * Get all objects corresponding to a particular bean's attribute path
	 * (taking any filter into account)
	 * 
	 * @param objName
	 * 			Name of bean to get attribute from
	 * @param attribPath
	 * 			Location of attribute path to get in bean
	 * @param conn
	 * 			Connection to get the attribute through
	 * 
	 * @return
	 * 			<code>List</code> which will either be empty or contain the extracted attributes
	 * @throws InstanceNotFoundException
	 * 			Thrown if the bean does not exist
	 * @throws AttributeNotFoundException
	 * 			Thrown if one of the elements in attribPath does not exist.
	 * @throws ConnectException 
	 */
	public static List getMatchingAttributesObjects(ObjectName objName, AttributePath attribPath, ConnectionProxy conn) 
			throws InstanceNotFoundException, AttributeNotFoundException, ConnectException {
		
		List lstMatchingChildren = new ArrayList();
		int numSteps = attribPath.numSteps();
		
		if (numSteps == 0) {
			return lstMatchingChildren;
		}
		
		//get first attribute
		Step topLevelStep = attribPath.getStep(0);
		Object currentVal = conn.getAttribute(objName, topLevelStep.getStep());
			
		// Without a filter the whole top-level value is the single candidate.
		if (topLevelStep.hasFilter())
			lstMatchingChildren = getMatchingChildObjects(currentVal, topLevelStep.getFilter());
		else
			lstMatchingChildren.add(currentVal);
		
		//using current list of children objects, extract required objects
		int iStep = 1;

		// Each pass replaces the candidate list with children of all current candidates; an empty
		// list stops early.
		while (iStep < numSteps && lstMatchingChildren.size() > 0) {
			List tmpMatchingChildren = new ArrayList();
			
			Step step = attribPath.getStep(iStep);

			for (Iterator iterChild = lstMatchingChildren.iterator(); iterChild.hasNext(); ) {
				Object currentChild = iterChild.next();
				Object currentChildVal = getSubObject(currentChild, step.getStep());
				
				// Candidates lacking the step are dropped silently, except CompositeData, which
				// throws.
				if (currentChildVal != null) {
					if (step.hasFilter()) {
						tmpMatchingChildren.addAll(getMatchingChildObjects(currentChildVal, step.getFilter()));
					} else {
						tmpMatchingChildren.add(currentChildVal);
					}
				} 
			}
			lstMatchingChildren = tmpMatchingChildren;
			iStep++;
		}
		return lstMatchingChildren;
	}
	
	/**
	 * Get all objects corresponding to an attribute path below a given object
	 * (taking any filter into account)
	 * 
	 * @param rootObj
	 * 			Object to start the attribute path from
	 * @param attribPath
	 * 			Location of attribute path to get below rootObj
	 * 
	 * @return
	 * 			<code>List</code> which will either be empty or contain the extracted objects
	 * @throws InstanceNotFoundException
	 * @throws AttributeNotFoundException
	 * 			Thrown if one of the elements in attribPath does not exist.
	 */
	public static List getMatchingSubObjects(Object rootObj, AttributePath attribPath)
			throws InstanceNotFoundException, AttributeNotFoundException { 
		
		// Unlike getMatchingAttributesObjects, every step including the first is resolved locally
		// below rootObj, and an empty path returns rootObj itself.
		List lstMatchingChildren = new Vector();
		lstMatchingChildren.add(rootObj);
		int numSteps = attribPath.numSteps();
		
		if (numSteps == 0) {
			return lstMatchingChildren;
		}
		
		//using current list of children objects, extract required objects
		int iStep = 0;

		while (iStep < numSteps && lstMatchingChildren.size() > 0) {
			Vector tmpMatchingChildren = new Vector();
			
			Step step = attribPath.getStep(iStep);

			for (Iterator iterChild = lstMatchingChildren.iterator(); iterChild.hasNext(); ) {
				Object currentChild = iterChild.next();
				Object currentChildVal = getSubObject(currentChild, step.getStep());
				
				if (currentChildVal != null) {
					if (step.hasFilter()) {
						tmpMatchingChildren.addAll(getMatchingChildObjects(currentChildVal, step.getFilter()));
					} else {
						tmpMatchingChildren.add(currentChildVal);
					}
				} 
			}
			lstMatchingChildren = tmpMatchingChildren;
			iStep++;
		}
		return lstMatchingChildren;
	}	
}

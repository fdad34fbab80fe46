package com.belritia.jmx.dictionary;

import com.belritia.jmx.connection.ConnectionProxy;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

import javax.management.AttributeNotFoundException;
import javax.management.ObjectName;

/**
 * service wrapper for a dictionary
 *
 * Simple access/lookup interface for helper class
 *
 */
public class DictionaryInfo {
	private Map mapOfDefinitions;
	
	/** associate information with dictionary terms
	 * @param mapOfDefinitions
	 */
	public DictionaryInfo(Map mapOfDefinitions) {
		this.mapOfDefinitions = mapOfDefinitions;
	}
	
	
	/**
	 * retrieve the MbeanURL associated with the specified dictionary term
	 * 
	 * @param strDictionaryTerm
	 */
	public String lookUpMBeanURL(String strDictionaryTerm) {
		// Throws NullPointerException for an unknown term; lookUpDefinition reports this with
		// AttributeNotFoundException instead.
		return ((DefinitionCache) mapOfDefinitions.get(strDictionaryTerm)).getStrMBeanURL();
	}
	
	/**
	 * Get container class for a term
	 * @param strDictionaryTerm
	 */
	public DefinitionCache lookUpDefinition(String strDictionaryTerm) throws AttributeNotFoundException{
		if (!mapOfDefinitions.containsKey(strDictionaryTerm)) {
			throw new AttributeNotFoundException("No definition found for " + strDictionaryTerm);
		}
		
		return (DefinitionCache) mapOfDefinitions.get(strDictionaryTerm);
	}
	
	/**
	 * add a new term to the dictionary
	 * 
	 * @param strDictionaryTerm
	 * @param defn
	 */
	public void addNewTerm(String strDictionaryTerm, DefinitionCache defn) {
		// An existing term is replaced, and its old cached wrappers are not cleared.
		mapOfDefinitions.put(strDictionaryTerm, defn);
	}
	
	/**
	 * Quick command to add a new Term to the map. No attribute path is added so quickly only allows us to resolve the mbean names, not values
	 * @param strDictionaryTerm
	 * @param strMBeanName
	 */
	public void addNewTerm(String strDictionaryTerm, String strMBeanName) {
		mapOfDefinitions.put(strDictionaryTerm, new DefinitionCache(strMBeanName));
	}
	
	/**
	 * Quick command to add a new Term to the map
	 * @param strDictionaryTerm
	 * @param strMBeanName
	 * @param strAttributePath
	 */
	public void addNewTerm(String strDictionaryTerm, String strMBeanName, String strAttributePath) {
		mapOfDefinitions.put(strDictionaryTerm, new DefinitionCache(strMBeanName, strAttributePath));
		
	}
	
	/**
	 * Delete all dictionary terms
	 *
	 */
	public void purgeTerms() {
		mapOfDefinitions.clear();
	}
	
	/**
	 * @return all definitions
	 */
	public Collection getAllDefinitionValues() {
		// Returns the live view of the map, so removals through it change the dictionary.
		return mapOfDefinitions.values();	
	}
	
	/**
     * Returns a "resolved" version of the object names. That is, resolved names.
	 * @param connectionProxy
	 * @return map of dictionary term to the names of the MBeans registered in the JMX server that match it
	 */
	public Map getResolvedObjectNamesAsMap(ConnectionProxy connectionProxy) {
        // A TreeMap keeps the result sorted by term name.
        Map retValue = new TreeMap();

        // Simple while... loop hitting queryNames() on the JMX server and building up a Map of String to List<String> representing
        // the dictionary term name and its equivalent resolved MBean names. (as String rather than ObjectName)

        Iterator i = mapOfDefinitions.entrySet().iterator();
	    while (i.hasNext()) {
            Map.Entry entry = (Map.Entry) i.next();
            DefinitionCache defn = (DefinitionCache) entry.getValue();
            String term = (String) entry.getKey();
            String mbeanURL = defn.getStrMBeanURL();

            try {
                // terms whose names cannot be queried are skipped
                List resolvedList = new ArrayList();
                // Each term is queried directly by its URL string. The definition's cache and its
                // ignore list are not used, and attribute paths play no part.
                Set namesSet = connectionProxy.queryNames(new ObjectName(mbeanURL), null);
                for (Object element : namesSet) {
                    resolvedList.add(element.toString());
                }
                retValue.put(term, resolvedList);

            } catch(Exception e) {
                // ignore
            }
        }

        return retValue;
    }
}

package com.belritia.jmx.commons;

import com.belritia.launchpad.Dispatchable;
import com.belritia.utilities.GTools;

import java.util.Iterator;
import java.util.Map;
import java.util.Map.Entry;
import java.util.TreeMap;

/**
 * Wrapper class around a map of configuration values.
 *
 */
public class GHashMap implements Constants {
	// CONSTRUCTORS
	public GHashMap(Map refMap) {
		this.map = refMap;
	}

	// PUBLIC METHODS
	/**
	 * Returns a non-<code>null</code>, non-empty map based on searching the map for keys
	 * that begin with the given prefix. The returned map is populated with the matches of the
	 * prefix. This method is only useful when using multi argument variables in the bespoke conf file.
	 * @param prefix the scan for
	 * @param sErrorMessage the message to include in a thrown exception if the
	 * prefix is not found. For example, "Need a <prefix>".
	 * @return Map the map populated with matches.
	 * @throws IllegalArgumentException if the prefix cannot be found.
	 */
	public Map findAndReplaceOrRaiseException_MC(String prefix, String sErrorMessage) {
		Map refMap = new TreeMap();
		Entry refHashMapEntry = null;

		for ( Iterator iter = this.map.entrySet().iterator(); iter.hasNext(); ) {
			refHashMapEntry = (Entry)iter.next();
			// Keys are matched with toString, so non-String keys are accepted; a null key throws.
			// A map stored by an earlier call is no configuration value.
			if ( refHashMapEntry.getKey().toString().startsWith( prefix ) && !(refHashMapEntry.getValue() instanceof Map) ) {
				refMap.put( refHashMapEntry.getKey(), refHashMapEntry.getValue() );
			}
		}

		// Throws before the map is changed, so a failed lookup leaves it as it was.
		if ( refMap.size() == 0 ) { throw new IllegalArgumentException( sErrorMessage ); }

		// The found map is stored back under the prefix itself; a later scan skips it.
		this.map.put( prefix, refMap );
		return refMap;
	}


	/**
	 * Returns a non-<code>null</code> map based on searching the map for a key
	 * that begins with the given prefix. The returned map populated with the matches of the
	 * prefix may be empty. This method is only useful when using multi argument variables in the bespoke conf file.
	 * @param prefix the scan for
	 * @return Map the map populated with matches. May be empty.
	 */
	public Map find_MC( String prefix ) {
		Map refMap = new TreeMap();
		Entry refHashMapEntry = null;

		for ( Iterator iter = this.map.entrySet().iterator(); iter.hasNext(); ) {
			refHashMapEntry = (Entry)iter.next();
			if ( refHashMapEntry.getKey().toString().startsWith( prefix ) ) {
				refMap.put( refHashMapEntry.getKey(), refHashMapEntry.getValue() );
			}
		}
		this.map.put( prefix, refMap );
		return refMap;
	}

	/**
	 * Returns a non-<code>null</code> Dispatch based on searching the map for the
	 * key argument. Neither the key nor the returned value can be <code>null</code>.
	 * @param key
	 * @param sErrorMessage the message to include in a thrown exception if the
	 * key is not found. For example, "Need a <key>".
	 * @return Dispatchable the retrieved value based on the key.
	 * @throws IllegalArgumentException if the key cannot be found.
	 */
	public Dispatchable findAndReplaceOrRaiseException_DC(String key, String sErrorMessage) {
		if ( !hasValue(key) ) { throw new IllegalArgumentException( sErrorMessage ); }
		return (Dispatchable)this.map.get( key );
	}

	/**
	 * Returns an array based on searching the map for the
	 * key argument, if found, otherwise returns the input. If the key
	 * is not found, then the input is entered under the
	 * key and the input is returned.
	 * @param key
	 * @param defaultValues the array to be returned if the key is not found.
	 * @return String[] if the key cannot be found, the input
	 * is returned, otherwise a list of values that are delimited by commas or
	 * LF characters.
	 */
	public String[] findAndReplaceOrUseArg_SA(String key, String[] defaultValues) {
		String strArray[];

		if ( !this.map.containsKey( key ) ) {
			this.map.put( key, defaultValues );
			return defaultValues;
		}

		// Reached when the key is present; a null value then throws NullPointerException at
		// indexOf, and an array parsed by an earlier call is returned as it is.
		Object value = this.map.get( key );
		if ( value instanceof String[] ) {
			return (String[])value;
		}
		String strValues = (String)value;
		// The checks use > 0, so a delimiter at index 0 does not count, and a value with both
		// commas and newlines is split on commas only.
		boolean bIsCommaDelimited = strValues.indexOf( "," ) > 0;
		boolean bIsNewLineDelimited = strValues.indexOf( "\n" ) > 0;

		// The default is comma.
		strArray = null;
		if ( bIsCommaDelimited ) {
			strArray = COMMAS_PATTERN.split( strValues, 0 );
		}
		else if ( bIsNewLineDelimited ) {
			strArray = NEWLINE_PATTERN.split( strValues, 0 );
		}
		else {
			// With no delimiter present the split gives a one-element array holding the whole
			// value.
			strArray = COMMAS_PATTERN.split( strValues, 0 );
		}

		// Replaces the string with the parsed array, which a second call on the same key returns.
		this.map.put( key, strArray );
		return strArray;
	}

	/**
	 * Returns a non-<code>null</code> array based on searching the map for the
	 * prefix argument. This results for one or more matches in the map.
	 * @param prefix the scan for
	 * @param sErrorMessage the message to include in a thrown exception if the
	 * key is not found. For example, "Need a <prefix>".
	 * @return String[] the values of all keys starting with the prefix, with a
	 * trailing comma removed and newlines replaced by commas.
	 * @throws IllegalArgumentException if the key cannot be found.
	 */
	public String[] findAndReplaceOrRaiseException_SA(String prefix, String sErrorMessage) {
		Map refMap = new TreeMap();
		Entry refHashMapEntry = null;

		for ( Iterator iter = this.map.entrySet().iterator(); iter.hasNext(); ) {
			refHashMapEntry = (Entry)iter.next();
			// An array stored by an earlier call is no configuration value.
			if ( refHashMapEntry.getKey().toString().startsWith( prefix ) && !(refHashMapEntry.getValue() instanceof String[]) ) {
				refMap.put( refHashMapEntry.getKey(), refHashMapEntry.getValue() );
			}
		}
		if ( refMap.size() == 0 ) { throw new IllegalArgumentException( sErrorMessage ); }

		String strArray[] = new String[refMap.size()];
		refHashMapEntry = null;
		String curValue;
		int i = 0;

		// The loop is bounded by the array length, which equals the TreeMap size, so the iterator
		// is never exhausted. Values come in key order.
		for ( Iterator iter = refMap.entrySet().iterator(); i < strArray.length; i++) {
			refHashMapEntry = (Entry)iter.next();
			curValue = refHashMapEntry.getValue().toString();

		    if (curValue.endsWith(",")) {
		    	// Remove the trailing comma for a single string that uses commas for delimiters.
		    	curValue = curValue.substring(0, curValue.length()-1);
		    } else if (curValue.endsWith("\n")) {
		    	// Replace newline delimiters with commas.
		    	curValue = curValue.replaceAll("\n", ",");
		    }
			strArray[i] = curValue;


		}

		this.map.put(prefix, strArray);

		return strArray;
	}

	/**
	 * Whether this map contains a key that starts with the prefix.
	 * @param prefix the key prefix to check for
	 * @return whether this map has the key
	 */
	public boolean hasKey(String prefix) {

		Entry refHashMapEntry = null;

		for ( Iterator iter = this.map.entrySet().iterator(); iter.hasNext(); ) {
			refHashMapEntry = (Entry)iter.next();
			if ( refHashMapEntry.getKey().toString().startsWith( prefix ) ) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Returns a non-<code>null</code> value based on
	 * searching the map for the key argument. If the key does not exist or
	 * maps to <code>null</code>, an exception is raised with the specified
	 * error message.
	 * @param key
	 * @param sErrorMessage the message to include in a thrown exception if the
	 * key is not found. For example, "Need a <key>".
	 * @return String the retrieved value based on the key, as a string.
	 * @throws IllegalArgumentException if the key cannot be found.
	 */
	public String findAndReplaceOrRaiseException_SP(String key, String sErrorMessage) {
		if ( !hasValue(key) ) { throw new IllegalArgumentException( sErrorMessage ); }
		return this.map.get( key ).toString();
	}

	/**
	 * Returns a value based on
	 * searching the map for the key argument. If the key cannot be found or
	 * maps to <code>null</code>, the specified default value is used.
	 * @param key
	 * @param defaultValue the value to be returned as a default value. This
	 * value gets entered into the map, thus, there is at most one entry in the
	 * map for this value.
	 * @return String if the key cannot be found, then the default value is
	 * used. Otherwise, the map value is used.
	 */
	public String findAndReplaceOrUseArg_SP(String key, String defaultValue) {
		if ( !hasValue(key) ) {
			// A null default is stored as well, so the method can return null.
			this.map.put( key, defaultValue );
		}
		return (String)this.map.get( key );
	}

	/**
	 * Returns a non-<code>null</code> and positive integer based on searching
	 * the map for the key argument. If the value associated with the key is not
	 * found, or a non-positive integer is found, then
	 * <code>GTools.echoAndDie</code> is called (i.e., raising an exception).
	 * Neither the key nor the returned value can be <code>null</code>.
	 * @param key
	 * @param sErrorMessage the message to include in a thrown exception if the
	 * key is not found. For example, "Need a <key>".
	 * @return int the retrieved value based on the key. If either the key cannot
	 * be found in the map or is not a positive integer, an exception is raised.
	 */
	public int findAndReplaceOrRaiseException_IP(String key, String sErrorMessage)
		{
		if ( !hasValue(key) ) {
			// echoAndDie is expected to throw; if it returned, parsing would go on and a null
			// value would fail in toString.
			GTools.echoAndDie(sErrorMessage);
		}

		int retValue = -1;
		try {
			retValue = Integer.parseInt( this.map.get( key ).toString() );
		}
		catch ( NumberFormatException e ) {
			GTools.echoAndDie(sErrorMessage);
		}

		if ( retValue <= 0 ) {
			GTools.echoAndDie(sErrorMessage);
		}
		// Stores the number back in normalised form, so " 5" is not accepted (parseInt rejects
		// spaces) but "+5" is rewritten as "5".
		this.map.put( key, Integer.toString( retValue ));
		return retValue;
	}

	private boolean hasValue(String key) {
		return this.map.containsKey(key) && this.map.get( key )!= null;
	}

	/**
	 * Returns an integer based on searching
	 * the map for the key argument. If the value associated with the key is not
	 * found or cannot be parsed as an integer, then the specified default
	 * value is entered into the map and returned.
	 * @param key
	 * @param defaultValue the value to be returned if the key is not found.
	 * This value gets entered into the map, thus, there is at most one entry in
	 * the map for this value.
	 * @return integer if the key cannot be found in the map or is not an
	 * integer, then the input is returned. Otherwise, the integer
	 * value associated with the key is returned.
	 */
	public int findAndReplaceOrUseArg_IP(String key, int defaultValue) {

		int retValue = -1;
		try {
			// A missing key makes get return null, and toString then throws; the broad catch
			// treats that the same as a value that cannot be parsed.
			retValue = Integer.parseInt( this.map.get( key ).toString() );
		}
		catch ( Exception e ) {
			this.map.put( key, Integer.toString( defaultValue ) );
			return defaultValue;
		}

		// Unlike the _IP variant that raises, zero and negative values are returned here, and the
		// map is not rewritten.
		return retValue;
	}

	/** Retrieves the map encapsulated by this wrapper class.
	 *
	 * @return Map the original Map object.
	 */
	public Map getOriginalMap() {
		return this.map;
	}

	// PRIVATE VARIABLES
	private Map map;
}

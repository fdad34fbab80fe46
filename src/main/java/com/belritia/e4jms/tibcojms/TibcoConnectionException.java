package com.belritia.e4jms.tibcojms;

/**
 * Thrown when communication with the Tibco server fails.
 *
 */
public class TibcoConnectionException extends Exception {
	
	/**
	 * The message is the only detail carried; the original cause is not attached.
	 */
	public TibcoConnectionException(String msg) {
		super(msg);
	}
}

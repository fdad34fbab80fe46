/*
 * Checked exception that holds only a message.
 */
package com.belritia.e4jms.tibcojms;

@SuppressWarnings("serial")
public class TibcoTimeoutException extends Exception
{
	public TibcoTimeoutException(final String strMsg)
	{
		super(strMsg);
	}
}

// Stand-in for the WebSphere client's ConnectorException: the server could not be reached.
package com.ibm.websphere.management.exception;

public class ConnectorException extends Exception {

	public ConnectorException(String message, Throwable cause) {
		super(message, cause);
	}
}

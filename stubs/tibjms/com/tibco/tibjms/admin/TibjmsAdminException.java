// Stand-in for the TIBCO EMS admin API's checked exception.
package com.tibco.tibjms.admin;

public class TibjmsAdminException extends Exception {

	public TibjmsAdminException(String message, Throwable cause) {
		super(message, cause);
	}
}

/*
 * Checked exception with a message, thrown by getJpsCommand when no jps file is found.
 */
package com.belritia.jmx.diagnostics;

public class LocalDiagnosticsException extends Exception {

	public LocalDiagnosticsException(String s) {
		super(s);
	}

}

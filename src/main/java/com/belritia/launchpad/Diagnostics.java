/*
 * Command-line entry point that picks a diagnostics tool from its arguments. The first argument
 * equal to jmx or ems, ignoring case and surrounding spaces, selects the JMX or EMS diagnostics
 * main, which receives the full argument array; otherwise the usage lines are printed.
 */
package com.belritia.launchpad;

public class Diagnostics {

	public static void main(String[] args) {
		String diagnosticType = getDiagnosticType(args);
		if (diagnosticType.equals("jmx")) {
			com.belritia.jmx.diagnostics.Diagnostics.main(args);
		} else if (diagnosticType.equals("ems")) {
			com.belritia.e4jms.diagnostics.Diagnostics.main(args);
		} else {
			dumpGenericUsage();
		}
	}

	private static String getDiagnosticType(String[] args) {
		String arg = null;
		for ( int i = 0; i < args.length; i++) {
			arg = args[i].trim().toLowerCase();
			if ( arg.equals("jmx") ) {
				return "jmx";
			} else if ( arg.equals("ems") ) {
				return "ems";
			}
		}
		
		return "";
	}
	
	private static void dumpGenericUsage() {
		System.out.println("usage for EMS diagnostics: java -jar geneos-plugins.jar ems");
		System.out.println("usage for JMX diagnostics: java -jar geneos-plugins.jar jmx");
	}
}

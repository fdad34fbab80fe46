/*
 * Command-line entry point that picks a vendor-specific dumper from the second argument and passes
 * it the whole argument array. It also holds the shared helper that shortens boxed JDK type names
 * for display. The vendor word is matched without regard to case, and either an unknown word or
 * fewer than two arguments prints the generic usage text.
 */
package com.belritia.jmx.diagnostics;

import com.belritia.jmx.commons.Constants;

public abstract class Diagnostics implements Constants {
	
	/**
	 * args[0] is not read here; the vendor sits in args[1] and each dumper reads its own options
	 * from index 2 onwards.
	 */
	public static void main(String[] args) {
		if(args.length < 2) {
			dumpGenericUsage();
		} else {
			dumpSpecificUsage(args);
		}
	}
	
	private static void dumpGenericUsage() {
		System.out.println("usage: java -jar geneos-plugins.jar jmx <WebLogic|WebSphere|Generic>");
		System.out.println("e.g  : java -jar geneos-plugins.jar jmx WebLogic");
	}
	
	private static void dumpSpecificUsage(String[] args) {
		
		String sVendor = args[1];
					
		// WebLogic and WebLogicJmxApi share one class, and the boolean chooses the JMX API
		// connection over the WebLogic home lookup.
		if("WebLogic".equalsIgnoreCase(sVendor)) {
			
			new WebLogicDiagnostics().process(args, false);			
		
		} else if("WebLogicJmxApi".equalsIgnoreCase(sVendor)) {
			
			new WebLogicDiagnostics().process(args, true);
		
		} else if("WebSphere".equalsIgnoreCase(sVendor)) {
			
			new WebSphereDiagnostics().process(args);
		
		} else if("Generic".equalsIgnoreCase(sVendor)) {
			
			new GenericDiagnostics().process(args);
		} else if ("Local".equalsIgnoreCase(sVendor)) {
			
			new LocalDiagnostics().process(args);
		
		} else {
			
			dumpGenericUsage();
			
		}
		
	}
	
	/**
	 * Many implementations of JMX API use boxed primitives java.lang.Double etc. 
	 * We want to represent these types to the Console in a friendlier way i.e. as Double, Long etc.
	 * So this method changes java.lang.Double to Double.
	 */
	public static String canonicalise(String typeCandidate) {
		// Only exact, case-sensitive matches are shortened: "java.lang.Double" becomes "Double",
		// the JVM name "[Ljava.lang.String;" becomes "String[]", and anything else, such as "int",
		// comes back unchanged.
		if (typeCandidate.equals("java.lang.Double"))
			return "Double";
		else if (typeCandidate.equals("java.lang.Long"))
			return "Long";
		else if (typeCandidate.equals("java.lang.Integer"))
			return "Integer";
		else if(typeCandidate.equals("java.lang.Short"))	
			return "Short";
		else if (typeCandidate.equals("java.lang.Boolean"))
			return "Boolean";
		else if (typeCandidate.equals("java.lang.String"))
			return "String";
		else if (typeCandidate.equals("[Ljava.lang.String;"))
			return "String[]";
		else
			return typeCandidate;
	}

}

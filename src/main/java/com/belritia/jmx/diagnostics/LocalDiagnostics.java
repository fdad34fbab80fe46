/*
 * Finds a local Java process by a unique id in its command line, attaches to it to learn its local
 * JMX connector address, and prints every MBean's name and attributes. getServiceURL chains the
 * steps: it locates jps under the JDK home, runs it to find the pid, then attaches with the Attach
 * API to read or start the local management agent. dumpInformation turns that address into a
 * connector through JMXConnectionFactory and formats each bean with buffer-reusing helpers. The
 * jps lookup needs a JDK layout, and every run that reaches dumpInformation ends by exiting the
 * JVM.
 */
package com.belritia.jmx.diagnostics;

import com.belritia.jmx.commons.Constants;
import com.belritia.jmx.connection.secured.JMXConnectionFactory;
import com.sun.tools.attach.AttachNotSupportedException;
import com.sun.tools.attach.VirtualMachine;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.Iterator;
import java.util.Map;
import java.util.Properties;
import java.util.Set;

import javax.management.Attribute;
import javax.management.AttributeList;
import javax.management.MBeanAttributeInfo;
import javax.management.MBeanInfo;
import javax.management.MBeanServerConnection;
import javax.management.ObjectInstance;
import javax.management.ObjectName;
import javax.management.remote.JMXConnector;
import javax.management.remote.JMXServiceURL;

public class LocalDiagnostics implements Constants{

	
	public static void main(String[] args) {
		
		new LocalDiagnostics().process(args);
		
	}
	
	/**
	 * Dumps bean information when given a unique id and a timeout, otherwise prints usage.
	 */
	public void process(String[] args) {

		
		try {
			// Exactly four arguments are expected: the two words before the id, the unique id at
			// index 2 and the timeout at index 3.
			if (args.length == 4) {
				
				dumpInformation(args);
				
			} else {
				dumpInstructions();
			}
		
		} catch (Exception e) {
	
			e.printStackTrace();
			
		}
	
	}

	private void dumpInstructions() {

		System.out.println("normal access usage: java -jar geneos-plugins.jar jmx Local <uniqueID> <timout>");
		System.out.println("For example to see object names and attributes of all the mbeans known to the application: ");
		System.out.println("\tjava -jar geneos-plugins.jar jmx Local MyUniqueID 10000");
		
	}
	
	/**
	 * This always returns an empty Properties map; args is not read, so the local connection gets
	 * no extra environment entries.
	 */
	private Map getProperties(String args[]){
		
		Map properties = new Properties();

		return properties;
		
	}
	
	private void dumpInformation(String[] args) {
		
		try {
			
			String sJMXId = args[2];
			// Unlike the remote dumper, this parses the timeout as a long, so values above the int
			// range are accepted.
			long lTimeout = Long.parseLong(args[3]);

			// getServiceURL is called with debug on, so java home, jps path, pid and address are
			// always printed before connecting.
			JMXConnector jmxc = JMXConnectionFactory.getLocalJMXConnection(getServiceURL(sJMXId, true),getProperties(args),lTimeout);
			
			MBeanServerConnection mbsc = jmxc.getMBeanServerConnection();
		
			// The pattern is fixed to "*:*", so every MBean in the target is dumped.
			Set s = mbsc.queryMBeans(new ObjectName("*:*"), null);
			
			System.out.println("Found " + s.size() + " managed beans");
			System.out.println("Dumping managed bean information to standard out.....Please wait");
			
			Iterator i = s.iterator();
			ObjectInstance oi = null;
			int iBeanCounter = 1;
			StringBuffer sbBuffer = new StringBuffer();
			
			while (i.hasNext()) {
				try {
					
					oi = (ObjectInstance) i.next();
					
					sbBuffer.append("Bean#");
					sbBuffer.append(iBeanCounter++);
					sbBuffer.append("\n");
					sbBuffer.append(getFormattedObjectName(oi));
					sbBuffer.append(getFormattedAttributes(mbsc, oi));
					
					System.out.println(sbBuffer.toString());
					
					sbBuffer.delete(0, sbBuffer.length());
							
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
	
			jmxc.close();	
			
		} catch (Exception e) {
			
			// Only the message is printed, so an exception without one prints "null".
			System.out.println(e.getMessage());
				
		} finally {
			// The finally runs after success and after any caught exception alike, so the process
			// exits with status 1 once a dump is attempted.
			System.exit(1);
		}
		
	}

	private String getFormattedObjectName(ObjectInstance oi) {
		
		strBufObjectName.delete(0, strBufObjectName.length());
		strBufObjectName.append("ObjectName = ");
		strBufObjectName.append(oi.getObjectName().toString());
		
		return strBufObjectName.toString();
	}
	
	/**
	 * The output matches the remote dumper: one bulk getAttributes call, the type taken from each
	 * value's runtime class, and the shared buffers cleared on entry.
	 */
	private String getFormattedAttributes(MBeanServerConnection mbsc,
			ObjectInstance oi) {
		
		strBufAllAttributes.delete(0, strBufAllAttributes.length());
		strBufAttribute.delete(0, strBufAttribute.length());
		
		try {
		
			ObjectName objectName = oi.getObjectName();
			
			MBeanInfo mbi = mbsc.getMBeanInfo(objectName);
			
			/*
			 * Use the JMX API method getAttributes(ObjectName, String[]) to return the list of attributes we want.
			 */
			MBeanAttributeInfo[] attrsInfo = mbi.getAttributes();
			String attrNames[] = new String[attrsInfo.length];
			for (int i = 0; i < attrsInfo.length; i++) {
			    attrNames[i] = attrsInfo[i].getName();
			}
			
			AttributeList attrs = mbsc.getAttributes(objectName, attrNames);
			
			strBufAllAttributes.append("\nAttributes: ");
			int iTotalAttributes = attrs.size();
		
			for (int i = 0; i < iTotalAttributes; i++) {
			    
				Attribute attr = (Attribute) attrs.get(i);
			    
			    String sName = attr.getName();
			    Object oValue = attr.getValue();
			    String sType = null;
			    
			    if(oValue != null) {
			    	sType = Diagnostics.canonicalise(oValue.getClass().getName());
			    }
			    strBufAttribute.append("\n\t");
			    strBufAttribute.append("Type = ");
			    strBufAttribute.append(sType);
			    strBufAttribute.append(", Name = ");
			    strBufAttribute.append(sName);
			    strBufAttribute.append(", Value = ");
			    strBufAttribute.append(oValue);
			    
			    strBufAllAttributes.append(strBufAttribute.toString());
			    
			    strBufAttribute.delete(0, strBufAttribute.length());
			    
			}

			strBufAllAttributes.append("\n");
			
			
		} catch (Exception e) {
			e.printStackTrace();
		}
			
		return strBufAllAttributes.toString();
		
	}
	
	
	public static JMXServiceURL getServiceURL(String jmxId, boolean debug)
	throws Exception {
		
		String javaHome = System.getProperty("java.home");
		if (debug) {
			System.out.println("java home: " + javaHome);
		}

		// A backslash separator is taken to mean Windows, which decides whether jps gets the
		// ".exe" suffix.
		boolean isWindows = File.separator.equals("\\");
    	String jps = getJpsCommand(javaHome, isWindows);
		
		if (debug) {
			System.out.println("jps command: " + jps);
		}
		
		// The pid stays a string because VirtualMachine.attach takes the id in text form.
		String pid = getJavaPid(jps, jmxId);
		if (debug) {
			System.out.println("java pid: " + pid);
		}
		
		String address = getLocalAddress(javaHome, pid);
		if (debug) {
			System.out.println("local address: " + address);
		}
		
		return new JMXServiceURL(address);
	}

	private static String getLocalAddress(String javaHome, String pid)
	throws Exception {

		VirtualMachine vm = null;
		try {
			// Both attach failures below are reported and rethrown, and the finally detaches only
			// when the attach succeeded.
			vm = VirtualMachine.attach(pid);
			String addressProperty = "com.sun.management.jmxremote.localConnectorAddress";
			
			Properties props = vm.getAgentProperties();

			String address = props.getProperty(addressProperty);
			// Already set when the target started its own local management agent; otherwise the
			// target starts it now and answers with its address.
			if (address != null) {
				return address;
			}
			return vm.startLocalManagementAgent();
		}
		catch (AttachNotSupportedException e) {
			System.out.println(
					"Could not attach to Java process " + pid +
					" using " + findAgent(javaHome));
			System.out.println(
			"Please check whether the application you wish to connect to is running");
			throw e;
		}
		catch (IOException e) {
			System.out.println(
					"Got IO exception for Java process " + pid +
					" using " + findAgent(javaHome));
			System.out.println(
			"Please check whether the application you wish to connect to is running");
			throw e;
		}
		finally {
			if (vm != null) {
				vm.detach();
			}
		}
	}

	/**
	 * Builds <java.home>/jre/lib/management-agent.jar, or <java.home>/lib/management-agent.jar when
	 * java.home is the jre folder itself; existence of the file is not checked here.
	 */
	private static String findAgent(String javaHome) {
		
		// On a slash separator, java.home "/opt/jdk/jre" gives
		// "/opt/jdk/jre/lib/management-agent.jar", and "/opt/jdk" gives the same path.
		StringBuffer sbBuffer = new StringBuffer();
	    sbBuffer.append(javaHome);
	    if (!javaHome.endsWith("jre")) {
	    	sbBuffer.append(File.separator);
	    	sbBuffer.append("jre");
	    }
	    sbBuffer.append(File.separator);
	    sbBuffer.append("lib");
	    sbBuffer.append(File.separator);
	    sbBuffer.append("management-agent.jar");
	    
	    return sbBuffer.toString();
		
	}

	
	private static String getJavaPid(String cmd, String jmxId)
	throws Exception {
		
		// Runs "jps -m" as an argument list, so a folder with spaces stays one argument. Its lines
		// look like "1234 Main -Dsomething MyUniqueID"; the first field is the pid.
		Process process = Runtime.getRuntime().exec(new String[] { cmd, "-m" });
	    BufferedReader br = new BufferedReader(new InputStreamReader(process.getInputStream()));
	    String line = null;
	    String pid = null;
	    String regex = "\\s";
		while ((line = br.readLine()) != null) {
			
	      	// Lines containing "Local" are skipped because this tool's own jps entry carries that
	      	// word and the id among its arguments; the first remaining line containing the id
	      	// anywhere wins.
	      	if (line.indexOf("Local") < 0 && line.indexOf(jmxId) >= 0) {
	        	
	      		// The split is on single whitespace characters, so field 0, the text before the
	      		// first space, is the pid.
	      		String[] options = line.split(regex);
	        	
	      		if(options.length > 0 && options != null) {
	        		pid = options[0];
	        		break;
	        	}
	      		
	      	} 
	      	
	    }

	    br.close();

	    if (pid == null) {
	    	// This unchecked exception travels up through getServiceURL to dumpInformation's
	    	// catch, which prints this message before exiting.
	    	throw new RuntimeException("No Java application with jmxid " + jmxId + " was found");
	    }
	    
	    return pid;
	}

	
	static String getJpsCommand(String home, boolean isWindows) throws Exception {
		  
		if (home != null) {
			// One trailing separator is dropped, then "jre" with the separator before it, so
			// "/opt/jdk/jre/" becomes "/opt/jdk" and the result is "/opt/jdk/bin/jps". A null home
			// is appended as the text "null", which then fails the existence check.
			if (home.endsWith("\\") || home.endsWith("/")) {
				home = home.substring(0, home.length()-1);  
			}
			if (home.endsWith("jre")) {
				home = home.substring(0, home.length()-4);
			}
		}
		StringBuffer sbBuffer = new StringBuffer();
		sbBuffer.append(home);
		sbBuffer.append(File.separator);
		sbBuffer.append("bin");
		sbBuffer.append(File.separator);
		sbBuffer.append("jps");
	   
		if (isWindows) {
			sbBuffer.append(".exe");
		}
		
		if (!fileExists(sbBuffer.toString())) {
			// A JRE alone has no jps, so this checked exception stops the dump with that message.
			throw new LocalDiagnosticsException("The jps command was not found! Please use JDK instead of JRE.");
	    }
		
	    
		return sbBuffer.toString();
		
	}
	
	private static boolean fileExists(String filename) {
		
		return new File(filename).exists();
		
	}
	
	/**
	 * These scratch buffers are shared by the two formatters and cleared at the start of each
	 * formatting call.
	 */
	private StringBuffer strBufObjectName = new StringBuffer();
	private StringBuffer strBufAllAttributes = new StringBuffer();
	private StringBuffer strBufAttribute = new StringBuffer();
}

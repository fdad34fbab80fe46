/*
 * Connects to a remote JMX agent described on the command line, queries the MBeans matching an
 * object-name pattern, and prints each bean's name and attribute values to standard out. process
 * checks the argument count, and dumpInformation parses the arguments, opens the connector and
 * walks the result set. For each bean, dumpInformation joins the output of getFormattedObjectName
 * and getFormattedAttributes. Both formatters reuse instance-level buffers that they clear on
 * entry, so one instance formats one bean at a time. Failures are printed as stack traces rather
 * than propagated.
 */
package com.belritia.jmx.diagnostics;

import com.belritia.jmx.commons.Constants;
import com.belritia.jmx.connection.secured.JMXConnectionFactory;
import com.belritia.utilities.EncryptUtil;

import java.util.Iterator;
import java.util.Set;

import javax.management.Attribute;
import javax.management.AttributeList;
import javax.management.MBeanAttributeInfo;
import javax.management.MBeanInfo;
import javax.management.MBeanServerConnection;
import javax.management.MalformedObjectNameException;
import javax.management.ObjectInstance;
import javax.management.ObjectName;
import javax.management.remote.JMXConnector;

public class GenericDiagnostics implements Constants {
	
	public static void main(String[] args) throws Exception {
		
		GenericDiagnostics diagnostics = new GenericDiagnostics();
		
		diagnostics.process(args);
			
		
	}

	/**
	 * Dumps bean information for 8 or 10 arguments (with or without credentials), otherwise prints usage.
	 */
	public void process(String[] args) {
		
		
		try {
			// Eight arguments mean no credentials, and ten add the username and password at
			// indexes 8 and 9. Any other count, nine included, prints usage.
			if (args.length == 8) {
				dumpInformation(args);	
			} else if (args.length == 10) {
				dumpInformation(args);
			} else {
				dumpInstructions();
			}
		
			
			
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	private void dumpInstructions() {

		System.out.println("normal access usage: java -jar geneos-plugins.jar jmx Generic <protocol> <host> <port> <timeout> <urlPath> <expression>");
		System.out.println("For example to see object names and attributes of all the mbeans known to the application: ");
		System.out.println("\tjava -jar geneos-plugins.jar jmx Generic rmi:///jndi/rmi localhost 25000 5000 jmxrmi *:*");
		System.out.println("normal access usage: java -jar geneos-plugins.jar jmx Generic <protocol> <host> <port> <timeout> <urlPath> <expression> <username> <password> ");
		System.out.println("For example to see object names and attributes of all the mbeans known to the application: ");
		System.out.println("\tjava -jar geneos-plugins.jar jmx Generic rmi:///jndi/rmi localhost 25000 5000 jmxrmi *:* admin secret");
		
	}
	
	private void dumpInformation(String[] args) {
		
		
		try {
			
			
			String sProtocol = args[2];
			String sHost = args[3];
			// Indexes 2 to 7 hold protocol, host, port, timeout, URL path and object-name pattern;
			// a non-numeric port or timeout throws NumberFormatException, which the outer catch
			// prints.
			int iPort = Integer.parseInt(args[4]);
			// The timeout is parsed as an int before widening, so it must fit the int range even
			// though a long is passed on.
			long lTimeout = Integer.parseInt(args[5]);
			String sUrlPath = args[6];
			// The path must start with a slash, so "jmxrmi" becomes "/jmxrmi" before it reaches
			// the connection factory.
			if(!sUrlPath.startsWith("/"))sUrlPath="/"+sUrlPath;
			String sObjectNames = args[7];
			// Without credentials both are empty strings, and the empty password still goes
			// through EncryptUtil.decode.
			String sUserName = (args.length > 8) ? args[8] : "";
			String sPassword = (args.length > 9) ? args[9] : "";
			sPassword = EncryptUtil.decode(sPassword);
			
			ObjectName objectName = null;
			
			try {
				objectName = new ObjectName(sObjectNames);
			} catch (MalformedObjectNameException e) {
				System.out.println("Malformed objectname: '" + sObjectNames + "'. Please provide a valid objectname.");
				System.exit(1);			
			} catch (NullPointerException e) {
				System.out.println("Null objectname: '" + sObjectNames + "'. Please provide a valid objectname.");
				System.exit(1);
			}
			
			JMXConnector jmxc = JMXConnectionFactory.getJMXConnection(lTimeout,
					sProtocol,
					sHost,
					iPort,
					sUrlPath,
					sUserName,
					sPassword);
			
			if(jmxc == null) {
				System.out.println("connector was null. Please ensure the host, port and urlpath are correctly specified and the the application you want to connect to is running.");
				System.exit(1);	
			}
				
			MBeanServerConnection mbsc = jmxc.getMBeanServerConnection();
		
			if(mbsc == null) {
				System.out.println("connection acquired was null. See if setting a larger timeout period makes a difference.");
				System.exit(1);	
			}
			
			// A null query adds no filter beyond the name pattern, so "*:*" returns every
			// registered bean.
			Set s = mbsc.queryMBeans(objectName, null);
			
			System.out.println("Found " + s.size() + " managed beans");
			System.out.println("Dumping managed bean information to standard out.....Please wait");
			
			Iterator i = s.iterator();
			ObjectInstance oi = null;
			int iBeanCounter = 1;
			StringBuffer sbBuffer = new StringBuffer();
			
			while (i.hasNext()) {
				// Each bean has its own try, so a bean that fails to format is reported and the
				// loop moves on.
				try {
					
					oi = (ObjectInstance) i.next();
					
					sbBuffer.append("Bean#");
					sbBuffer.append(iBeanCounter++);
					sbBuffer.append("\n");
					sbBuffer.append(getFormattedObjectName(oi));
					sbBuffer.append(getFormattedAttributes(mbsc, oi));
					
					System.out.println(sbBuffer.toString());
					
					// The buffer is emptied after each print so the next bean starts clean, while
					// the counter keeps numbering from 1 across the whole set.
					sbBuffer.delete(0, sbBuffer.length());
							
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
	
			jmxc.close();	
			
			
		} catch (Exception e) {
			
			e.printStackTrace();
			
		}
		
		// This exit is reached both after a finished dump and after a caught exception, so this
		// path never returns to process.
		System.exit(1);
	}

	private String getFormattedObjectName(ObjectInstance oi) {
		
		// The shared buffer is cleared first, so the result holds only this bean's line, e.g.
		// "ObjectName = java.lang:type=Memory".
		strBufObjectName.delete(0, strBufObjectName.length());
		strBufObjectName.append("ObjectName = ");
		strBufObjectName.append(oi.getObjectName().toString());
		
		return strBufObjectName.toString();
	}

	private String getFormattedAttributes(MBeanServerConnection mbsc,
															ObjectInstance oi) {
	    
		// Both shared buffers are emptied because they keep content between calls; a failure
		// partway still returns whatever was appended before it.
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
			
			// This is one bulk request for every declared attribute. Under JMX, attributes that
			// cannot be read are left out of the returned list rather than failing the call, so
			// fewer lines than declared attributes may print.
			AttributeList attrs = mbsc.getAttributes(objectName, attrNames);
			
			strBufAllAttributes.append("\nAttributes: ");
			int iTotalAttributes = attrs.size();
		
			for (int i = 0; i < iTotalAttributes; i++) {
			    
				Attribute attr = (Attribute) attrs.get(i);
			    
			    String sName = attr.getName();
			    Object oValue = attr.getValue();
			    String sType = null;
			    
			    // The type comes from the runtime class of the value, so a null value prints "Type
			    // = null".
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
	
	
	/**
	 * These scratch buffers are shared by the two formatters, and their content is only valid
	 * until the next formatting call.
	 */
	private StringBuffer strBufObjectName = new StringBuffer();
	private StringBuffer strBufAllAttributes = new StringBuffer();
	private StringBuffer strBufAttribute = new StringBuffer();

}

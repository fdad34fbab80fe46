/*
 * Connects to a WebLogic server from a t3 or t3s URL and credentials, and prints every MBean's
 * name with each attribute's name, value and declared type. dumpInformation parses the URL and
 * builds a WeblogicConnectionInfo, optionally adding SSL client certificates. The
 * MBeanServerConnection then comes either from ServiceLocator or from the WebLogic home lookup,
 * depending on the dispatcher's flag. getFormattedAttributes reads attributes one at a time so a
 * failing read does not drop the rest. Errors in the main flow are printed as stack traces and the
 * method returns normally.
 */
package com.belritia.jmx.diagnostics;

import com.belritia.jmx.connection.ServiceLocator;
import com.belritia.jmx.connection.WeblogicConnectionInfo;
import com.belritia.utilities.EncryptUtil;

import java.util.StringTokenizer;

import javax.management.MBeanAttributeInfo;
import javax.management.MBeanServerConnection;
import javax.management.ObjectInstance;
import javax.management.ObjectName;
import javax.naming.Context;

import weblogic.jndi.Environment;
import weblogic.management.MBeanHome;

/**
 * This class relies on specific third party classes to discover and dump information about Weblogic MBeans.
 */
public class WebLogicDiagnostics {
		
	public static void main(String[] args) {
		
		new WebLogicDiagnostics().process(args, false);
		
	}
	
	public void process(String[] args, boolean bUseJMXAPI) {
		
		// Five arguments cover URL, user and password at indexes 2 to 4. Seven add the key and
		// certificate files, and eight add the key password.
		if ((args.length != 5) && (args.length != 7) && (args.length != 8)) {
			
			dumpInstructions();
			
		} else {
			
			dumpInformation(args, bUseJMXAPI);
			
		}
		
	}
	

	private void dumpInstructions() {

		System.out.println("usage: java -jar geneos-plugins.jar jmx <WebLogic|WebLogicJmxApi> t3://<host:port> <username> <password> [clientkeyfile clientcertfile [clientkeypassword]]");
		System.out.println("\t\tThe last three parameters are optional and to be provided only for WebLogic SSL connection");
		System.out.println("For example to see object names and attributes of all the mbeans known to the server over t3 protocol: ");
		System.out.println("\t\tjava -jar geneos-plugins.jar jmx WebLogic t3://192.168.10.200:7011 weblogic weblogic");
		System.out.println("For example to see object names and attributes of all the mbeans known to the server over t3s protocol: ");
		System.out.println("\t\tjava -jar geneos-plugins.jar jmx WebLogic t3s://192.168.10.200:7002 weblogic weblogic ClientKey.pem ClientCert.pem keypass");
		
	}

	private void dumpInformation(String[] args, boolean bUseJMXAPI) {
		
		String url				= null;
		String userName			= null;
		String protocol			= null;
		String password			= null;
		
		// Below info is needed only for WebLogic SSL connection: the client key and certificate
		// used to authenticate this client to the server.
		String clientKeyFileName			= null;
		String clientCertificateFileName	= null;
		String clientKeyPassword			= null;
		
		try {
			
			url						= args[2];
			userName				= args[3];		
			password				= args[4];						
			password				= EncryptUtil.decode(password);

			
			StringTokenizer tokenizer		= new StringTokenizer(url,":");
			
			protocol		=  tokenizer.nextToken();

			String serverName	= tokenizer.nextToken();
			
			String hostName =  serverName.replaceAll("//","");

			int port		= Integer.parseInt(tokenizer.nextToken());
			
			// The connection timeout is fixed at 100000 rather than taken from the arguments.
			WeblogicConnectionInfo wli = new WeblogicConnectionInfo(protocol,hostName,port,userName,password,100000L);
			
			// If protocol is set to t3s above we expect client key/certificate file names/password to be provided. These will be set accordingly.
			if(url.startsWith("t3s:") && args.length >= 7){
				// Client private key password is optional.
				if(args.length == 8) {
					clientKeyPassword = EncryptUtil.decode(args[7]);
				}
				// Certificates are used only for a "t3s:" URL: with plain t3 the extra arguments
				// are ignored, and with seven arguments the key password stays null.
				clientKeyFileName = args[5];
				clientCertificateFileName = args[6];
				wli.setSSLClientCertificates(clientKeyFileName, clientCertificateFileName, clientKeyPassword);
			}

			System.out.println("Connecting to... " + url);
			
			MBeanServerConnection mbsc = null;
			
			if(bUseJMXAPI) {
				System.out.println("Using the JMX API implementation...");
				// Connect synchronously so the connection is usable straight away.
				ServiceLocator.getInstance().disableAsynchronousServerConnection();
				mbsc = ServiceLocator.getInstance().getMBeanServerConnection(wli);
			} else {
				System.out.println("Using the deprecated WebLogic JMX implementation...");
				// Following code (weblogic home implementation) talks to proprietary weblogic interface and requires weblogic classes.
				Environment env = new Environment(wli.getEnvironment());
		
				// The initial context is needed only for the lookup and is closed once the MBean
				// server has been obtained from MBeanHome.
				Context ctx = env.getInitialContext();
				
				mbsc = ((MBeanHome)ctx.lookup("weblogic.management.home.localhome")).getMBeanServer();
				
				ctx.close();
			}
			
			System.out.println("Dumping object names and attributes of managed beans to standard out");
			System.out.println("Found " + mbsc.getMBeanCount() + " managed beans\n");
			
			StringBuffer buffer = new StringBuffer();
			int iBeanCounter = 1;

			// A null name and a null query select every registered MBean.
			for (ObjectInstance oi : mbsc.queryMBeans(null,null)) {
			
				ObjectName objectName = oi.getObjectName();
				
				buffer.append("Bean#").append(iBeanCounter++).append(": ");
				buffer.append(objectName.toString());	
				buffer.append("\n\tAttributes:");
				
				buffer.append(getFormattedAttributes(objectName, mbsc));
				System.out.println(buffer.toString());
				
				buffer.delete(0, buffer.length());
				
			}
			
		} catch (Exception e) {
			e.printStackTrace();
		}

	}		

	private Object getFormattedAttributes(ObjectName objectName, MBeanServerConnection mbsc) {

	    StringBuffer 	sbBuffer 		= new StringBuffer();
	    StringBuffer	sbLineBuffer	= new StringBuffer();
	    
	    try {

		    // Types come from the declared MBeanAttributeInfo rather than the value, so an
		    // attribute whose read failed still shows its type.
		    MBeanAttributeInfo[] mbai = mbsc.getMBeanInfo(objectName).getAttributes();
		    
		    for(int i=0; i < mbai.length; i++) {
		    	
		    	MBeanAttributeInfo attr = mbai[i];
		    	String sType			= attr.getType();
		    	String sName			= attr.getName();
		    	Object oValue			= null;
		    	
		    	try{
		    		// We are wrapping in try catch block in case only some of the attribute requests fail.
		    		oValue = mbsc.getAttribute(objectName,sName);
		    	} catch (Exception e){
		    		// The placeholder becomes the printed value, so an unreadable attribute still
		    		// appears in the list instead of aborting the bean.
		    		oValue = "ERROR: Could not retrieve value";
		    	}
		    	
		    	sbLineBuffer.append("\n\t");
		    	sbLineBuffer.append("Name = ").append(sName);
		    	sbLineBuffer.append(", Value = ").append(oValue);
		    	sbLineBuffer.append(", Type = ").append(Diagnostics.canonicalise(sType));
		    	
		    	sbBuffer.append(sbLineBuffer.toString());
		    	
		    	sbLineBuffer.delete(0, sbLineBuffer.length());
		    	
		    }
		    
		    sbBuffer.append("\n");
	    
	    } catch(Exception e) {
	    	e.printStackTrace();
	    }
	    
	    String sBuffer = sbBuffer.toString();
	    
	    sbBuffer.delete(0, sbBuffer.length());
	    
	    return sBuffer;
	    
	}
	
}

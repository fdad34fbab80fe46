/*
 * Connects to a WebSphere server from command-line arguments and prints each managed bean's object
 * name, followed by every attribute's type, name and value, to standard out. main hands the
 * arguments to process, which accepts only 7 (plain) or 11 (SSL) arguments and otherwise prints
 * usage. dumpInformation builds the connection details, obtains an AdminClient through
 * ServiceLocator, queries all bean names and formats each bean with the two helper methods. Once
 * dumpInformation starts, it ends the JVM itself, with status 0 only after a full dump.
 */
package com.belritia.jmx.diagnostics;

import com.ibm.websphere.management.AdminClient;
import com.belritia.jmx.connection.ServiceLocator;
import com.belritia.jmx.connection.WebSphereConnectionInfo;

import java.util.Iterator;
import java.util.Set;

import javax.management.MBeanAttributeInfo;
import javax.management.MBeanInfo;
import javax.management.ObjectName;
import javax.management.QueryExp;

/**
 * Dumps the object names and attributes of all managed beans known to a WebSphere server.
 * Expects 7 arguments (non-SSL) or 11 arguments (SSL); see the usage text printed by {@link #process(String[])}.
 */
public class WebSphereDiagnostics
{
    public static void main(String[] args)
    {
        WebSphereDiagnostics wsDiag = new WebSphereDiagnostics();
        wsDiag.process(args);
    }

    public void process(String[] args) {
        // Any other count only prints usage and returns normally, without calling System.exit.
        if (args.length != 7 && args.length != 11) {
            System.out.println("\nUSAGE:");
            System.out.println(" (non-SSL): java -jar geneos-plugins.jar jmx WebSphere <host> <port> <username> <password> <SOAP|RMI>");
            System.out.println(" (SSL)    : java -jar geneos-plugins.jar jmx WebSphere <host> <port> <username> <password> <SOAP|RMI> <truststoreFile> <truststore password> <keystoreFile> <keystore password>\n");
            System.out.println("NOTE: Keystore can be in JKS or PKCS12 format. It should also use the correct file extension (p12 or jks).");
            System.out.println("For example to see object names and attributes of all the mbeans known to the server: ");
            System.out.println(" (non-SSL): java -jar geneos-plugins.jar jmx WebSphere 192.168.10.200 9080 websphere websphere SOAP");
            System.out.println(" (SSL)    : java -jar geneos-plugins.jar jmx WebSphere 192.168.10.200 9080 websphere websphere SOAP truststore.jks trustpass keystore.jks keypass\n");
        } else {
            dumpInformation(args);
        }
    }

    private void dumpInformation(String[] args) {

        AdminClient adminClient = null;
        Set<ObjectName> names = null;
        int status = 1;
        try {

            // Matching the usage text, arguments 2 to 6 are host, port, username, password and
            // SOAP or RMI; arguments 0 and 1 are not read here.
            WebSphereConnectionInfo connectionInfo = new WebSphereConnectionInfo(args[2], args[3], args[4], args[5], args[6]);

            if (args.length == 11) {
                System.out.println("Connecting to WebSphere server using SSL...");
                // Arguments 7 to 10 are the truststore file, the truststore password, the keystore
                // file and the keystore password, in that order.
                connectionInfo.setSSLInfo(args[7], args[8], args[9], args[10]);
            }
            else {
                System.out.println("Connecting to WebSphere server...");
            }

            // Check whether any of the SSL validation fails
            String errorMessage = connectionInfo.getErrorMessage();
            // A non-null message means the connection details failed validation, so the program
            // exits with status 1 before any connection is attempted.
            if (errorMessage != null) {
                System.err.println(errorMessage);
                System.err.println("IBMJSSE2 is configured by default in an IBM SDK or WebSphere bundled Java.");
                System.exit(1);
            }

            ServiceLocator serviceLocator = ServiceLocator.getInstance();
            adminClient = serviceLocator.getWebSphereMBeanServerConnection(connectionInfo);

            ObjectName pattern = null;  // not restricting in any way
            QueryExp query = null;
            // A null pattern with a null query matches every bean registered with the server.
            names = adminClient.queryNames(pattern, query);
            Iterator<ObjectName> i = names.iterator();

            System.out.println("Dumping object names and attributes of managed beans to standard out");
            System.out.println("Found "  + names.size() + " managed beans\n");
            // One buffer is reused for all beans; it is printed and emptied once per bean.
            StringBuffer dump = new StringBuffer();
            int count = 1;
            while (i.hasNext()) {
                ObjectName on = i.next();

                // Numbering starts at 1, so the first bean prints as "Bean#1: ObjectName = ..."
                // followed by a tab-indented "Attributes:" line.
                dump.append("Bean#").append(count++).append(": ");
                dump.append(getFormattedObjectName(on));
                dump.append("\n\tAttributes:");
                dump.append(getFormattedAttributes(adminClient, on));
                System.out.println(dump);
                // Without this, each println would repeat the text of every earlier bean.
                dump.delete(0, dump.length());

            }
            System.out.println("\n");
            status = 0;
        } catch (Throwable t) {
            // Any failure, including a failed connection or query, is printed here and leaves
            // status at 1.
            t.printStackTrace();
        } finally {
            // Both the normal path and the caught-Throwable path end here; only a complete dump
            // exits with status 0.
            System.exit(status);
        }
    }

    private String getFormattedObjectName(ObjectName on) {
        StringBuffer retValue = new StringBuffer();
        retValue.append("ObjectName = ");
        retValue.append(on.toString());
        return retValue.toString();
    }

    /**
     * Errors are contained at three levels. A value that cannot be read is replaced by an error
     * text. An attribute that fails while being formatted is skipped. If the bean's MBeanInfo
     * cannot be read, an empty string is returned with no trailing newline.
     */
    private String getFormattedAttributes(AdminClient adminClient, ObjectName on)
    {
        StringBuffer retValue = new StringBuffer();
        StringBuffer attributeDetail = new StringBuffer();
        try {
            // attributes
            MBeanInfo mbi = adminClient.getMBeanInfo(on);
            MBeanAttributeInfo[] mbai = mbi.getAttributes();


            for (int c = 0; c < mbai.length; c++) {
                try {
                    MBeanAttributeInfo mbe = mbai[c];
                    String type = mbe.getType();
                    String name = mbe.getName();
                    Object value = null;

                    try {
                        value = adminClient.getAttribute(on, name);
                    } catch (Exception e) {
                        // The error text stands in for the value, so the attribute's type and name
                        // are still listed.
                        value = "ERROR: Could not retrieve value";
                    }

                    attributeDetail.append("\n\t");
                    attributeDetail.append("Type = ").append(Diagnostics.canonicalise(type));
                    attributeDetail.append(", Name = ").append(name);
                    attributeDetail.append(", Value = ").append(value);
                    String attribute = attributeDetail.toString();
                    attributeDetail.delete(0, attributeDetail.length()); // clear it for next entry

                    retValue.append(attribute);

                } catch (Exception exc) {
                    exc.printStackTrace();
                }
            }
            // Together with the newline from println in dumpInformation, this leaves a blank line
            // between beans.
            retValue.append("\n");
        } catch (Exception e) {
            e.printStackTrace();
        }
        String retStr = retValue.toString();
        // The String returned has already been built by toString, so emptying the buffer does not
        // change it.
        retValue.delete(0, retValue.length());
        return retStr;
    }
}

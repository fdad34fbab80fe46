/*
 * Builds ConnectionInfo objects from a server type and a list of key/value pairs:
 * makeConnectionString picks the identifier fields for that server type through find, and get
 * wraps the result together with the same list.
 */
package com.belritia.jmx.connection;

import com.belritia.jmx.commons.Constants;
import com.belritia.utilities.Pair;

import java.util.List;

/**
 * Creates the connection info objects for whoever needs them.
 */
public class ConnectionInfoManager implements Constants {

    private ConnectionInfoManager() {}

    /**
     * Keys keep their case only for "WebSphere"; every other server type gets upper-cased keys.
     */
    public static synchronized ConnectionInfo get(String serverType, List l) {
        String strConnection = makeConnectionString(serverType, l);
        return new ConnectionInfo(strConnection, l, !serverType.equals("WebSphere"));
    }

    private static String makeConnectionString(String serverType, List l) {
        if (serverType.equals("WebSphere")) {
            StringBuffer jmxId = new StringBuffer();
            jmxId.append(find("HOST", l));
            jmxId.append(":");
            jmxId.append(find("PORT", l));
            return jmxId.toString();
        } else if (serverType.equals("WebLogic") || serverType.equals("WebLogicJmxApi")) {
            return find("java.naming.provider.url", l);
        } else if (serverType.equals("Generic")) {
            String jmxId = find("JMXID", l);
            String host = find("HOST", l);
            String port = find("PORT", l);
            String serviceURL = find("SERVICEURL", l);
            String rtn = "";
            // SERVICEURL wins over JMXID, which wins over HOST and PORT; with only HOST=h and
            // PORT=1099 the result is "h:1099", and with none of them an exception is thrown.
            if (serviceURL != null)
                rtn += serviceURL;
            else if (jmxId != null)
                rtn += jmxId;
            else if (host != null && port != null)
                rtn += host + ":" + port;
            else
                throw new RuntimeException("Error key could not be resolved...");
            return rtn;
        } else
            throw new RuntimeException("Unrecognized server type: " + serverType);
    }

    /**
     * Matches keys ignoring case and returns the first match, or null when no pair has the key.
     */
    private static String find(String key, List list) {
        for (int i = 0; i < list.size(); i++) {
            Pair p = (Pair) list.get(i);
            if (p.firstAsString().equalsIgnoreCase(key))
                return p.secondAsString();
        }
        return null;
    }

}

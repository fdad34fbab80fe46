package com.belritia.jmx.connection.secured;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

import javax.management.remote.JMXConnector;
import javax.management.remote.JMXConnectorFactory;
import javax.management.remote.JMXServiceURL;

/**
 * Opens JMX connectors on a separate thread, so that a server that does not answer costs no more
 * than the timeout.
 */
public class JMXConnnectionFactory {

    private JMXConnnectionFactory() {
    }

    /**
     * Builds "service:jmx:<protocol>://<host>:<port><urlPath>"; jmxmp logs in through SASL with the
     * hashed password, the other protocols pass the credentials as they are. Returns null when the
     * connect does not finish within the timeout.
     */
    public static JMXConnector getJMXConnection(long timeout, String protocol, String host, int port, String urlPath,
            String user, String password) throws Exception {
        JMXServiceURL url = new JMXServiceURL("service:jmx:" + protocol + "://" + host + ":" + port + urlPath);
        Map env = new HashMap();
        if (user != null && user.length() > 0) {
            if (protocol.startsWith("jmxmp")) {
                env.put("jmx.remote.profiles", "SASL/PLAIN");
                env.put("jmx.remote.sasl.callback.handler", new UsernameHashedPasswordCallbackHandler(user, password));
            } else {
                env.put(JMXConnector.CREDENTIALS, new String[] { user, password });
            }
        }
        return createJMXconnector(url, timeout, env);
    }

    public static JMXConnector getLocalJMXConnection(JMXServiceURL url, Map env, long timeout) throws IOException {
        return createJMXconnector(url, timeout, env);
    }

    /**
     * Returns null when the connect does not finish within the timeout; a failed connect throws its
     * own exception.
     */
    public static JMXConnector createJMXconnector(final JMXServiceURL url, long timeout, final Map env)
            throws IOException {
        FutureTask<JMXConnector> connect = new FutureTask<>(() -> JMXConnectorFactory.connect(url, env));
        Thread connectThread = new Thread(connect, "JMX connect " + url);
        connectThread.setDaemon(true);
        connectThread.start();
        try {
            return connect.get(timeout, TimeUnit.MILLISECONDS);
        } catch (TimeoutException | InterruptedException e) {
            return null;
        } catch (ExecutionException e) {
            if (e.getCause() instanceof IOException) {
                throw (IOException) e.getCause();
            }
            if (e.getCause() instanceof RuntimeException) {
                throw (RuntimeException) e.getCause();
            }
            throw new IOException(e.getCause());
        }
    }
}

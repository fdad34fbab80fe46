package com.belritia.jmx.connection.secured;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

import javax.management.remote.JMXConnector;
import javax.management.remote.JMXConnectorFactory;
import javax.management.remote.JMXServiceURL;

/**
 * Opens JMX connectors on a separate thread, so that a server that does not answer costs no more
 * than the timeout.
 */
public class JMXConnectionFactory {

    // Daemon threads, so that a connect that never returns does not keep the JVM running.
    private static final ExecutorService service = Executors.newCachedThreadPool(new ThreadFactory() {
        // A cached pool makes a new thread when none is idle, so a hung connect never blocks the
        // next one.
        public Thread newThread(Runnable connect) {
            Thread thread = new Thread(connect, "JMX connect");
            thread.setDaemon(true);
            return thread;
        }
    });

    private JMXConnectionFactory() {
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
        // A null or empty user means no credentials are sent, even if a password is given.
        if (user != null && user.length() > 0) {
            // Any protocol that starts with jmxmp takes the SASL route.
            if (protocol.startsWith("jmxmp")) {
                env.put("jmx.remote.profiles", "SASL/PLAIN");
                env.put("jmx.remote.sasl.callback.handler", new UsernameHashedPasswordCallbackHandler(user, password));
            } else {
                env.put(JMXConnector.CREDENTIALS, new String[] { user, password });
            }
        }
        return createJMXconnector(url, timeout, env);
    }

    /**
     * env goes to the connector as given. timeout is in milliseconds, as in createJMXconnector.
     */
    public static JMXConnector getLocalJMXConnection(JMXServiceURL url, Map env, long timeout) throws IOException {
        return createJMXconnector(url, timeout, env);
    }

    /**
     * Returns null when the connect does not finish within the timeout; a failed connect throws its
     * own exception.
     */
    public static JMXConnector createJMXconnector(final JMXServiceURL url, long timeout, final Map env)
            throws IOException {
        Future<JMXConnector> future = null;
        try {
            // we run this in a separate thread and wait for a specific period of time
            // for the connection to complete. If it doesn't, the attempt is cancelled.
            future = service.submit(new Callable<JMXConnector>() {
                public JMXConnector call() throws Exception {
                    return JMXConnectorFactory.connect(url, env);
                }
            });
            // The caller waits at most timeout milliseconds. A slow connect carries on in its own
            // thread until it is cancelled.
            return future.get(timeout, TimeUnit.MILLISECONDS);
        } catch (TimeoutException e) {
            return null;
        } catch (InterruptedException e) {
            return null;
        } catch (ExecutionException e) {
            // A connect's IOException or RuntimeException reaches the caller unwrapped. Any other
            // cause is wrapped in an IOException.
            if (e.getCause() instanceof IOException) {
                throw (IOException) e.getCause();
            }
            if (e.getCause() instanceof RuntimeException) {
                throw (RuntimeException) e.getCause();
            }
            throw new IOException(e.getCause());
        } finally {
            // Cancelling an already finished future has no effect.
            if (future != null) {
                // After a timeout or interrupt, cancel(true) interrupts a connect that is still
                // running.
                future.cancel(true);
            }
        }
    }
}

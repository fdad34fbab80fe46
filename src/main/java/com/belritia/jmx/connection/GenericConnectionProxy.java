/*
 * Runs MBean queries, attribute reads, operation listing and operation invocation against one
 * MBeanServerConnection, and bounds each remote call by a millisecond timeout. Each public method
 * wraps its request in a Runnable worker class. The worker calls the matching synchronous method
 * and stores either the result or the exception. The caller either runs the worker on its own
 * thread or submits it to a single-thread executor and waits up to lTimeout. It then checks
 * wasOkay and either rethrows the stored exception in its declared types or returns the stored
 * result; cleanUp stops the executor and closes the connector, leaving the proxy without a
 * connection.
 */
package com.belritia.jmx.connection;

import com.belritia.utilities.DebugSettings;

import java.io.IOException;
import java.rmi.ConnectException;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

import javax.management.AttributeList;
import javax.management.AttributeNotFoundException;
import javax.management.InstanceNotFoundException;
import javax.management.MBeanException;
import javax.management.MBeanOperationInfo;
import javax.management.MBeanServerConnection;
import javax.management.ObjectName;
import javax.management.QueryExp;
import javax.management.ReflectionException;
import javax.management.RuntimeMBeanException;
import javax.management.RuntimeOperationsException;
import javax.management.remote.JMXConnector;

public class GenericConnectionProxy extends ConnectionProxy {

    /**
     * Obtained once from the connector in the constructor and shared by every worker; cleanUp sets
     * it to null.
     */
    private MBeanServerConnection connection;
    private JMXConnector connector;

    /**
     * Wait limit in milliseconds for each submitted worker; it is not applied when the work runs
     * inline.
     */
    final long lTimeout;

    /**
     * A single worker thread, so submitted calls run one at a time in submission order, and a
     * worker still blocked keeps later submissions queued behind it.
     */
    private ExecutorService service;
    private DebugSettings debugSettings;

    public GenericConnectionProxy(JMXConnector connectorIn, long timeout,
            DebugSettings _debugSettings) throws IOException {
        this.connector = connectorIn;
        this.lTimeout = timeout;
        this.service = Executors.newSingleThreadExecutor();
        this.debugSettings = _debugSettings;
        // Fetched eagerly, so a failure to obtain the connection surfaces here as IOException
        // rather than on the first query.
        this.connection = connector.getMBeanServerConnection();
    }

    @Override
    public void cleanUp() {
        // The executor is shut down first, which attempts to interrupt a running worker, and only
        // then is the connector closed; a close failure is only printed, and both connection
        // fields are nulled either way.
        if (this.service != null) {
            this.service.shutdownNow();
            this.service = null;
        }

        if (this.connector != null) {
            try {
                this.connector.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
            this.connection = null;
            this.connector = null;
        }
    }

    /**
     * True when the os.name property contains "indows" (for example "Windows 10"); callers then
     * run the worker on the calling thread, so no executor is used and no timeout applies.
     */
    boolean shouldBeRunSynchronously() {
        String osname = System.getProperty("os.name");
        return (osname.indexOf("indows") >= 0);
    }

    /**
     * Every failure reaches the caller as ConnectException: a timeout gets a message naming
     * lTimeout, the worker's own ConnectException passes through unchanged, and anything else,
     * such as an interrupted wait, gets a generic message.
     */
    @Override
    public Set queryNames(ObjectName objectName, QueryExp query) throws ConnectException {
        Future future = null;
        try {
            QueryNames work = new QueryNames(objectName, query);

            if (this.shouldBeRunSynchronously()) {
                work.run();
            } else {
                future = this.service.submit(work);
                // The returned value is ignored; get only waits and raises TimeoutException, and
                // once it returns, the fields the worker wrote are visible to this thread.
                future.get(lTimeout, TimeUnit.MILLISECONDS);
            }

            if (!work.wasOkay()) {
                throw work.getException();
            }

            return work.getNames();
        } catch (TimeoutException e) {
            throw new ConnectException("Timed out after waiting for " + lTimeout + " milliseconds");
        } catch (ConnectException e) {
            throw e;
        } catch (Exception e) {
            throw new ConnectException("Got an unknown exception");
        } finally {
            // Cancelling with interruption after a timeout asks the single worker thread to
            // abandon the stuck call so later requests do not queue behind it; after normal
            // completion the cancel has no effect.
            if (future != null) {
                future.cancel(true);
            }
        }
    }

    /**
     * Failures keep their type when they are AttributeNotFoundException or
     * InstanceNotFoundException. A ConnectException thrown from the inner block falls into the
     * generic clause below and is rewrapped with its own message, as is any other stored or
     * waiting exception.
     */
    @Override
    public AttributeList getAttributes(ObjectName objectName, String[] asAttributes)
            throws AttributeNotFoundException, InstanceNotFoundException, ConnectException {

        Future future = null;
        try {
            GetAttributes work = new GetAttributes(objectName, asAttributes);
            if (this.shouldBeRunSynchronously()) {
                work.run();
            } else {
                future = this.service.submit(work);
                future.get(lTimeout, TimeUnit.MILLISECONDS);
            }

            if (!work.wasOkay()) {
                Exception exception = work.getException();
                if (exception instanceof AttributeNotFoundException) {
                    throw (AttributeNotFoundException) exception;
                } else if (exception instanceof InstanceNotFoundException) {
                    throw (InstanceNotFoundException) exception;
                } else if (exception instanceof ConnectException) {
                    throw (ConnectException) exception;
                } else {
                    throw new ConnectException(exception.getMessage());
                }
            }

            return work.getAttributes();
        } catch (TimeoutException e) {
            throw new ConnectException("Timed out after waiting for " + lTimeout + " milliseconds");
        } catch (AttributeNotFoundException e) {
            throw e;
        } catch (InstanceNotFoundException e) {
            throw e;
        } catch (Exception e) {
            throw new ConnectException(e.getMessage());
        } finally {
            if (future != null) {
                future.cancel(true);
            }
        }
    }

    /**
     * Unlike getAttributes, only timeout, execution and interrupt exceptions are caught here, so
     * the exceptions thrown from the worker's stored failure pass straight to the caller
     * unchanged.
     */
    @Override
    public Object getAttribute(ObjectName objectName, String attribute)
            throws AttributeNotFoundException, InstanceNotFoundException, ConnectException {

        Future future = null;
        try {
            GetAttribute work = new GetAttribute(objectName, attribute);

            if (this.shouldBeRunSynchronously()) {
                work.run();
            } else {
                future = this.service.submit(work);
                future.get(lTimeout, TimeUnit.MILLISECONDS);
            }

            if (!work.wasOkay()) {
                Exception exception = work.getException();
                if (exception instanceof AttributeNotFoundException) {
                    throw (AttributeNotFoundException) exception;
                } else if (exception instanceof InstanceNotFoundException) {
                    throw (InstanceNotFoundException) exception;
                } else if (exception instanceof ConnectException) {
                    throw (ConnectException) exception;
                } else {
                    throw new ConnectException(exception.getMessage());
                }
            }

            // May be null when the MBean's getter threw a RuntimeMBeanException, because
            // synchronousGetAttribute turns that case into a null result.
            return work.getAttribute();
        } catch (TimeoutException e) {
            throw new ConnectException("Timed out after waiting for " + lTimeout + " milliseconds");
        } catch (ExecutionException e) {
            throw new ConnectException(e.getMessage());
        } catch (InterruptedException e) {
            throw new ConnectException(e.getMessage());
        } finally {
            if (future != null) {
                future.cancel(true);
            }
        }
    }

    /**
     * Only a timeout is translated; the worker's stored exception and any other wait failure
     * propagate as they are, which is why the method declares Exception.
     */
    @Override
    public List getOperations(String strObjectName) throws Exception {

        Future future = null;
        try {
            GetOperations work = new GetOperations(strObjectName);
            if (this.shouldBeRunSynchronously()) {
                work.run();
            } else {
                future = this.service.submit(work);
                future.get(lTimeout, TimeUnit.MILLISECONDS);
            }

            if (!work.wasOkay()) {
                throw work.getException();
            }

            return work.getOperations();
        } catch (TimeoutException e) {
            throw new ConnectException("Timed out after waiting for " + lTimeout + " milliseconds");
        } catch (Exception e) {
            throw e;
        } finally {
            if (future != null) {
                future.cancel(true);
            }
        }
    }

    /**
     * Follows the same pattern as getOperations; arrData is handed unchanged to
     * synchronousInvokeOperation, which fixes its layout.
     */
    @Override
    public Object invokeOperation(String[] arrData) throws Exception {

        Future future = null;
        try {
            InvokeOperation work = new InvokeOperation(arrData);

            if (this.shouldBeRunSynchronously()) {
                work.run();
            } else {
                future = this.service.submit(work);
                future.get(lTimeout, TimeUnit.MILLISECONDS);
            }

            if (!work.wasOkay()) {
                throw work.getException();
            }

            return work.invokeOperation();
        } catch (TimeoutException e) {
            throw new ConnectException("Timed out after waiting for " + lTimeout + " milliseconds");
        } catch (Exception e) {
            throw e;
        } finally {
            if (future != null) {
                future.cancel(true);
            }
        }
    }

    /*
     * #######################################################################
     * ## Synchronous Internal Working Methods ##
     * #######################################################################
     * ##
     */

    private Object synchronousInvokeOperation(String[] arrData) throws Exception {

        // The arrData layout read here is: index 1 holds the operation signature, index 2 the
        // object name, and indexes 4 onward the argument strings; indexes 0 and 3 are not read.
        String strSignature = arrData[1];
        String strObjectName = arrData[2];

        String strMethodName = this.getMethodName(strSignature);
        String[] arrParameterType = getParameterTypes(strSignature);

        // For arrData {a, "void setLevel(java.lang.String level)", "d:type=Log", b, "DEBUG"} this
        // yields method "setLevel", types ["java.lang.String"] and argument strings ["DEBUG"].
        // With no parameter types, every entry after index 3 is ignored and empty arrays are sent.
        String[] astrArguments = new String[] {};
        Object[] arguments = new Object[] {};
        if (arrParameterType.length > 0) {
            int nStart = 4;
            int nLength = arrData.length;
            astrArguments = new String[nLength - nStart];
            for (int i = nStart; i < nLength; i++) {
                astrArguments[i - nStart] = arrData[i];
            }
            // Argument values are converted using the type names as written in the signature,
            // before the loop below rewrites that same array in place through
            // DescriptorTools.java2JniType for the invoke signature.
            arguments = getArgumentValues(arrParameterType, astrArguments);
            for (int j = 0; j < arrParameterType.length; j++) {
                arrParameterType[j] = DescriptorTools.java2JniType(arrParameterType[j]);
            }
        }

        // A malformed name throws MalformedObjectNameException here, which the worker stores as
        // its failure.
        ObjectName objectName = new ObjectName(strObjectName);

        // Debug lines are built only when the EXECUTE-COMMAND setting is present, and the
        // parameter lines show the already converted type names.
        if (debugSettings.has("EXECUTE-COMMAND")) {

            debugSettings.debug("EXECUTE-COMMAND", "0bjectName=[" + objectName + "]");
            debugSettings.debug("EXECUTE-COMMAND", "MethodName=[" + strMethodName + "]");

            for (int j = 0; j < arguments.length; j++) {
                debugSettings.debug("EXECUTE-COMMAND", "Argument=[" + arguments[j] + "]");
            }

            for (int j = 0; j < arrParameterType.length; j++) {
                debugSettings.debug("EXECUTE-COMMAND", "Parameter=[" + arrParameterType[j] + "]");
            }
        }

        if (arguments != null && arguments.length == 0) {
            arguments = new Object[] {};
        }

        if (arrParameterType != null && arrParameterType.length == 0) {
            arrParameterType = new String[0];
        }

        try {
            // Exceptions from the connection, such as InstanceNotFoundException, MBeanException or
            // IOException, reach the worker unchanged.
            return this.connection.invoke(objectName, strMethodName, arguments, arrParameterType);
        } catch (Exception e) {
            throw e;
        }
    }

    /**
     * Every failure becomes a ConnectException carrying the original message.
     */
    private Set synchronousQueryNames(ObjectName objectName, QueryExp query)
            throws ConnectException {

        try {
            return this.connection.queryNames(objectName, query);
        } catch (IOException e) {
            throw new ConnectException(e.getMessage());
        } catch (Exception e) {
            throw new ConnectException(e.getMessage());
        }
    }

    /**
     * A missing MBean stays InstanceNotFoundException, reflection and runtime-operation errors are
     * reported as AttributeNotFoundException, and transport and other errors become
     * ConnectException. Under the JMX API, attributes that cannot be read are left out of the
     * returned list rather than raising an error.
     */
    private AttributeList synchronousGetAttributes(ObjectName objectName, String[] asAttributes)
            throws AttributeNotFoundException, InstanceNotFoundException, ConnectException {

        try {
            return connection.getAttributes(objectName, asAttributes);
        } catch (InstanceNotFoundException e) {
            throw e;
        } catch (ReflectionException e) {
            throw new AttributeNotFoundException(e.getMessage());
        } catch (RuntimeOperationsException e) {
            throw new AttributeNotFoundException(e.getMessage());
        } catch (IOException e) {
            throw new ConnectException(e.getMessage());
        } catch (Exception e) {
            throw new ConnectException(e.getMessage());
        }
    }

    /**
     * The specific JMX exceptions are matched before the final Exception clause. A getter that
     * fails at run time (RuntimeMBeanException) yields null instead of an error, so callers cannot
     * tell it from a null attribute value.
     */
    private Object synchronousGetAttribute(ObjectName objectName, String attribute)
            throws AttributeNotFoundException, InstanceNotFoundException, ConnectException {

        try {
            return this.connection.getAttribute(objectName, attribute);
        } catch (AttributeNotFoundException e) {
            throw e;
        } catch (InstanceNotFoundException e) {
            throw e;
        } catch (MBeanException e) {
            throw new AttributeNotFoundException(e.getMessage());
        } catch (ReflectionException e) {
            throw new AttributeNotFoundException(e.getMessage());
        } catch (RuntimeOperationsException e) {
            throw new AttributeNotFoundException(e.getMessage());
        } catch (IOException e) {
            throw new ConnectException(e.getMessage());
        } catch (RuntimeMBeanException e) {
            return null;
        } catch (Exception e) {
            throw new ConnectException(e.getMessage());
        }
    }

    /**
     * Builds one entry per operation, in the order the MBean info reports them, each through
     * DescriptorTools.extractSignature. An unknown MBean gives a FAIL message naming the object
     * name. Any other failure is rethrown as a plain Exception whose message starts with the
     * original class, e.g. "class java.io.IOException ...".
     */
    public List synchronousGetOperations(String strObjectName) throws Exception {

        List list = new ArrayList();

        MBeanOperationInfo operations[];
        try {
            ObjectName objectName = new ObjectName(strObjectName);
            operations = this.connection.getMBeanInfo(objectName).getOperations();

            for (int nIndex = 0; nIndex < operations.length; nIndex++) {
                list.add(DescriptorTools.extractSignature(operations[nIndex]));
            }

            return list;
        } catch (InstanceNotFoundException e) {
            String message = "FAIL - Could not get operations. Please ensure '" + strObjectName
                    + "' identifies a valid mbean";
            throw new Exception(message);
        } catch (Exception e) {
            throw new Exception(e.getClass() + " " + e.getMessage());
        }
    }

    /*
     * #######################################################################
     * ## Utility Methods ##
     * #######################################################################
     */

    String getMethodName(String strSignature) {
        // Takes the text between the first space and the first "(": "int getCount()" gives "
        // getCount", which is trimmed to "getCount". The signature needs a space before the
        // parenthesis, otherwise substring throws StringIndexOutOfBoundsException.
        int nStart = strSignature.indexOf(" ");
        int nEnd = strSignature.indexOf("(");

        String strTemp = strSignature.substring(nStart, nEnd);
        return strTemp.trim();
    }

    /**
     * Takes every other token between the parentheses, i.e. the types of
     * "type name" pairs.
     */
    static private String[] getParameterTypes(String strSignature) {
        // Example: "void f(int a, java.lang.String b)" gives "int a, java.lang.String b", which
        // splits on single spaces into ["int", "a,", "java.lang.String", "b"]; the even positions
        // give ["int", "java.lang.String"]. The names and their commas are discarded, so
        // parameters must be separated by single spaces.
        String strTemp =
                strSignature.substring(strSignature.indexOf("(") + 1, strSignature.indexOf(")"))
                        .trim();

        // An empty parameter list returns an empty array, which makes synchronousInvokeOperation
        // skip all argument handling.
        if (strTemp.length() == 0) {
            return new String[0];
        }

        String[] arrTemp = strTemp.split(" ");
        String[] arrData = new String[arrTemp.length / 2];

        int nCount = 0;

        for (int i = 0; i < arrTemp.length; i++) {
            if (i % 2 == 0) {
                arrData[nCount] = arrTemp[i];
                nCount++;
            }
        }

        return arrData;
    }

    /**
     * Pairs argument i with type i through DescriptorTools.string2Type. The loop follows the
     * argument count, so there must be at least as many types as arguments, and extra types get no
     * values.
     */
    static private Object[] getArgumentValues(String[] arrParameterType, String[] arrArguments) {
        List list = new ArrayList();

        for (int i = 0; i < arrArguments.length; i++) {
            list.add(DescriptorTools.string2Type(arrParameterType[i], arrArguments[i]));
        }

        Object[] arrArgumentValues = list.toArray();
        list.clear();

        return arrArgumentValues;
    }

    /*
     * #######################################################################
     * ## Inner Worker Classes ##
     * #######################################################################
     * ##
     */

    /**
     * Call the <b>synchronousQueryNames</b> method
     */
    public class QueryNames implements Runnable {

        /**
         * Stays null on success, which wasOkay relies on. The caller reads it only after run
         * returns inline or after future.get returns.
         */
        private ConnectException exception;
        private final ObjectName name;
        private final QueryExp query;
        private Set set;

        public QueryNames(ObjectName objectName, QueryExp query) {
            super();

            this.name = objectName;
            this.query = query;
        }

        /**
         * Call the method.
         */
        @Override
        public void run() {
            // Catches Throwable rather than just Exception, so even errors become a
            // ConnectException, using a fixed text when the original has no message.
            try {
                set = synchronousQueryNames(name, query);
            } catch (ConnectException e) {
                exception = e;
            } catch (Throwable e) {
                String msg = e.getMessage();
                if (msg != null) {
                    exception = new ConnectException(msg);
                } else {
                    exception = new ConnectException("No message was provided!");
                }
            }
        }

        public boolean wasOkay() {
            return (exception == null);
        }

        public ConnectException getException() {
            return exception;
        }

        public Set getNames() {
            return set;
        }
    }

    /**
     * Call the <b>synchronousGetAttributes</b> method
     */
    class GetAttributes implements Runnable {

        private final ObjectName name;
        private final String[] attributes;
        /**
         * Holds whatever synchronousGetAttributes threw; the outer getAttributes sorts it by type
         * before rethrowing.
         */
        private Exception exception;
        private AttributeList list;

        public GetAttributes(ObjectName objectName, String[] asAttributes) {
            super();

            this.name = objectName;
            this.attributes = asAttributes;
        }

        /**
         * Call the method.
         */
        @Override
        public void run() {
            try {
                list = synchronousGetAttributes(name, attributes);
            } catch (Exception e) {
                exception = e;
            }
        }

        public boolean wasOkay() {
            return (exception == null);
        }

        public Exception getException() {
            return exception;
        }

        public AttributeList getAttributes() {
            return list;
        }
    }

    /**
     * Call the <b>synchronousGetAttribute</b> method
     */
    class GetAttribute implements Runnable {

        private final ObjectName name;
        private final String attribute;
        private Exception exception;
        /**
         * Null both when run failed and when synchronousGetAttribute turned a runtime getter error
         * into a null result.
         */
        private Object object;

        public GetAttribute(ObjectName objectName, String attribute) {
            super();

            this.name = objectName;
            this.attribute = attribute;
        }

        /**
         * Call the method.
         */
        @Override
        public void run() {
            try {
                object = synchronousGetAttribute(name, attribute);
            } catch (Exception e) {
                exception = e;
            }
        }

        public boolean wasOkay() {
            return (exception == null);
        }

        public Exception getException() {
            return exception;
        }

        public Object getAttribute() {
            return object;
        }
    }

    /**
     * Call the <b>synchronousGetOperations</b> method
     */
    class GetOperations implements Runnable {

        private final String strObjectName;
        private List list;
        private Exception exception;

        public GetOperations(String strObjectName) {
            super();

            this.strObjectName = strObjectName;
            this.list = null;
        }

        /**
         * Call the method.
         */
        @Override
        public void run() {
            try {
                // A failure leaves list null and records the exception, which the outer
                // getOperations rethrows as it is.
                this.list = synchronousGetOperations(strObjectName);
            } catch (Exception e) {
                this.exception = e;
            }
        }

        public boolean wasOkay() {
            return (this.exception == null);
        }

        public Exception getException() {
            return this.exception;
        }

        public List getOperations() {
            return this.list;
        }
    }

    /**
     * Call the <b>synchronousInvokeOperation</b> method
     */
    class InvokeOperation implements Runnable {

        private Exception exception;
        private Object object;

        private final String[] arrData;

        public InvokeOperation(String[] arrData) {
            super();
            this.arrData = arrData;
        }

        /**
         * Call the method.
         */
        @Override
        public void run() {
            try {
                this.object = synchronousInvokeOperation(arrData);
            } catch (Exception e) {
                this.exception = e;
            }
        }

        public boolean wasOkay() {
            return (this.exception == null);
        }

        public Exception getException() {
            return this.exception;
        }

        /**
         * The invoke result, which is null when the operation returned nothing and also when run
         * failed.
         */
        public Object invokeOperation() {
            return this.object;
        }
    }
}

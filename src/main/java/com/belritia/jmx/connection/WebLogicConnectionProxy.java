/*
 * Wraps a JMX MBeanServerConnection so that name queries, attribute reads and operation listings
 * run on one background thread and are abandoned after lTimeout milliseconds, except when os.name
 * contains "indows", where each task runs directly on the caller's thread with no time limit. Each
 * query, attribute read and operation listing builds one of the inner Runnable tasks, which calls
 * the matching synchronous* method and records either a result or the exception it caught. After
 * running the task or waiting on it, the caller checks wasOkay() and turns the stored exception
 * into the types it declares. cleanUp shuts the shared executor down and clears it.
 */
package com.belritia.jmx.connection;

import java.io.IOException;
import java.rmi.ConnectException;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

import javax.management.Attribute;
import javax.management.AttributeList;
import javax.management.AttributeNotFoundException;
import javax.management.InstanceNotFoundException;
import javax.management.MBeanException;
import javax.management.MBeanOperationInfo;
import javax.management.MBeanServerConnection;
import javax.management.ObjectName;
import javax.management.QueryExp;
import javax.management.ReflectionException;
import javax.management.RuntimeOperationsException;

public class WebLogicConnectionProxy extends ConnectionProxy
{

    /**
     * The remote connection used by every task; all remote calls go through the synchronous*
     * methods, which run either on the executor thread or on the caller's thread.
     */
    private final MBeanServerConnection connection;

    /**
     * Longest wait, in milliseconds, that each asynchronous call passes to Future.get; it is also
     * quoted in the timeout message.
     */
    final long                          lTimeout;

    /**
     * One worker thread, so submitted tasks run one at a time in submission order; a task still
     * running after its caller's timeout is interrupted by the cancel in that caller's finally
     * block. Set to null by cleanUp.
     */
    private ExecutorService             service;

    public WebLogicConnectionProxy(MBeanServerConnection connection,
            long lTimeout)
    {
        this.connection = connection;
        this.lTimeout = lTimeout;
        this.service = Executors.newSingleThreadExecutor();
    }

    @Override
    public void cleanUp()
    {
        // Clean up any threads that are still running...
        if (service != null)
        {
            // shutdownNow interrupts a task that is still running and drops queued ones; clearing
            // the field makes a second cleanUp do nothing.
            service.shutdownNow();
            service = null;
        }
    }

    boolean shouldBeRunSynchronously()
    {
        String osName = System.getProperty("os.name");
        // The match starts at the second letter, so both "Windows" and "windows" return true and
        // "Linux" returns false; a true result makes every call run its task inline, so lTimeout
        // is never applied.
        return (osName.indexOf("indows") >= 0);
    }

    @Override
    public Set queryNames(ObjectName name, QueryExp exp) throws ConnectException
    {
        Set set = null;

        // Use another thread, this is another way of handling timeouts...
        Future f = null;
        try
        {
            QueryNames qn = new QueryNames(name, exp);
            // Run inline, run() returns only when the remote call does, and no timeout is in
            // force.
            if (shouldBeRunSynchronously())
            {
                qn.run();
            }
            else
            {
                f = service.submit(qn);
                // get is used only to wait, not for a value: the task's own fields are read after
                // it returns, and a completed Future.get makes the worker's writes to them visible
                // here. A TimeoutException leaves the task running until the finally block cancels
                // it.
                f.get(lTimeout, TimeUnit.MILLISECONDS);
            }

            // The task's ConnectException is thrown inside this try, so the generic catch below
            // replaces it, and its message, with "Got an unknown exception"; only a timeout
            // reaches the caller with a specific message.
            if (qn.wasOkay())
                set = qn.getNames();
            else
                throw qn.getException();
        }
        catch (TimeoutException ex)
        {
            throw new ConnectException("Timed out after waiting for "
                    + lTimeout + " milliseconds");
        }
        catch (Exception e)
        {
            throw new ConnectException("Got an unknown exception");
        }
        finally
        {
            // cancel(true) interrupts the worker if the wait timed out, which frees the single
            // thread for the next task; for a task that already finished it has no effect.
            if (f != null)
                f.cancel(true);
        }

        return set;
    }

    @Override
    public AttributeList getAttributes(ObjectName name, String[] attributes)
            throws AttributeNotFoundException, InstanceNotFoundException,
            ConnectException
    {
        AttributeList list = null;

        // Again, do this in a thread...
        Future f = null;
        // Checked JMX exceptions from the task are rethrown as their own types; a ConnectException
        // is rewrapped with the same message by the generic catch below.
        try
        {
            GetAttributes ga = new GetAttributes(name, attributes);
            if (shouldBeRunSynchronously())
            {
                ga.run();
            }
            else
            {
                f = service.submit(ga);
                f.get(lTimeout, TimeUnit.MILLISECONDS);
            }

            if (ga.wasOkay())
                list = ga.getAttributes();
            else
            {
                Exception e = ga.getException();
                // The task keeps the exception as a plain Exception, so it is tested by type here;
                // an IOException from the connection, for example, has already become a
                // ConnectException inside synchronousGetAttributes.
                if (e instanceof javax.management.AttributeNotFoundException)
                    throw (javax.management.AttributeNotFoundException) e;
                if (e instanceof javax.management.InstanceNotFoundException)
                    throw (javax.management.InstanceNotFoundException) e;
                if (e instanceof java.rmi.ConnectException)
                    throw (java.rmi.ConnectException) e;

                throw new ConnectException(e.getMessage());
            }
        }
        catch (TimeoutException e)
        {
            throw new ConnectException("Timed out after waiting for "
                    + lTimeout + " milliseconds");
        }
        catch (javax.management.AttributeNotFoundException e)
        {
            throw e;
        }
        catch (javax.management.InstanceNotFoundException e)
        {
            throw e;
        }
        catch (Exception e)
        {
            throw new ConnectException(e.getMessage());
        }
        finally
        {
            if (f != null)
                f.cancel(true);
        }

        return list;
    }

    @Override
    public Object getAttribute(ObjectName name, String attribute)
            throws AttributeNotFoundException, InstanceNotFoundException,
            ConnectException
    {
        Object result = null;

        // Again, do this in a thread...
        Future f = null;
        // As in getAttributes, the not-found exceptions reach the caller unchanged; every other
        // exception except a timeout leaves this method as a ConnectException carrying the
        // original message.
        try
        {
            GetAttribute ga = new GetAttribute(name, attribute);
            if (shouldBeRunSynchronously())
            {
                ga.run();
            }
            else
            {
                f = service.submit(ga);
                f.get(lTimeout, TimeUnit.MILLISECONDS);
            }

            // A missing attribute does not fail: synchronousGetAttribute returns the string
            // "Attribute N/A", so result can be that placeholder rather than a real value.
            if (ga.wasOkay())
                result = ga.getAttribute();
            else
            {
                Exception e = ga.getException();
                if (e instanceof javax.management.AttributeNotFoundException)
                    throw (javax.management.AttributeNotFoundException) e;
                if (e instanceof javax.management.InstanceNotFoundException)
                    throw (javax.management.InstanceNotFoundException) e;
                if (e instanceof java.rmi.ConnectException)
                    throw (java.rmi.ConnectException) e;

                throw new ConnectException(e.getMessage());
            }
        }
        catch (TimeoutException e)
        {
            throw new ConnectException("Timed out after waiting for "
                    + lTimeout + " milliseconds");
        }
        catch (javax.management.AttributeNotFoundException e)
        {
            throw e;
        }
        catch (javax.management.InstanceNotFoundException e)
        {
            throw e;
        }
        catch (Exception e)
        {
            throw new ConnectException(e.getMessage());
        }
        finally
        {
            if (f != null)
                f.cancel(true);
        }

        return result;
    }

    @Override
    public List getOperations(String strObjectName) throws Exception
    {
        List list = null;

        // Run the MBean operations call on the executor thread (unless
        // running synchronously) and wait up to lTimeout for it to complete.
        Future f = null;
        try
        {
            GetOperations go = new GetOperations(strObjectName);
            if (shouldBeRunSynchronously())
            {
                go.run();
            }
            else
            {
                f = service.submit(go);
                f.get(lTimeout, TimeUnit.MILLISECONDS);
            }

            if (go.wasOkay())
                list = go.getOperations();
            else
            {
                // The task's exception is thrown unchanged and the catch below rethrows it as it
                // is, so a MalformedObjectNameException or InstanceNotFoundException from
                // synchronousGetOperations reaches the caller with its own type; only a timeout
                // becomes a ConnectException.
                throw go.getException();
            }
        }
        catch (TimeoutException e)
        {
            throw new ConnectException("Timed out after waiting for "
                    + lTimeout + " milliseconds");
        }
        catch (Exception e)
        {
            throw e;
        }
        finally
        {
            if (f != null)
                f.cancel(true);
        }

        return list;
    }

    /**
     * This method calls the 'queryNames' method on our remote
     * MBeanServerConnection. This method is separated into a function such that
     * it can be invoked in a thread.
     * 
     * @param name
     * @param exp
     * @return Set
     * @throws ConnectException
     */
    @SuppressWarnings("unchecked")
    private Set synchronousQueryNames(ObjectName name, QueryExp exp)
            throws ConnectException
    {
        try
        {
            return connection.queryNames(name, exp);
        }
        catch (Exception e)
        {
            // If we got some unknown exception, just throw a ConnectException
            // filled with the exception's message,
            // if we got ConnectException, handle its errors in the superior
            // class...
            throw new ConnectException(e.getMessage());
        }
    }

    /**
     * Reads all attributes in one remote call and retries them one at a time when that call
     * reports InstanceNotFoundException. ReflectionException and RuntimeOperationsException become
     * AttributeNotFoundException, and any other failure becomes a ConnectException with the same
     * message.
     */
    public AttributeList synchronousGetAttributes(ObjectName name,
            String[] attributes) throws AttributeNotFoundException,
            InstanceNotFoundException, ConnectException
    {

        try
        {
            return connection.getAttributes(name, attributes);
        }
        catch (javax.management.InstanceNotFoundException e)
        {
            // Fall back to fetching each attribute individually; attributes
            // that cannot be read are reported as "Attribute N/A".
            AttributeList recovered = new AttributeList();
            // Example: for {"HeapSize", "Uptime"} where only Uptime cannot be read, the result is
            // [HeapSize=its value, Uptime="Attribute N/A"], in input order. The sibling catch
            // clauses below do not catch exceptions thrown inside this block, so an
            // InstanceNotFoundException or RuntimeOperationsException from a single getAttribute
            // leaves the method unchanged.
            for (int i = 0; i < attributes.length; i++)
            {
                String attr = attributes[i];
                Object obj = "Attribute N/A";
                try
                {
                    obj = connection.getAttribute(name, attr);
                }
                catch (javax.management.AttributeNotFoundException | MBeanException | ReflectionException ex)
                {
                    obj = "Attribute N/A";
                }
                catch (IOException e1)
                {
                    // An I/O failure on any single read ends the whole retry, and no partial list
                    // is returned.
                    throw new ConnectException(e1.getMessage());
                }
                Attribute attributeEntry = new Attribute(attr, obj);
                recovered.add(attributeEntry);
            }
            // Each name adds exactly one entry, so the list is empty only for an empty attributes
            // array; the original InstanceNotFoundException is then rethrown.
            if (recovered.size() == 0)
                throw e;
            return recovered;

        }
        catch (ReflectionException e)
        {
            // Report reflection failures as a missing attribute.
            throw new AttributeNotFoundException(e.getMessage());
        }
        catch (RuntimeOperationsException e)
        {
            throw new AttributeNotFoundException(e.getMessage());
        }
        catch (Exception e)
        {
            // Any other failure, such as an IOException from the connection, becomes a
            // ConnectException with the same message, which GetAttributes stores for
            // getAttributes.
            throw new ConnectException(e.getMessage());
        }

    }

    /**
     * Reads one attribute: MBeanException, ReflectionException and RuntimeOperationsException all
     * become AttributeNotFoundException, InstanceNotFoundException passes through, and any other
     * failure becomes a ConnectException carrying the original message.
     */
    public Object synchronousGetAttribute(ObjectName name, String attribute)
            throws AttributeNotFoundException, InstanceNotFoundException,
            ConnectException
    {

        try
        {
            return connection.getAttribute(name, attribute);
        }
        catch (javax.management.AttributeNotFoundException e)
        {
            // A missing attribute is reported as a placeholder value.
            return "Attribute N/A";
        }
        catch (javax.management.InstanceNotFoundException e)
        {
            throw e;
        }
        catch (javax.management.MBeanException e)
        {
            throw new AttributeNotFoundException(e.getMessage());
        }
        catch (ReflectionException e)
        {
            // Report reflection failures as a missing attribute.
            throw new AttributeNotFoundException(e.getMessage());
        }
        catch (RuntimeOperationsException e)
        {
            throw new AttributeNotFoundException(e.getMessage());
        }
        catch (Exception e)
        {
            throw new ConnectException(e.getMessage());
        }

    }

    /**
     * A malformed name or a remote failure is thrown to the caller, so no partial list is
     * returned as a success.
     */
    public List synchronousGetOperations(String strObjectName) throws Exception
    {
        List list = new ArrayList();

        try
        {
            // A malformed string throws MalformedObjectNameException here, before any remote call
            // is made.
            ObjectName objectName = new ObjectName(strObjectName);
            MBeanOperationInfo[] operations = connection.getMBeanInfo(
                    objectName).getOperations();
            for (int i = 0; i < operations.length; i++)
            {
                // One entry per operation, in the order of the MBeanInfo array, each being what
                // DescriptorTools.extractSignature returns for it; an MBean with no operations
                // gives an empty list.
                list.add(DescriptorTools.extractSignature(operations[i]));
            }
        }
        catch (Exception e)
        {
            throw e;
        }

        return list;
    }

    @Override
    public Object invokeOperation(String[] args)
    {
        return "Currently not implemented...";
    }

    /**
     * Carries one queryNames call between the caller's thread and the executor: run stores either
     * the name set or a ConnectException, and the caller reads them only after run has finished.
     * As a non-static inner class it calls the enclosing proxy's synchronousQueryNames.
     */
    public class QueryNames implements Runnable
    {

        /**
         * Null means success; run sets it only on failure, and wasOkay and getException both read
         * it.
         */
        private ConnectException    exception;

        private final ObjectName    name;

        private final QueryExp      query;

        @SuppressWarnings("unchecked")
        private Set                 set;

        public QueryNames(ObjectName name, QueryExp query)
        {
            this.name = name;
            this.query = query;
        }

        @Override
        public void run()
        {
            try
            {
                set = synchronousQueryNames(name, query);
            }
            catch (ConnectException e)
            {
                exception = e;
            }
            catch (Throwable e)
            {
                // Every Throwable, Errors included, is turned into a ConnectException so that run
                // never throws; a null message becomes "No message was provided!".
                String message = e.getMessage();
                if (message != null)
                {
                    exception = new ConnectException(message);
                }
                else
                {
                    exception = new ConnectException("No message was provided!");
                }
            }
        }

        public boolean wasOkay()
        {
            return (exception == null);
        }

        public ConnectException getException()
        {
            return exception;
        }

        @SuppressWarnings("unchecked")
        public Set getNames()
        {
            return set;
        }
    }

    /**
     * Result-or-exception holder for synchronousGetAttributes. The exception keeps its own type so
     * getAttributes can rethrow the two not-found exceptions unchanged. Only Exceptions are
     * caught, so an Error escapes run; on the executor it surfaces from Future.get as an
     * ExecutionException, which getAttributes turns into a ConnectException.
     */
    class GetAttributes implements Runnable
    {

        private final ObjectName    name;

        private final String[]      attributes;

        private Exception           exception;

        private AttributeList       list;

        public GetAttributes(ObjectName name, String[] attributes)
        {
            this.name = name;
            this.attributes = attributes;
        }

        @Override
        public void run()
        {
            try
            {
                list = synchronousGetAttributes(name, attributes);
            }
            catch (Exception e)
            {
                exception = e;
            }
        }

        public boolean wasOkay()
        {
            return (exception == null);
        }

        public Exception getException()
        {
            return exception;
        }

        public AttributeList getAttributes()
        {
            return list;
        }

    }

    /**
     * Holds the outcome of one synchronousGetAttribute call; object may be the "Attribute N/A"
     * placeholder when the attribute was missing.
     */
    class GetAttribute implements Runnable
    {

        private final ObjectName name;

        private final String     attribute;

        private Exception        exception;

        private Object           object;

        public GetAttribute(ObjectName name, String attribute)
        {
            this.name = name;
            this.attribute = attribute;
        }

        @Override
        public void run()
        {
            try
            {
                object = synchronousGetAttribute(name, attribute);
            }
            catch (Exception e)
            {
                exception = e;
            }
        }

        public boolean wasOkay()
        {
            return (exception == null);
        }

        public Exception getException()
        {
            return exception;
        }

        public Object getAttribute()
        {
            return object;
        }

    }

    /**
     * Holds the outcome of one synchronousGetOperations call; list stays null unless that call
     * returned normally.
     */
    class GetOperations implements Runnable
    {

        private final String strObjectName;
        private List         list;
        private Exception    exception;

        public GetOperations(String strObjectName)
        {
            this.strObjectName = strObjectName;
            this.list = null;
        }

        @Override
        public void run()
        {
            try
            {
                list = synchronousGetOperations(strObjectName);
            }
            catch (Exception e)
            {
                exception = e;
            }
        }

        public boolean wasOkay()
        {
            return (exception == null);
        }

        public Exception getException()
        {
            return exception;
        }

        public List getOperations()
        {
            return list;
        }

    }
}

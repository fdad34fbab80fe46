/*
 * Wraps a WebSphere AdminClient in a timeout scheme. Each query or attribute read creates an inner
 * Runnable task, runs it inline when os.name contains "indows" or else submits it to a
 * single-thread executor and waits up to lTimeout milliseconds, then reads the task's success flag
 * and its stored result or exception. The synchronous* methods make the AdminClient calls, mapping
 * ConnectorException and other failures to java.rmi.ConnectException; the attribute readers also
 * map ReflectionException to AttributeNotFoundException. Operation listing makes no remote call
 * and yields an empty list, and invokeOperation returns a fixed message.
 */
package com.belritia.jmx.connection;

import com.ibm.websphere.management.AdminClient;
import com.ibm.websphere.management.exception.ConnectorException;

import java.rmi.ConnectException;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

import javax.management.AttributeList;
import javax.management.AttributeNotFoundException;
import javax.management.InstanceNotFoundException;
import javax.management.MBeanException;
import javax.management.ObjectName;
import javax.management.QueryExp;
import javax.management.ReflectionException;

public class WebSphereConnectionProxy extends ConnectionProxy
{

    /**
     * Used by every task; its calls run on the executor thread unless shouldBeRunSynchronously is
     * true.
     */
    private final AdminClient connection;

    final long                lTimeout;

    /**
     * One worker thread, so tasks run one after another; set to null by cleanUp.
     */
    private ExecutorService   service;

    public WebSphereConnectionProxy(AdminClient connection, long lTimeout)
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
            // Interrupts a task that is still running and discards queued ones; nulling the field
            // makes a repeat call do nothing.
            service.shutdownNow();
            service = null;
        }
    }

    boolean shouldBeRunSynchronously()
    {
        String osName = System.getProperty("os.name");
        // True for any os.name containing "indows", whether spelled "Windows" or "windows"; tasks
        // then run on the caller's thread and lTimeout is never applied.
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
            if (shouldBeRunSynchronously())
            {
                qn.run();
            }
            else
            {
                f = service.submit(qn);
                // get only waits; once it returns, Future's memory guarantees make the fields the
                // worker wrote in the task visible to this thread.
                f.get(lTimeout, TimeUnit.MILLISECONDS);
            }

            // The task's exception is thrown inside this try, so the generic catch replaces it
            // with "Got an unknown exception"; only a timeout keeps a specific message.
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
            // cancel(true) interrupts the worker when the wait timed out, freeing the single
            // thread for the next task; a finished task is unaffected.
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
                // The typed rethrows keep the two not-found exceptions for the caller. The catch
                // clauses below pass those on and turn everything else, this ConnectException
                // included, into a new ConnectException with the same message.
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

            // A missing attribute arrives here as success, because synchronousGetAttribute returns
            // "Attribute N/A" instead of failing.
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

            // synchronousGetOperations only returns a new empty list, so that list is the result
            // here; any failure is passed through unchanged by the branch and the rethrow below.
            if (go.wasOkay())
                list = go.getOperations();
            else
            {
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
     * AdminClient. This method is separated into a function such that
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
        catch (ConnectorException e)
        {
            // Connector failures and any other exception both become a ConnectException with the
            // original message, which QueryNames stores for queryNames.
            throw new ConnectException(e.getMessage());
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
     * Unlike WebLogicConnectionProxy.synchronousGetAttributes, there is no retry of each
     * attribute: InstanceNotFoundException passes straight through, ReflectionException becomes
     * AttributeNotFoundException, and connector or other failures become ConnectException.
     */
    private AttributeList synchronousGetAttributes(ObjectName name,
            String[] attributes) throws AttributeNotFoundException,
            InstanceNotFoundException, ConnectException
    {

        try
        {
            return connection.getAttributes(name, attributes);
        }
        catch (javax.management.InstanceNotFoundException e)
        {
            throw e;
        }
        catch (ReflectionException e)
        {
            // Report reflection failures as a missing attribute.
            throw new AttributeNotFoundException(e.getMessage());
        }
        catch (ConnectorException e)
        {
            throw new ConnectException(e.getMessage());
        }
        catch (Exception e)
        {
            throw new ConnectException(e.getMessage());
        }
    }

    /**
     * A missing attribute gives the placeholder "Attribute N/A". MBeanException and
     * ReflectionException become AttributeNotFoundException, InstanceNotFoundException passes
     * through, and ConnectorException or anything else becomes ConnectException with the original
     * message.
     */
    private Object synchronousGetAttribute(ObjectName name, String attribute)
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
        catch (ConnectorException e)
        {
            throw new ConnectException(e.getMessage());
        }
        catch (Exception e)
        {
            throw new ConnectException(e.getMessage());
        }
    }

    /**
     * Makes no AdminClient call: each call returns a new empty list, whatever strObjectName holds.
     */
    private List synchronousGetOperations(String strObjectName)
    {
        return new ArrayList();
    }

    @Override
    public Object invokeOperation(String[] args)
    {
        return "Currently not implemented...";
    }

    /**
     * Result holder passed between queryNames and the executor: run stores the name set or a
     * ConnectException, and a null exception means success. Any Throwable is converted so that run
     * never throws, and a null message becomes "No message was provided!".
     */
    public class QueryNames implements Runnable
    {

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
     * Stores the exception with its own type so getAttributes can tell the not-found cases apart.
     * Only Exceptions are caught, so an Error reaches Future.get as an ExecutionException.
     */
    class GetAttributes implements Runnable
    {

        private final ObjectName name;

        private final String[]   attributes;

        private Exception        exception;

        private AttributeList    list;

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
     * Outcome of one synchronousGetAttribute call; object can be the "Attribute N/A" placeholder.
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
     * Outcome of one synchronousGetOperations call; list stays null until run completes normally.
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

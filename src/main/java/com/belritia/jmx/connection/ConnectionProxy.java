/*
 * Abstract base for objects that reach a JMX-style server: subclasses must supply name queries,
 * single and bulk attribute reads, and operation listing and invocation, while cleanUp is an empty
 * default a subclass may override.
 */
package com.belritia.jmx.connection;

import java.rmi.ConnectException;
import java.util.List;
import java.util.Set;

import javax.management.AttributeList;
import javax.management.AttributeNotFoundException;
import javax.management.InstanceNotFoundException;
import javax.management.ObjectName;
import javax.management.QueryExp;

/**
 * Defines the API for an object which can talk to a JMX (or derivative) server.
 */
public abstract class ConnectionProxy {

    /**
     * Does nothing here, so callers can invoke it on any proxy.
     */
    public void cleanUp() {
    }

    public abstract Set queryNames(ObjectName name, QueryExp query) throws ConnectException;

    public abstract AttributeList getAttributes(ObjectName name, String[] attributes) throws AttributeNotFoundException,
            InstanceNotFoundException, ConnectException;

    public abstract Object getAttribute(ObjectName name, String attribute) throws AttributeNotFoundException,
            InstanceNotFoundException, ConnectException;
    
    // ******* Operation extensions to JMX ******** //
    
    public abstract List getOperations(String op) throws Exception;
    
    public abstract Object invokeOperation(String[] args) throws Exception;
}

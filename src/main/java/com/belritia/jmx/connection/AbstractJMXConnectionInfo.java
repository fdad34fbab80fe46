package com.belritia.jmx.connection;

import com.belritia.geneos.probe.log.LogModule;
import com.belritia.geneos.probe.log.ProbeLogger;

import java.util.LinkedHashSet;
import java.util.Set;

/**
 * Abstract class for common JMX connection handling functionality to be implemented in a single place.
 */
public abstract class AbstractJMXConnectionInfo implements JMXConnectionInfo
{
    /** Keep unique error messages in LinkedHashSet */
    private Set errorMessageList = new LinkedHashSet();
    
    /**
     * Return if the connection info is valid or not.
     * 
     * @return true if no error message has been recorded
     */
    public boolean isValid()
    {
        // Valid only while no error message has been recorded; nothing here ever removes one, so
        // once invalid the info stays invalid.
        return errorMessageList.size()==0;
    }
    
    /**
     * Return the error message.
     * 
     * @return error message
     */
    public String getErrorMessage()
    {
        String message = null;
        // report the first message; refer to the log when there are more.
        int size = errorMessageList.size();
        // Returns null when no errors were recorded; callers must check isValid or handle null.
        if ( size > 0 )
        {
            StringBuffer buffer = new StringBuffer();
            // The set keeps insertion order, so this is always the first distinct error added.
            buffer.append(errorMessageList.iterator().next());
            if ( size > 1 )
            {
                buffer.append(" Please refer to log file for more details.");
            }
            message = buffer.toString();
        }
        return message;
    }
    
    /**
     * Set up an error message.
     * 
     * @param message
     *        message to report
     */
    void addErrorMessage(String message)
    {
        // A repeated message is stored once, but it is still written to the log every time.
        errorMessageList.add(message);
        ProbeLogger.logError(LogModule.JMX, "ConnectionInfo Error: " + message);
    }

}

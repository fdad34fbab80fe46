/*
 * Samples the JVM threading MBean at java.lang:type=Threading through a connection proxy and
 * writes the result into a dataview built from the settings map. Each doSample call gets a proxy
 * from a factory shared by every instance and reads all thread ids. It then fetches thread info
 * for those ids in one operation, CPU and user times with one operation per thread, and the
 * headline attributes. It updates the dataview with backtick-joined rows. Any exception skips that
 * update and goes to handle, which writes a FAIL status instead.
 */
package com.belritia.jmx.samplers;

import com.belritia.jmx.commons.Constants;
import com.belritia.jmx.connection.ConnectionProxy;
import com.belritia.launchpad.Samplable;

import java.rmi.ConnectException;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import javax.management.ObjectName;
import javax.management.openmbean.CompositeData;
import javax.naming.ServiceUnavailableException;

public class JmxThreadInfoSampler implements Samplable , Constants
    {

    private final Dataview dataview;
    /**
     * Static, so all sampler instances share this one factory, including the purgeConnection calls
     * made by handle.
     */
    private static final ConnectionFactory factory = new ConnectionFactory();


    public JmxThreadInfoSampler(Map settings)
        {        
        this.dataview = new Dataview(settings);
        dataview.create();
        dataview.update("OK");
        }


    @Override
    public void doSample() 
        {
        try 
            {
            // A proxy is requested on every sample from the dataview's service URL, timeout and
            // properties; a failure here lands in handle like any later step.
            ConnectionProxy proxy = factory.getConnectionProxy(
                                        dataview.getServiceUrl(), 
                                        dataview.getTimeout(), 
                                        dataview.getProperties()
                                        );            
            // The id array fixes the order of infos, cpuTimes and userTimes: index i in each
            // refers to the same thread, and formatTableRowData relies on that alignment.
            long[] threadIds = getThreadIds(proxy);
            CompositeData[] infos = getThreadInfo(proxy, threadIds);
            String[] cpuTimes = getThreadTimes(proxy,threadIds, "long getThreadCpuTime(long lThreadID)");
            String[] userTimes = getThreadTimes(proxy,threadIds, "long getThreadUserTime(long lThreadID)");
            Object[] headlineData = formatHeadlineData(proxy);
            String[] tableRows = formatTableRowData(infos,cpuTimes, userTimes);
            // Reached only when every remote call succeeded, so a partly failed sample never
            // updates the table.
            dataview.update(tableRows, "OK",  headlineData);

            }
        catch (Exception e) 
            { 
            handle(e);
            }

        }


   
    private long[] getThreadIds(final ConnectionProxy proxy) throws Exception
        {
        ObjectName name = new ObjectName("java.lang:type=Threading");
        return (long[]) proxy.getAttribute(name, "AllThreadIds");        
        }


    private CompositeData[] getThreadInfo(final ConnectionProxy proxy, final long[] arr) throws Exception
        {
        String signature = "CompositeData[] getThreadInfo(long[] arrThreadIds)";
        String name = "java.lang:type=Threading";
        // The ids go as one comma-joined string at index 4 of the request, with the signature at
        // index 1 and the MBean name at index 2; ids 1, 5 and 9 become "1,5,9".
        StringBuffer sb = new StringBuffer();
        for(int i=0;i<arr.length;i++)
            {
            sb.append(arr[i]);
            if(i != (arr.length-1)) { sb.append(","); }
            }
        String param = sb.toString();
        String[] requestData = { "", signature, name, "", param };
        return (CompositeData[]) proxy.invokeOperation(requestData);
        }


    private String[] getThreadTimes(final ConnectionProxy proxy, final long[] arr, final String signature) throws Exception
        {
        String name = "java.lang:type=Threading";
        // One remote call per thread, so cost grows with the thread count; a null result is stored
        // as "N/A" so the cell never reads null.
        String[] retVal = new String[arr.length];
        for(int i=0;i<retVal.length;i++)
            {
            String[] requestData = { "", signature, name, "", Long.toString(arr[i]) };
            Object obj = proxy.invokeOperation(requestData);
            retVal[i] = (obj==null) ? "N/A" : obj.toString();
            }
        return retVal;
        }


     private Object[] formatHeadlineData(final ConnectionProxy proxy) throws Exception
        {
        ObjectName name = new ObjectName("java.lang:type=Threading");
        // Headline labels double as attribute names on the Threading MBean, and the values come
        // back in label order.
        String[] attributeNames = dataview.getHeadlineLabels();
        Object[] result = new Object[attributeNames.length];
        for (int i=0;i<result.length;i++)
            {
            result[i] = proxy.getAttribute(name, attributeNames[i]);
            }
        return result;
        }


    void handle(Exception e) 
        {
        // Only these two exception types purge the connection for the URL; other exceptions leave
        // it in place.
        if ( e instanceof ConnectException)  { factory.purgeConnection(dataview.getServiceUrl()); }
        else if ( e instanceof ServiceUnavailableException)  { factory.purgeConnection(dataview.getServiceUrl()); }

        StringBuffer sb = new StringBuffer();
        sb.append("FAIL - Could not connect to ");
        sb.append(dataview.getServiceUrl());
        // Prefers the cause's message, so a cause saying "Connection refused" gives "FAIL - Could
        // not connect to <url>. Reason: Connection refused"; if the cause's message is null, the
        // outer message follows a space instead.
        final String detailMessage = e.getCause() == null ? e.getMessage() : e.getCause().getMessage();
        if (detailMessage != null) 
            {
            sb.append(". Reason: ");
            sb.append(detailMessage);
            }
        else if(e.getMessage()!=null)
            {
            sb.append(" ");
            sb.append(e.getMessage());
            }
        String msg = sb.toString();
        sb.delete(0, sb.length());
        dataview.update(msg);
        }

  
    /**
     * Slot 0 of the result is left null and rows fill from index 1; with three infos of which one
     * is null, the array has four slots, rows ends at 3 and the copy keeps three entries.
     */
    private String[] formatTableRowData(final CompositeData[] infos, final String[] cpuTimes, final String[] userTimes) 
        {
         Set seen = new HashSet();
         String[] columns = dataview.getColumnLabels();
         String[] retVal = new String[infos.length+1];
         int rows = 1;

         for (int i=0;i<infos.length;i++) 
            {
            // A thread that ended after its id was read has no info and no row.
            if (infos[i] == null) { continue; }
            StringBuffer sb = new StringBuffer();
            for(int j=0;j<columns.length;j++)
                {
                CompositeData info = infos[i];
                String column = columns[j];
                // Other column names are read as keys of the thread's CompositeData, whose get
                // throws if the key is not in its type.
                if      (column.equals("threadCpuTime"))  { sb.append(cpuTimes[i]); }
                else if (column.equals("threadUserTime")) { sb.append(userTimes[i]); }
                else if (column.equals("threadName"))     { sb.append(getThreadName(seen, (String)info.get(column),info));} 
                else                                      { sb.append(info.get(column));}

                // The name is recorded only after its cell is written, so the first thread with a
                // name shows it plain and later ones get their id appended, as "worker" then
                // "worker 42".
                if(column.equals("threadName"))           { seen.add(info.get(column)); } // record the thread names that have been sampled
                if(j!=(columns.length-1))                  { sb.append("`"); }
                }
            String rowData = sb.toString();
            sb.delete(0,sb.length());
            retVal[rows++] = rowData;
            }
         seen.clear();
         return rows == retVal.length ? retVal : Arrays.copyOf(retVal, rows);
      }


    /**
     * Only the raw name is compared, so every repeat of "worker" gets its own id suffix.
     */
    private String getThreadName(Set set, String threadName, CompositeData info) 
        {
        if (set.contains(threadName)) 
            {
            return threadName + " " + info.get("threadId");
            }
        return threadName;
    }

    @Override
    public void timerTick() 
        {
        // no logic for this module
        }


    @Override
    public void processMenuCallback(String[] input) 
        {
        // no logic for this module
        }


    @Override
    public void terminate() 
        {
        // no logic for this module

        }



    }

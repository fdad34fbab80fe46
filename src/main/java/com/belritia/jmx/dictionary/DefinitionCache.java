package com.belritia.jmx.dictionary;

import com.belritia.constants.Constants;
import com.belritia.jmx.attributePath.AttributePath;
import com.belritia.jmx.attributePath.AttributePathUtils;
import com.belritia.jmx.connection.ConnectionProxy;
import com.belritia.jmx.wrapper.GroupWrapper;
import com.belritia.jmx.wrapper.ObjectAttributeWrapper;
import com.belritia.jmx.wrapper.ObjectNameWrapper;
import com.belritia.jmx.wrapper.Wrapper;

import java.rmi.ConnectException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.Vector;

import javax.management.AttributeNotFoundException;
import javax.management.InstanceNotFoundException;
import javax.management.MalformedObjectNameException;
import javax.management.ObjectName;
import javax.management.QueryExp;

public class DefinitionCache implements Constants {

    private String strMBeanURL;
    private AttributePath attributePath;
    private Vector vecWrappers;
    private Map mapGroups;
    private Vector vecGroupNames;
    private String strGrouping;
    private boolean bIsSummary;

    private boolean bShowCommandsForHeadlines;
    private boolean bShowCommandsForColumns;
    private boolean bShowCommandsForDataviews;
    private boolean bShowCommandsForSamplers;

    /**
     * create a definition object containing a URL that identifies a group
     * of MBeans within a JMX server
     * @param strMBeanURL
     */
    public DefinitionCache(String strMBeanURL) {
        setStrMBeanURL(strMBeanURL);
    }

    public DefinitionCache(String strMBeanURL, String strAttributePath) {
        setStrMBeanURL(strMBeanURL);

        if (null != strAttributePath && strAttributePath.length() > 0) {
            attributePath = new AttributePath(strAttributePath);
        }
    }

    public DefinitionCache(String strMBeanURL, String strAttributePath, boolean bIsSummary, String strGrouping, String strCommands) {
        setStrMBeanURL(strMBeanURL);

        if (null != strAttributePath && strAttributePath.length() > 0) {
            attributePath = new AttributePath(strAttributePath);
        }

        this.strGrouping = strGrouping;
        this.bIsSummary = bIsSummary;
        if (strCommands != null) {
            // strCommands must have at least four comma-separated "key=value" parts in a fixed
            // order: headlines, columns, dataviews, samplers. Keys are not checked, only position.
            // A shorter list or a part without '=' throws ArrayIndexOutOfBoundsException.
            String[] commands = strCommands.split(",");
            // Only the exact text "true" turns a flag on; "TRUE" or "yes" leave it false.
            bShowCommandsForHeadlines = commands[0].split("=")[1].equals(Boolean.TRUE.toString());
            bShowCommandsForColumns = commands[1].split("=")[1].equals(Boolean.TRUE.toString());
            bShowCommandsForDataviews = commands[2].split("=")[1].equals(Boolean.TRUE.toString());
            bShowCommandsForSamplers = commands[3].split("=")[1].equals(Boolean.TRUE.toString());
        } else {
            bShowCommandsForHeadlines = false;
            bShowCommandsForColumns = false;
            bShowCommandsForDataviews = false;
            bShowCommandsForSamplers = false;
        }
    }

    /**
     * returns true if this definition has a non-null attribute path
     */
    public boolean hasAttributePath() {
        return (attributePath != null);
    }

    /**
     * returns true if this definition has a grouping value
     */
    public boolean hasGrouping() {
        return strGrouping != null && strGrouping.length() > 0;
    }

    /**
     * if true the MBeans identified by this definition's MBean url
     * are grouped into summary wrappers
     */
    public boolean isSummary() {
        return bIsSummary;
    }

    /**
     * returns true if any commands should be made available to headlines for this definition
     */
    public boolean isShowCommandsForHeadlines() {
        return bShowCommandsForHeadlines;
    }

    /**
     * returns true if any commands should be made available to columns for this definition
     */
    public boolean isShowCommandsForColumns() {
        return bShowCommandsForColumns;
    }

    /**
     * returns true if any commands should be made available to dataviews for this definition
     */
    public boolean isShowCommandsForDataviews() {
        return bShowCommandsForDataviews;
    }

    /**
     * returns true if any commands should be made available to samplers for this definition
     */
    public boolean isShowCommandsForSamplers() {
        return bShowCommandsForSamplers;
    }

    public void setStrMBeanURL(String strMBeanURL) {
        this.strMBeanURL = strMBeanURL;
    }

    public String getStrMBeanURL() {
        return strMBeanURL;
    }

    public String getGrouping() {
        return strGrouping;
    }

    /**
     * Copies the result of queryNames into a list so that reduce can remove entries by index.
     */
    private static List toList(ObjectName on, QueryExp query, ConnectionProxy connectionProxy) throws ConnectException {
        List retValue = new ArrayList();
        Set s = connectionProxy.queryNames(on, query);
        for (Object element : s) {
            retValue.add(element);
        }
        return retValue;
    }

    /**
     * Removes all whitespace, so " a = b " and "a=b" compare as equal.
     */
    private static String squeeze(String text) {
        StringBuffer work = new StringBuffer();
        char[] cArr = text.toCharArray();
        for (int i = 0; i < cArr.length; i++) {
            char c = cArr[i];
            if (!Character.isWhitespace(c)) {
                work.append(c);
            }
        }
        return work.toString();
    }

    /**
     * Works backwards so that removing an entry does not shift the indices still to be visited.
     * Both names and ignore strings are squeezed before matching. Empty ignore strings are
     * skipped, because they would match every name.
     */
    private static void reduce(String[] strIgnore, List objects) { // e.g. objects is List<ObjectName>
        List ignoreList = new ArrayList();
        for (int i = 0; i < strIgnore.length; i++) {
            ignoreList.add(squeeze(strIgnore[i]));
        }
        int index = objects.size() - 1;
        while (index >= 0) {
            String objectName = squeeze(objects.get(index).toString());
            int ii = ignoreList.size() - 1;
            while (ii >= 0) { // ignore string found in MBean name
                String strIgnoreEntry = (String) ignoreList.get(ii);
                if (strIgnoreEntry.length() > 0 && objectName.indexOf(strIgnoreEntry) >= 0) {
                    objects.remove(index);
                    break;
                }
                ii--;
            }
            index--;
        }
    }

    /**
     * query the JMX data model for Objects that match this definition and wrap them
     * (or the attributes matching the attribute path) for later use.
     * Wrappers are built only once until the cache is cleared; if this definition is a summary,
     * the wrappers are then grouped.
     * @param connectionProxy
     * @param strIgnore - list of objectnames to ignore - any MBeans found whose objectname contains any string in this list will be
     * discarded.  Use Strings like ",product=Apache_Kernel/" to ignore large chunks of Mbeans.
     */
    public void evaluateDefinition(ConnectionProxy connectionProxy, String[] strIgnore)
            throws InstanceNotFoundException,
            ConnectException {

        // Wrappers are built only while vecWrappers is null, which is its state at first use and
        // after clear(). Later calls reuse the cached list, which is kept only once complete.
        if (vecWrappers == null) {
            Vector wrappers = new Vector();

            ObjectName mbeanURL = null;
            List objects = null;

            try {
                mbeanURL = new ObjectName(strMBeanURL);
            } catch (MalformedObjectNameException e) {
                // A malformed pattern is reported in the same way as a pattern with no matches.
                throw new InstanceNotFoundException("FAIL - No instances found using " + strMBeanURL);
            }

            // Get all of the object names that match this definitions object name
            objects = toList(mbeanURL, null, connectionProxy); // objects is List<ObjectName>

            // Remove any object names that match "ignore" string(s)
            if (strIgnore != null) {
                reduce(strIgnore, objects);
            }

            // With an attribute path, one wrapper is made per matching attribute, so one MBean can
            // give several wrappers. Without a path, each MBean gives exactly one wrapper.
            for (ObjectName onThis : (List<ObjectName>) objects) {

                // Wrap each attribute object matching the attribute path
                if (hasAttributePath() && (connectionProxy != null)) {
                    List matchingAttributes = null;

                    try {
                        matchingAttributes = AttributePathUtils.getMatchingAttributesObjects(onThis, attributePath, connectionProxy);
                    } catch (AttributeNotFoundException e) {
                        // A single MBean without the attribute fails the whole definition, and
                        // nothing is cached.
                        throw new InstanceNotFoundException("FAIL - No instances found using " + strMBeanURL + attributePath.getFullAttributePath());
                    } catch (InstanceNotFoundException e) {
                        throw new InstanceNotFoundException("FAIL - No instances found using " + strMBeanURL);
                    }

                    // "matchingAttributes" can be null
                    if (matchingAttributes == null) {
                        throw new InstanceNotFoundException("FAIL - No instances found using " + strMBeanURL + attributePath.getFullAttributePath());
                    }
                    for (Object element : matchingAttributes) {
                        wrappers.add(new ObjectAttributeWrapper(onThis, element));
                    }

                } else {
                    ObjectNameWrapper wrapper = new ObjectNameWrapper(onThis);
                    wrappers.add(wrapper);
                }
            }
            vecWrappers = wrappers;
        }

        // group these wrappers if necessary
        if (isSummary()) {
            groupWrappers(connectionProxy);
        }
    }

    private void groupWrappers(ConnectionProxy connectionProxy)
            throws InstanceNotFoundException,
            ConnectException {
        if (vecWrappers == null) {
            return;
        }
        mapGroups = new HashMap();
        vecGroupNames = new Vector();

        String strProperty = null;

        if (hasGrouping()) {

            boolean bKey = true;
            boolean bAttribute = true;
            String strRest = strGrouping;

            // A leading ':' restricts grouping to a key property, a leading '.' to an attribute
            if (strGrouping.startsWith(".") || strGrouping.startsWith(":")) {
                bKey = strGrouping.startsWith(":");
                bAttribute = strGrouping.startsWith(".");
                strRest = strGrouping.substring(1);
            }

            for (Wrapper wrapper : (Vector<Wrapper>) vecWrappers) {
                strProperty = null;

                // If specified, evaluate as first key property
                if (bKey) {
                    strProperty = wrapper.getKeyProperty(strRest);
                }

                // Else evaluate as attribute
                if (null == strProperty && bAttribute) // if bKey and has strProperty value, then bAttribute is ignored
                {
                    try {
                        strProperty = wrapper.getAttribute(new AttributePath(strRest), connectionProxy).toString();
                    } catch (AttributeNotFoundException anfe) {
                        strProperty = null;
                    }
                }

                // Else something went wrong
                if (null == strProperty) {
                    // A single wrapper without the group value aborts the grouping, and mapGroups
                    // is left partly filled.
                    throw new InstanceNotFoundException("Cannot find group: " + strGrouping);
                }

                // Add wrapper to group
                GroupWrapper gWrapper = null;

                if (mapGroups.containsKey(strProperty)) {
                    // get existing GroupWrapper
                    gWrapper = (GroupWrapper) mapGroups.get(strProperty);

                } else {
                    // add group wrapper
                    gWrapper = new GroupWrapper(strProperty);
                    mapGroups.put(strProperty, gWrapper);
                    // vecGroupNames keeps groups in order of first appearance; getWrapper indexes
                    // into it, because the HashMap has no order.
                    vecGroupNames.add(strProperty);
                }

                gWrapper.addWrapper(wrapper);
            }

        } else {
            // Without a grouping value, all wrappers go into one group keyed by the empty string.
            GroupWrapper gWrapper = new GroupWrapper("");
            mapGroups.put("", gWrapper);
            vecGroupNames.add("");
            for (Wrapper wrapper : (Vector<Wrapper>) vecWrappers) {
                gWrapper.addWrapper(wrapper);
            }
        }
    }

    public String getStrAttributePath() {
        // Throws NullPointerException when no attribute path was set; use hasAttributePath first.
        return attributePath.toString();
    }

    /**
     * After grouping this counts groups, not wrappers, matching the indices getWrapper accepts in
     * summary mode.
     */
    public int numObjects() {
        if (mapGroups == null) {
            return (vecWrappers == null) ? 0 : vecWrappers.size();
        }
        return mapGroups.size();
    }

    public Wrapper getWrapper(int nIndex, ConnectionProxy connectionProxy)
            throws InstanceNotFoundException,
            ConnectException {
        if (vecWrappers == null) {
            evaluateDefinition(connectionProxy, null);
        }

        if (!isSummary()) {
            // Out-of-range indices return null in non-summary mode. In summary mode,
            // vecGroupNames.get throws instead.
            if (vecWrappers != null && nIndex < vecWrappers.size()) {
                return (Wrapper) vecWrappers.get(nIndex);
            }

            return null;

        } else {

            String groupname = (String) vecGroupNames.get(nIndex);

            if (null == groupname) {
                return null;
            }

            return (Wrapper) mapGroups.get(groupname);
        }
    }

    /**
     *
     * make sure that memory is reclaimed by forgetting the MBeans that this
     * caches information on; this information will be rebuilt next time the cache is used.
     * Some data is retained for diagnostic purposes
     *  - the URL that identifies the MBeans
     *  - the AttributePath that allows navigation to the JMX information from the MBean object
     *  - the Grouping attribute that enables grouping of Mbeans that share a common value
     *
     */
    public void clear() {
        // The collections are cleared as well as released. The URL, attribute path, grouping and
        // flags are kept, so the next use rebuilds from them.
        if (vecWrappers != null) {
            vecWrappers.clear();
        }

        vecWrappers = null;

        if (mapGroups != null) {
            mapGroups.clear();
        }

        mapGroups = null;

        if (vecGroupNames != null) {
            vecGroupNames.clear();
        }

        vecGroupNames = null;
    }
}

/*
 * Turns administrative snapshots from a JMS server (connections, bridges, routes, server info,
 * durables, queues, topics) into tables of backtick-delimited text rows for the samplers. Each
 * public format method fills the shared working array arrTable with a header row at index 0 and
 * one record per input item, sets filtered items to null, then copies the non-null rows into a
 * compact result array. All record text is assembled in the shared strBufRecord, and the timestamp
 * and decimal helpers reuse one StringBuffer and FieldPosition, so every entry point is a static
 * synchronized method locked on the class. When a sampler fails, formatError supplies the matching
 * header-only table instead.
 */
package com.belritia.e4jms.format;

import com.belritia.constants.Constants;
import com.belritia.e4jms.samplers.BridgesSampler;
import com.belritia.e4jms.samplers.ConnectionsSampler;
import com.belritia.e4jms.samplers.DurablesSampler;
import com.belritia.e4jms.samplers.EMSFilter;
import com.belritia.e4jms.samplers.QueuesSampler;
import com.belritia.e4jms.samplers.RoutesSampler;
import com.belritia.e4jms.samplers.ServerSampler;
import com.belritia.e4jms.samplers.TopicsSampler;
import com.belritia.e4jms.samplers.UserSummarySampler;
import com.tibco.tibjms.admin.BridgeInfo;
import com.tibco.tibjms.admin.BridgeTarget;
import com.tibco.tibjms.admin.ConnectionInfo;
import com.tibco.tibjms.admin.DurableInfo;
import com.tibco.tibjms.admin.QueueInfo;
import com.tibco.tibjms.admin.RouteInfo;
import com.tibco.tibjms.admin.ServerInfo;
import com.tibco.tibjms.admin.StatData;
import com.tibco.tibjms.admin.TopicInfo;
import com.tibco.tibjms.admin.VersionInfo;

import java.text.DecimalFormat;
import java.text.FieldPosition;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

import javax.jms.JMSException;
import javax.jms.Message;
import javax.jms.QueueBrowser;
import javax.jms.QueueSession;

/**
 * Static-only utility, so it implements Constants to get the shared pattern used to split the
 * server headings without qualifying it.
 */
public class FormatManager
implements Constants {
    /**
     * Private constructor, to prevent instantiation.
     */
    private FormatManager() {
    }

    /**
     * Pattern has no year, so a start time renders as weekday, month, day and 24-hour clock only;
     * SimpleDateFormat keeps mutable state, which is another reason callers go through the
     * synchronized methods.
     */
    private static final SimpleDateFormat timeStampFormat = new SimpleDateFormat("EEE MMM d HH:mm:ss");
    /**
     * Configured to at most two fraction digits in the static block, so 33.3333 becomes "33.33".
     */
    private static final DecimalFormat twoDigitFormat = new DecimalFormat();
    /**
     * Scratch output for getTimeStamp and twoDecimalPlaces; each call clears it first and returns
     * a new String copy, so the buffer can be reused on the next call.
     */
    private static final StringBuffer buffer = new StringBuffer();
    /**
     * Scratch record builder reused for every row; each record clears it before appending and
     * stores a new String copy, so later rows never alter earlier ones.
     */
    private static final StringBuffer strBufRecord = new StringBuffer();
    /**
     * Passed only because the format(Object, StringBuffer, FieldPosition) overloads require one;
     * no field position is read back.
     */
    private static final FieldPosition fieldPosition = new FieldPosition(0);
    /**
     * Column separator for every header and record row, and the character the header strings are
     * joined with.
     */
    private static final String DELIMITER = "`";
    /**
     * Single-element array holding the backtick-joined server heading line; only element 0 is
     * used.
     */
    private static final String[] sHeaders;
    /**
     * Server headings split into tokens; token i labels row i of the server table, and token 0 is
     * never used as a label.
     */
    private static final String[] arrServerHeadings;
    /**
     * Size of the server working table; it must be greater than the last heading index the server
     * format writes (19).
     */
    private static final int S_HEADERS_COUNT;
    /**
     * Each of these header arrays holds one backtick-joined header line at index 0, which becomes
     * row 0 of the matching table.
     */
    private static final String[] bHeaders;
    private static final String[] rHeaders;
    private static final String[] cHeaders;
    private static final String[] dHeaders;
    private static final String[] tHeaders;
    private static final String[] qHeaders;
    private static final String[] uHeaders;
    // Header-only tables, returned by formatError() when a sampler fails.
    private static String[] arrEmptyConnectionsTable;
    /**
     * Alias the header arrays themselves (see the static block), so each holds exactly one row.
     */
    private static String[] arrEmptyDurablesTable;
    private static String[] arrEmptyTopicsTable;
    private static String[] arrEmptyQueuesTable;
    /**
     * Unlike the others this is a separate "data`value" header, because the server table is
     * transposed into label/value pairs.
     */
    private static String[] arrEmptyServerTable;
    private static String[] arrEmptyBridgesTable;
    private static String[] arrEmptyRoutesTable;
    private static String[] arrEmptyUserSummaryTable;
    // Working table: headings as the first record, followed by one record per processed item.
    private static String[] arrTable;
    /**
     * Server state codes compared against ServerInfo.getState(); any other code leaves the state
     * value empty.
     */
    private static final int SERVER_STARTUP = 0;
    private static final int SERVER_RESTORING = 1;
    private static final int SERVER_STANDBY = 2;
    private static final int SERVER_FT_STANDBY = 3;
    private static final int SERVER_ACTIVE = 4;
    private static final int SERVER_SHUTDOWN = 5;
    /**
     * Unit suffixes appended after numeric values; each begins with a space, so a rate prints as
     * "12.5 bytes/sec".
     */
    private static final String PERCENT = " %";
    private static final String BYTESPERSEC = " bytes/sec";
    private static final String MSGSPERSEC = " msgs/sec";
    /**
     * Shown as the fill percentage when a destination has no byte limit (maxBytes of 0), avoiding
     * a division by zero.
     */
    private static final String ZERO = "0.00";
    /**
     * Shown as the maximum pending bytes when maxBytes is 0.
     */
    private static final String UNLIMITED = "unlimited";
    private static final String BYTES = " bytes";

    /**
     * Chooses the header-only table by comparing the sampler class by identity, so subclasses of
     * these samplers do not match. The array returned is the shared header array itself, not a
     * copy, so callers must not modify it. Any other class throws a RuntimeException.
     */
    public static synchronized String[] formatError(Class clazz) {
        String arrOut[] = null;
        if (clazz == ConnectionsSampler.class) {
            arrOut = arrEmptyConnectionsTable;
        } else if (clazz == DurablesSampler.class) {
            arrOut = arrEmptyDurablesTable;
        } else if (clazz == TopicsSampler.class) {
            arrOut = arrEmptyTopicsTable;
        } else if (clazz == QueuesSampler.class) {
            arrOut = arrEmptyQueuesTable;
        } else if (clazz == ServerSampler.class) {
            arrOut = arrEmptyServerTable;
        } else if (clazz == BridgesSampler.class) {
            arrOut = arrEmptyBridgesTable;
        } else if (clazz == RoutesSampler.class) {
            arrOut = arrEmptyRoutesTable;
        } else if (clazz == UserSummarySampler.class) {
            arrOut = arrEmptyUserSummaryTable;
        } else {
            throw new RuntimeException("Invalid infoType");
        }
        return (arrOut);
    }

    /**
     * Builds the per-user summary: each kept connection's ID is grouped under its user name, and
     * each user becomes one "user`count" row. For example, user a with connections 5 and 7 and
     * user b with connection 9 yield "a`2" and "b`1"; row order follows HashMap iteration, so it
     * is unspecified.
     */
    public static synchronized String[] format(EMSFilter filter, ConnectionInfo[] connections) {
        try {
            int row = 0;
            // One slot per connection plus the header; there can never be more users than
            // connections, so the summary rows always fit.
            int length = connections.length + 1;
            arrTable = new String[length];
            arrTable[row++] = uHeaders[0];
            Map hashmap = new HashMap();
            // The first pass writes no records for kept connections, so those slots stay null
            // until the second pass fills them from index 1.
            for (int i = 0; row < length; ++row, ++i) {
                String userName = connections[i].getUserName();
                if (ignoreRecord(userName, filter)) {
                    arrTable[row] = null;
                    continue;
                }
                String id = Long.toString(connections[i].getID());
                // A TreeSet per user means a repeated connection ID is counted once.
                if (hashmap.containsKey(userName)) {
                    Set set = (Set)hashmap.get(userName);
                    set.add(id);
                    continue;
                }
                Set set = new TreeSet();
                set.add(id);
                hashmap.put(userName, set);
            }
            StringBuffer stringBuffer = new StringBuffer();
            // Summary rows are written from index 1, overwriting slots from the first pass; slots
            // past the last user remain null and are dropped by the compaction below.
            int row1 = 1;
            for (Map.Entry entry : (Set<Map.Entry>) hashmap.entrySet()) {
                String s = (String)entry.getKey();
                Set set = (Set)entry.getValue();
                stringBuffer.append(s);
                stringBuffer.append(DELIMITER);
                stringBuffer.append(set.size());
                arrTable[row1++] = stringBuffer.toString();
                stringBuffer.delete(0, stringBuffer.length());
            }
        }
        catch (Exception ex) {
            // Printed rather than rethrown, so a failure still returns whatever rows were written
            // before it.
            ex.printStackTrace();
        }
            // Compaction copies only non-null slots, which removes filtered or unfilled rows; the
            // result is the header plus the built rows.
            ArrayList<String> a = new ArrayList<>();
            for (int row = 0; row < arrTable.length; ++row) {
                if (arrTable[row] == null) continue;
                a.add(arrTable[row]);
            }
            String out[] = a.toArray(new String[a.size()]);
            return (out);
    }

    /**
     * One record per connection, filtered on host name, with fifteen fields matching cHeaders.
     * Null strings become empty fields and booleans become "yes"/"no".
     */
    public static synchronized String[] format(ConnectionInfo[] connections, EMSFilter filter) {

        int length = connections.length + 1;
        // A fresh array starts every slot as null, so any row not reached because of an exception
        // is dropped later.
        arrTable = new String[length];
        // include the headers
        arrTable[0] = cHeaders[0];

        try {
            for (int row = 1, i = 0; row < length; ++row, ++i) {
                // A null host is filtered as an empty string, so the filter never receives null
                // here.
                if (ignoreRecord(connections[i].getHost() == null ? "" : connections[i].getHost(), filter)) {
                    arrTable[row] = null;
                    continue;
                }
                strBufRecord.delete(0, strBufRecord.length());
                strBufRecord.append(Long.toString(connections[i].getID())).append(DELIMITER);
                strBufRecord.append(connections[i].getHost() == null ? "" : connections[i].getHost()).append(DELIMITER);
                strBufRecord.append(connections[i].getUserName() == null ? "" : connections[i].getUserName()).append(DELIMITER);
                // Start time goes through the shared timestamp pattern, while up time is reported
                // in whole seconds by getTimeSince.
                strBufRecord.append(getTimeStamp(connections[i].getStartTime())).append(DELIMITER);
                strBufRecord.append(getTimeSince(connections[i].getUpTime())).append(DELIMITER);
                strBufRecord.append(connections[i].getType() == null ? "" : connections[i].getType()).append(DELIMITER);
                strBufRecord.append(connections[i].isAdmin() ? "yes" : "no").append(DELIMITER);
                strBufRecord.append(connections[i].getClientID() == null ? "" : connections[i].getClientID()).append(DELIMITER);
                strBufRecord.append(Long.toString(connections[i].getSessionCount())).append(DELIMITER);
                strBufRecord.append(Long.toString(connections[i].getConsumerCount())).append(DELIMITER);
                strBufRecord.append(Long.toString(connections[i].getProducerCount())).append(DELIMITER);
                VersionInfo versionInfo = connections[i].getVersionInfo();
                int major = versionInfo.getVersionMajor();
                int minor = versionInfo.getVersionMinor();
                int build = versionInfo.getVersionBuild();
                int update = versionInfo.getVersionUpdate();
                String sVersion = major + "." + minor + "." + build + "." + update;
                strBufRecord.append(sVersion).append(DELIMITER);
                strBufRecord.append(connections[i].isXA() ? "yes" : "no").append(DELIMITER);
                strBufRecord.append(connections[i].isFT() ? "yes" : "no").append(DELIMITER);
                strBufRecord.append(connections[i].isStarted() ? "yes" : "no");
                arrTable[row] = new String(strBufRecord);
            }
        }
        catch (Exception exception) {
            // on error, return the rows built so far
        }
        // Keeps the header and the rows built before any failure or filtering.
        ArrayList<String> a = new ArrayList<>();
        for (int row = 0; row < arrTable.length; ++row) {
            if (arrTable[row] == null) continue;
            a.add(arrTable[row]);
        }
        String out[] = a.toArray(new String[a.size()]);
        return (out);
    }

    /**
     * One record per bridge: name, source destination type, and the number of queue and topic
     * targets, filtered on bridge name.
     */
    public static synchronized String[] format(BridgeInfo[] bridges, EMSFilter filter) {
        int length = bridges.length + 1;
        arrTable = new String[length];
        arrTable[0] = bHeaders[0];
        try {
            for (int row = 1, i = 0; row < length; ++row, ++i) {
                if (ignoreRecord(bridges[i].getName() == null ? "" : bridges[i].getName(), filter)) {
                    arrTable[row] = null;
                    continue;
                }
                strBufRecord.delete(0, strBufRecord.length());
                // Only the filter check substitutes an empty string for a null name; here the name
                // is appended as is.
                strBufRecord.append(bridges[i].getName());
                strBufRecord.append(DELIMITER);
                // destination types: 1 = queue, 2 = topic
                int type = bridges[i].getType();
                if (type == 1) {
                    strBufRecord.append("queue");
                } else if (type == 2) {
                    strBufRecord.append("topic");
                } else {
                    strBufRecord.append("unknown");
                }
                strBufRecord.append(DELIMITER);
                // Targets are counted by the same type codes as the source; a target whose type is
                // neither 1 nor 2 is counted in neither column. For target types 1, 2, 1 and 3 the
                // record ends "2`1".
                int queueTargets = 0;
                int topicTargets = 0;
                int j;
                BridgeTarget[] targets = bridges[i].getTargets();
                for (j = 0; j < targets.length; ++j) {
                    if (targets[j].getType() == 1) {
                        ++queueTargets;
                        continue;
                    }
                    if (targets[j].getType() != 2) continue;
                    ++topicTargets;
                }
                strBufRecord.append(Integer.toString(queueTargets)).append(DELIMITER);
                strBufRecord.append(Integer.toString(topicTargets));
                arrTable[row] = new String(strBufRecord);
            }
        }
        catch (Exception exception) {}
        ArrayList<String> a = new ArrayList<>();
        for (int row1 = 0; row1 < arrTable.length; ++row1) {
            if (arrTable[row1] == null) continue;
            a.add(arrTable[row1]);
        }
        String[] out = a.toArray(new String[a.size()]);
        return (out);
    }

    /**
     * One record per route, filtered on route name: name, "connected" or "not connected", then the
     * URL.
     */
    public static synchronized String[] format(RouteInfo[] routes, EMSFilter filter) {
        int length = routes.length + 1;
        arrTable = new String[length];
        arrTable[0] = rHeaders[0];
        try {
            for (int row = 1, i = 0; row < length; ++row, ++i) {
                if (ignoreRecord(routes[i].getName() == null ? "" : routes[i].getName(), filter)) {
                    arrTable[row] = null;
                    continue;
                }
                strBufRecord.delete(0, strBufRecord.length());
                strBufRecord.append(routes[i].getName()).append(DELIMITER);
                strBufRecord.append(routes[i].isConnected() ? "connected" : "not connected").append(DELIMITER);
                strBufRecord.append(routes[i].getURL());
                arrTable[row] = new String(strBufRecord);
            }
        }
        catch (Exception exception) {
            // ignore
        }
        ArrayList<String> a = new ArrayList<>();
        for (int row1 = 0; row1 < arrTable.length; ++row1) {
            if (arrTable[row1] == null) continue;
            a.add(arrTable[row1]);
        }
        String[] out = a.toArray(new String[a.size()]);
        return (out);
    }

    /**
     * Builds a transposed server table: row 0 is "data`value" and row i is "heading i`value", for
     * headings 1 through 19 of arrServerHeadings.
     */
    public static synchronized String[] format(ServerInfo serverInfo, EMSFilter filter) {
        int i;
        int row;
        int length = S_HEADERS_COUNT;
        arrTable = new String[length];
        arrTable[0] = arrEmptyServerTable[0];
        try {
            // If the server name is filtered out, every slot including the header is nulled, so
            // the result is an empty array rather than a header-only table.
            if (ignoreRecord(serverInfo.getServerName() == null ? "" : serverInfo.getServerName(), filter)) {
                for (row = 0; row < length; ++row) {
                    arrTable[row] = null;
                }
            } else {
                // row always sits one past the slot just written: each record appends
                // arrServerHeadings[row++] and then stores into arrTable[row - 1], so heading
                // index and table row stay equal.
                row = 1;
                strBufRecord.delete(0, strBufRecord.length());
                strBufRecord.append(arrServerHeadings[row++]).append(DELIMITER);
                strBufRecord.append(serverInfo.getServerName());
                arrTable[row - 1] = new String(strBufRecord);
                strBufRecord.delete(0, strBufRecord.length());
                strBufRecord.append(arrServerHeadings[row++]).append(DELIMITER);
                int state = serverInfo.getState();
                // Codes 0 to 5 map to a readable state; any other code matches no case, leaving
                // the record as "state`" with an empty value.
                switch (state) {
                    case SERVER_STARTUP: {
                        strBufRecord.append("start-up");
                        break;
                    }
                    case SERVER_RESTORING: {
                        strBufRecord.append("restoring");
                        break;
                    }
                    case SERVER_STANDBY: {
                        strBufRecord.append("standby");
                        break;
                    }
                    case SERVER_FT_STANDBY: {
                        strBufRecord.append("fault tolerant standby");
                        break;
                    }
                    case SERVER_ACTIVE: {
                        strBufRecord.append("active");
                        break;
                    }
                    case SERVER_SHUTDOWN: {
                        strBufRecord.append("shut-down");
                        break;
                    }
                }
                arrTable[row - 1] = new String(strBufRecord);
                strBufRecord.delete(0, strBufRecord.length());
                strBufRecord.append(arrServerHeadings[row++]).append(DELIMITER);
                strBufRecord.append(Integer.toString(serverInfo.getTopicCount()));
                arrTable[row - 1] = new String(strBufRecord);
                strBufRecord.delete(0, strBufRecord.length());
                strBufRecord.append(arrServerHeadings[row++]).append(DELIMITER);
                strBufRecord.append(Integer.toString(serverInfo.getQueueCount()));
                arrTable[row - 1] = new String(strBufRecord);
                strBufRecord.delete(0, strBufRecord.length());
                strBufRecord.append(arrServerHeadings[row++]).append(DELIMITER);
                strBufRecord.append(Integer.toString(serverInfo.getDurableCount()));
                arrTable[row - 1] = new String(strBufRecord);
                strBufRecord.delete(0, strBufRecord.length());
                strBufRecord.append(arrServerHeadings[row++]).append(DELIMITER);
                strBufRecord.append(Integer.toString(serverInfo.getConnectionCount()));
                arrTable[row - 1] = new String(strBufRecord);
                strBufRecord.delete(0, strBufRecord.length());
                strBufRecord.append(arrServerHeadings[row++]).append(DELIMITER);
                strBufRecord.append(Long.toString(serverInfo.getPendingMessageCount()));
                arrTable[row - 1] = new String(strBufRecord);
                strBufRecord.delete(0, strBufRecord.length());
                strBufRecord.append(arrServerHeadings[row++]).append(DELIMITER);
                strBufRecord.append(Long.toString(serverInfo.getPendingMessageSize()));
                strBufRecord.append(BYTES);
                arrTable[row - 1] = new String(strBufRecord);
                strBufRecord.delete(0, strBufRecord.length());
                strBufRecord.append(arrServerHeadings[row++]).append(DELIMITER);
                strBufRecord.append(Long.toString(serverInfo.getSyncDBSize()));
                strBufRecord.append(BYTES);
                arrTable[row - 1] = new String(strBufRecord);
                strBufRecord.delete(0, strBufRecord.length());
                strBufRecord.append(arrServerHeadings[row++]).append(DELIMITER);
                strBufRecord.append(Long.toString(serverInfo.getAsyncDBSize()));
                strBufRecord.append(BYTES);
                arrTable[row - 1] = new String(strBufRecord);
                strBufRecord.delete(0, strBufRecord.length());
                strBufRecord.append(arrServerHeadings[row++]).append(DELIMITER);
                // Rates are appended as the raw numbers returned, without the two-digit rounding
                // used for the percentage below.
                strBufRecord.append(serverInfo.getInboundBytesRate());
                strBufRecord.append(BYTESPERSEC);
                arrTable[row - 1] = new String(strBufRecord);
                strBufRecord.delete(0, strBufRecord.length());
                strBufRecord.append(arrServerHeadings[row++]).append(DELIMITER);
                strBufRecord.append(serverInfo.getOutboundBytesRate());
                strBufRecord.append(BYTESPERSEC);
                arrTable[row - 1] = new String(strBufRecord);
                strBufRecord.delete(0, strBufRecord.length());
                strBufRecord.append(arrServerHeadings[row++]).append(DELIMITER);
                strBufRecord.append(serverInfo.getInboundMessageRate());
                strBufRecord.append(MSGSPERSEC);
                arrTable[row - 1] = new String(strBufRecord);
                strBufRecord.delete(0, strBufRecord.length());
                strBufRecord.append(arrServerHeadings[row++]).append(DELIMITER);
                strBufRecord.append(serverInfo.getOutboundMessageRate());
                strBufRecord.append(MSGSPERSEC);
                arrTable[row - 1] = new String(strBufRecord);
                strBufRecord.delete(0, strBufRecord.length());
                strBufRecord.append(arrServerHeadings[row++]).append(DELIMITER);
                // Up time is reported in whole seconds, truncated.
                strBufRecord.append(getTimeSince(serverInfo.getUpTime()));
                arrTable[row - 1] = new String(strBufRecord);
                long maxMessageMemory = serverInfo.getMaxMsgMemory();
                strBufRecord.delete(0, strBufRecord.length());
                strBufRecord.append(arrServerHeadings[row++]).append(DELIMITER);
                // A maximum of 0 is shown as "Unlimited"; the same 0 later selects "N/A" for the
                // percentage.
                if (maxMessageMemory == 0L) {
                    strBufRecord.append("Unlimited");
                } else {
                    strBufRecord.append(Long.toString(maxMessageMemory));
                    strBufRecord.append(BYTES);
                }
                arrTable[row - 1] = strBufRecord.toString();
                long usedMessageMemory = serverInfo.getMsgMem();
                strBufRecord.delete(0, strBufRecord.length());
                strBufRecord.append(arrServerHeadings[row++]).append(DELIMITER);
                strBufRecord.append(Long.toString(usedMessageMemory));
                strBufRecord.append(BYTES);
                arrTable[row - 1] = new String(strBufRecord);
                strBufRecord.delete(0, strBufRecord.length());
                strBufRecord.append(arrServerHeadings[row++]).append(DELIMITER);
                // Three cases: nothing used prints "0"; a used amount with no maximum prints
                // "N/A", avoiding a division by zero; otherwise used/max*100 is rounded to two
                // places, so 256 of 1024 bytes gives "25 %".
                if (usedMessageMemory == 0L) {
                    strBufRecord.append(Long.toString(usedMessageMemory));
                } else if (maxMessageMemory == 0L) {
                    strBufRecord.append("N/A");
                } else {
                    strBufRecord.append(twoDecimalPlaces((double)usedMessageMemory / maxMessageMemory * 100.0));
                    strBufRecord.append(PERCENT);
                }
                arrTable[row - 1] = new String(strBufRecord);
                strBufRecord.delete(0, strBufRecord.length());
                strBufRecord.append(arrServerHeadings[row++]).append(DELIMITER);
                // The version record relies on VersionInfo.toString() rather than joining the
                // parts as the connection table does.
                VersionInfo versionInfo = serverInfo.getVersionInfo();
                strBufRecord.append(versionInfo.toString());
                arrTable[row - 1] = new String(strBufRecord);
            }
        }
        catch (Exception exception) {
            // ignore
        }
        ArrayList<String> a = new ArrayList<>();
        for (i = 0; i < arrTable.length; ++i) {
            if (arrTable[i] == null) continue;
            a.add(arrTable[i]);
        }
        String[] out = a.toArray(new String[a.size()]);
        return (out);
    }

    /**
     * One record per durable subscriber, filtered on durable name, with nine fields matching
     * dHeaders.
     */
    public static synchronized String[] format(DurableInfo[] displayDurables, EMSFilter filter) {
        int length = displayDurables.length + 1;
        arrTable = new String[length];
        arrTable[0] = dHeaders[0];
        try {
            for (int row = 1, i = 0; row < length; ++row, ++i) {
                if (ignoreRecord(displayDurables[i].getDurableName() == null ? "" : displayDurables[i].getDurableName(), filter)) {
                    arrTable[row] = null;
                    continue;
                }
                strBufRecord.delete(0, strBufRecord.length());
                strBufRecord.append(displayDurables[i].getDurableName() == null ? "" : displayDurables[i].getDurableName()).append(DELIMITER);
                strBufRecord.append(displayDurables[i].getTopicName() == null ? "" : displayDurables[i].getTopicName()).append(DELIMITER);
                strBufRecord.append(Boolean.toString(displayDurables[i].isActive())).append(DELIMITER);
                strBufRecord.append(Long.toString(displayDurables[i].getPendingMessageCount())).append(DELIMITER);
                strBufRecord.append(Long.toString(displayDurables[i].getPendingMessageSize())).append(DELIMITER);
                strBufRecord.append(displayDurables[i].getUserName() == null ? "" : displayDurables[i].getUserName()).append(DELIMITER);
                strBufRecord.append(displayDurables[i].getClientID() == null ? "" : displayDurables[i].getClientID()).append(DELIMITER);
                strBufRecord.append(Long.toString(displayDurables[i].getConsumerID())).append(DELIMITER);
                // The receiveOwnMsgs column is the inverse of the no-local flag: with no-local
                // enabled the subscriber does not get its own messages, so "no" is shown.
                strBufRecord.append(displayDurables[i].isNoLocalEnabled() ? "no" : "yes");
                arrTable[row] = new String(strBufRecord);
            }
        }
        catch (Exception exception) {
            // ignore
        }
        ArrayList<String> a = new ArrayList<>();
        for (int row = 0; row < arrTable.length; ++row) {
            if (arrTable[row] == null) continue;
            a.add(arrTable[row]);
        }
        String out[] = a.toArray(new String[a.size()]);
        return (out);
    }

    /**
     * One record per queue, filtered on queue name, with twenty-five fields matching qHeaders.
     * When showLastMessageStats is true, two extra header columns are added and each kept queue is
     * browsed through the session to find its last message, timed against
     * timeOfMostRecentStatsRefresh.
     */
    public static synchronized String[] format(boolean showLastMessageStats, QueueInfo[] queues, EMSFilter filter, QueueSession session, long timeOfMostRecentStatsRefresh) {
        int length = queues.length + 1;
        arrTable = new String[length];
        arrTable[0] = qHeaders[0];
        if (showLastMessageStats) {
            // The header is extended once, before any records, so it lines up with the extra
            // fields appended at the end of each record.
            arrTable[0] += "`lastMessageReceivedOn`secondsSinceLastMessage";
        }
        try {
            for (int row = 1, i = 0; row < length; ++row, ++i) {
                if (ignoreRecord(queues[i].getName() == null ? "" : queues[i].getName(), filter)) {
                    arrTable[row] = null;
                    continue;
                }
                strBufRecord.delete(0, strBufRecord.length());
                strBufRecord.append(queues[i].getName() == null ? "" : queues[i].getName()).append(DELIMITER);
                strBufRecord.append(queues[i].getDescription() == null ? "" : queues[i].getDescription()).append(DELIMITER);
                strBufRecord.append(Integer.toString(queues[i].getConsumerCount())).append(DELIMITER);
                strBufRecord.append(Long.toString(queues[i].getPendingMessageCount())).append(DELIMITER);
                // With no byte limit the fill percentage is "0.00 %"; otherwise it is pending
                // bytes over maxBytes times 100, appended as the raw double, so 1 of 3 bytes
                // prints "33.33333333333333 %".
                if (queues[i].getMaxBytes() == 0L) {
                    strBufRecord.append(ZERO);
                    strBufRecord.append(PERCENT);
                    strBufRecord.append(DELIMITER);
                } else {
                    double percent = (double)queues[i].getPendingMessageSize() / (double)queues[i].getMaxBytes() * 100.0;
                    strBufRecord.append(percent);
                    strBufRecord.append(PERCENT);
                    strBufRecord.append(DELIMITER);
                }
                // Inbound and outbound statistics are fetched once and reused for both the rate
                // and total columns.
                StatData si = queues[i].getInboundStatistics();
                StatData so = queues[i].getOutboundStatistics();
                strBufRecord.append(si.getByteRate()).append(BYTESPERSEC).append(DELIMITER);
                strBufRecord.append(so.getByteRate()).append(BYTESPERSEC).append(DELIMITER);
                strBufRecord.append(si.getMessageRate()).append(MSGSPERSEC).append(DELIMITER);
                strBufRecord.append(so.getMessageRate()).append(MSGSPERSEC).append(DELIMITER);
                strBufRecord.append(Long.toString(queues[i].getPendingMessageSize())).append(DELIMITER);
                strBufRecord.append(queues[i].getMaxBytes() == 0L ? UNLIMITED : Long.toString(queues[i].getMaxBytes())).append(DELIMITER);
                strBufRecord.append(queues[i].getMaxMsgs()).append(DELIMITER);
                strBufRecord.append(queues[i].isGlobal() ? "yes" : "no").append(DELIMITER);
                // Reported as imported when the queue has at least one import transport.
                strBufRecord.append(queues[i].getImportTransports().length > 0 ? "yes" : "no").append(DELIMITER);
                strBufRecord.append(queues[i].isExclusive() ? "yes" : "no").append(DELIMITER);
                strBufRecord.append(queues[i].isTemporary() ? "yes" : "no").append(DELIMITER);
                // The isDynamic column is the inverse of isStatic.
                strBufRecord.append(queues[i].isStatic() ? "no" : "yes").append(DELIMITER);
                strBufRecord.append(Long.toString(queues[i].getDeliveredMessageCount())).append(DELIMITER);
                strBufRecord.append(Long.toString(queues[i].getInTransitMessageCount())).append(DELIMITER);
                strBufRecord.append(queues[i].isRouteConnected() ? "yes" : "no").append(DELIMITER);
                strBufRecord.append(Integer.toString(queues[i].getMaxRedelivery())).append(DELIMITER);
                strBufRecord.append(si.getTotalBytes()).append(DELIMITER);
                strBufRecord.append(so.getTotalBytes()).append(DELIMITER);
                strBufRecord.append(si.getTotalMessages()).append(DELIMITER);
                strBufRecord.append(so.getTotalMessages());
                if (showLastMessageStats) {
                    // This browses the entire queue, so its cost grows with queue depth and it
                    // runs once per kept queue.
                    LastMessageStats stats = getStatsForMostRecentMessage(session, queues[i], timeOfMostRecentStatsRefresh);
                    strBufRecord.append(DELIMITER).append(stats.strDateOfMessage).append(DELIMITER).append(stats.longSecondsElapsed).append(DELIMITER);
                }
                arrTable[row] = new String(strBufRecord);
            }
        } catch (Exception exception) {
            // Printed rather than rethrown, so the rows built before the failure are still
            // returned.
            exception.printStackTrace();
        }

        ArrayList<String> a = new ArrayList<>();
        for (int row = 0; row < arrTable.length; ++row) {
            if (arrTable[row] == null) continue;
            a.add(arrTable[row]);
        }
        String out[] = a.toArray(new String[a.size()]);
        return out;
    }

    // Browses the whole queue to find its most recent message.
    private static LastMessageStats getStatsForMostRecentMessage(QueueSession session, QueueInfo queue, long timeOfMostRecentStatsRefresh) {
        String queueName = queue.getName();
        long longSecondsElapsed = 0;
        String strDateOfMessage = "N/A";
        QueueBrowser browser = null;
        try {
            browser = session.createBrowser(session.createQueue(queueName));
            Message message = null;
            // Only the last element is kept; earlier messages are read and discarded.
            for (Enumeration e = browser.getEnumeration(); e.hasMoreElements();) {
                message = (Message) e.nextElement();
            }
            if (message != null) {
                long jmsTimestamp = message.getJMSTimestamp();
                long messageAge = timeOfMostRecentStatsRefresh - jmsTimestamp;
                // Integer division truncates, so an age of 59,999 ms reports 59 seconds.
                longSecondsElapsed = messageAge / 1000;
                strDateOfMessage = new Date(jmsTimestamp).toString();
            }
        } catch (JMSException jmse) {
            longSecondsElapsed = 0;
        } finally {
            // The browser is closed on every path, including after a JMSException; a failure while
            // closing is ignored so the computed values are still returned.
            if (browser != null) {
                try {
                    browser.close();
                }
                catch (JMSException jmse) {
                }
            }
        }
        LastMessageStats stats = new LastMessageStats();
        stats.longSecondsElapsed = longSecondsElapsed;
        stats.strDateOfMessage = strDateOfMessage;
        return stats;
    }

    /**
     * Result holder for getStatsForMostRecentMessage: seconds since the newest message and that
     * message's date text, or "N/A".
     */
    static class LastMessageStats {
        long longSecondsElapsed;
        String strDateOfMessage;
    }

    /**
     * One record per topic, filtered on topic name, with twenty-four fields matching tHeaders.
     */
    public static synchronized String[] format(TopicInfo[] topics, EMSFilter filter) {
        int length = topics.length + 1;
        arrTable = new String[length];
        arrTable[0] = tHeaders[0];
        try {
            for (int row = 1, i = 0; row < length; ++row, ++i) {
                if (ignoreRecord(topics[i].getName() == null ? "" : topics[i].getName(), filter)) {
                    arrTable[row] = null;
                    continue;
                }
                strBufRecord.delete(0, strBufRecord.length());
                strBufRecord.append(topics[i].getName() == null ? "" : topics[i].getName()).append(DELIMITER);
                strBufRecord.append(topics[i].getDescription() == null ? "" : topics[i].getDescription()).append(DELIMITER);
                strBufRecord.append(Integer.toString(topics[i].getConsumerCount())).append(DELIMITER);
                strBufRecord.append(Integer.toString(topics[i].getActiveDurableCount())).append(DELIMITER);
                strBufRecord.append(Integer.toString(topics[i].getDurableCount())).append(DELIMITER);
                strBufRecord.append(Long.toString(topics[i].getPendingMessageCount())).append(DELIMITER);
                // Unlike the queue table, the fill percentage here is rounded to two places, so 1
                // of 3 bytes prints "33.33 %"; a zero limit prints "0.00 %".
                strBufRecord.append(topics[i].getMaxBytes() == 0L ? ZERO : twoDecimalPlaces((double)topics[i].getPendingMessageSize() / topics[i].getMaxBytes() * 100)).append(PERCENT).append(DELIMITER);
                StatData si = topics[i].getInboundStatistics();
                StatData so = topics[i].getOutboundStatistics();
                strBufRecord.append(si.getByteRate()).append(BYTESPERSEC).append(DELIMITER);
                strBufRecord.append(so.getByteRate()).append(BYTESPERSEC).append(DELIMITER);
                strBufRecord.append(si.getMessageRate()).append(MSGSPERSEC).append(DELIMITER);
                strBufRecord.append(so.getMessageRate()).append(MSGSPERSEC).append(DELIMITER);
                strBufRecord.append(Long.toString(topics[i].getPendingMessageSize())).append(DELIMITER);
                strBufRecord.append(topics[i].getMaxBytes() == 0L ? UNLIMITED : Long.toString(topics[i].getMaxBytes())).append(DELIMITER);
                strBufRecord.append(topics[i].getMaxMsgs()).append(DELIMITER);
                strBufRecord.append(topics[i].isGlobal() ? "yes" : "no").append(DELIMITER);
                // Export and import columns are each "yes" when the matching transport array is
                // non-empty.
                strBufRecord.append(topics[i].getExportTransports().length > 0 ? "yes" : "no").append(DELIMITER);
                strBufRecord.append(topics[i].getImportTransports().length > 0 ? "yes" : "no").append(DELIMITER);
                strBufRecord.append(topics[i].isTemporary() ? "yes" : "no").append(DELIMITER);
                // As for queues, the isDynamic column is the inverse of isStatic.
                strBufRecord.append(topics[i].isStatic() ? "no" : "yes").append(DELIMITER);
                strBufRecord.append(Integer.toString(topics[i].getSubscriberCount())).append(DELIMITER);
                strBufRecord.append(si.getTotalBytes()).append(DELIMITER);
                strBufRecord.append(so.getTotalBytes()).append(DELIMITER);
                strBufRecord.append(si.getTotalMessages()).append(DELIMITER);
                strBufRecord.append(so.getTotalMessages());
                arrTable[row] = new String(strBufRecord);
            }
        }
        catch (Exception exception) {
            // ignore
        }
        ArrayList<String> a = new ArrayList<>();
        for (int row = 0; row < arrTable.length; ++row) {
            if (arrTable[row] == null) continue;
            a.add(arrTable[row]);
        }
        String out[] = a.toArray(new String[a.size()]);
        return (out);
    }

    /**
     * Decides whether a record is dropped by its name. A null filter keeps everything; a regex
     * filter acts as an include list, dropping names it does not match; any other filter acts as
     * an exclude list, dropping names it does match.
     */
    private static boolean ignoreRecord(String name, EMSFilter filter) {
        if (filter == null) {
            return false;
        }
        return filter.isRegexFilter() ? !filter.match(name) : filter.match(name);
    }

    /**
     * Formats epoch milliseconds with the shared pattern into the shared buffer and returns a
     * copy; callers must hold the class lock, which every public caller does.
     */
    private static String getTimeStamp(long time) {
        buffer.delete(0, buffer.length());
        return new String(timeStampFormat.format(new Date(time), buffer, fieldPosition));
    }

    /**
     * Converts milliseconds to whole seconds as text, truncating, so 90,500 becomes "90".
     */
    private static String getTimeSince(long time) {
        return Long.toString(time / 1000L);
    }

    /**
     * Formats with at most two fraction digits using the shared buffer and returns a copy; it is
     * called only from synchronized methods.
     */
    private static String twoDecimalPlaces(Double value) {
        buffer.delete(0, buffer.length());
        return new String(twoDigitFormat.format(value, buffer, fieldPosition));
    }

    static {
        // Must run before any format call, because the header constants and the server heading
        // split are set only here.
        twoDigitFormat.setMaximumFractionDigits(2);
        sHeaders = new String[]{"name`server`state`topics`queues`durables`connections`pendingMsg`pendingMsgSize`synchStorage`asynchStorage`inboundBytesRate`outboundBytesRate`inboundMsgRate`outboundMsgRate`uptime`maxMsgMemSize`usedMsgMemSize`percentUsedMsgMem`version"};
        // The server heading line is split with the Constants pattern; the number of tokens fixes
        // S_HEADERS_COUNT and therefore the server table size.
        arrServerHeadings = SPACED_BACKTIC_PATTERN.split(sHeaders[0], 0);
        S_HEADERS_COUNT = arrServerHeadings.length;
        bHeaders = new String[]{"name`source`queueTargets`topicTargets"};
        rHeaders = new String[]{"route`status`URL"};
        cHeaders = new String[]{"connectionID`hostname`username`startTime`upTime`type`isAdmin`clientID`sessionCount`consumerCount`producerCount`clientVersion`isXA`isFT`isStarted"};
        dHeaders = new String[]{"name`topicName`isActive`pendingMsgs`pendingMsgSize`userName`clientID`consumerID`receiveOwnMsgs"};
        tHeaders = new String[]{"name`description`activeConsumers`activeDurables`numDurables`queuedMsgs`percentFull`bytesIncoming`bytesOutgoing`msgsIncoming`msgsOutgoing`currentPendingBytes`maxPendingBytes`maxPendingMsgs`isGlobal`isExported`isImported`isTemporary`isDynamic`subscribers`totalInboundBytes`totalOutboundBytes`totalIncomingMsgs`totalOutgoingMsgs"};
        qHeaders = new String[]{"name`description`activeConsumers`queuedMsgs`percentFull`bytesIncoming`bytesOutgoing`msgsIncoming`msgsOutgoing`currentPendingBytes`maxPendingBytes`maxPendingMsgs`isGlobal`isImported`isExclusive`isTemporary`isDynamic`unackedClientMsgCount`unackedRoutedMsgCount`isRouteConnected`maxRedelivery`totalInboundBytes`totalOutboundBytes`totalIncomingMsgs`totalOutgoingMsgs"};
        uHeaders = new String[]{"user`connections"};
        // Error tables reuse the header arrays directly, so an error table for a sampler is
        // exactly its header row.
        arrEmptyConnectionsTable = cHeaders;
        arrEmptyDurablesTable = dHeaders;
        arrEmptyTopicsTable = tHeaders;
        arrEmptyQueuesTable = qHeaders;
        arrEmptyBridgesTable = bHeaders;
        arrEmptyRoutesTable = rHeaders;
        arrEmptyUserSummaryTable = uHeaders;
        // The server error table gets its own "data`value" header, matching row 0 of the
        // transposed server table rather than sHeaders.
        arrEmptyServerTable = new String[]{"data`value"};
    }
}

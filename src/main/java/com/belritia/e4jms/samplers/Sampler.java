/*
 * Samples one EMS view by handing a Samplable lifecycle to a static dispatcher. The constructor
 * reads the config map, builds the command names and creates the view and headlines, then builds
 * the ordered server list; any failure in those steps is shown as an error table instead. Each
 * doSample walks the servers in order (primary, then backups) and skips standby servers. It
 * dispatches the table, status and count headlines from the first active server, or FAIL text when
 * something goes wrong. Subclasses are told apart with instanceof to pick queue, topic or
 * connection data.
 */
package com.belritia.e4jms.samplers;

import com.belritia.constants.Constants;
import com.belritia.e4jms.tibcojms.ConnectionData;
import com.belritia.e4jms.tibcojms.EMSSamplerSettings;
import com.belritia.e4jms.tibcojms.TibcoConnection;
import com.belritia.e4jms.tibcojms.TibcoConnectionException;
import com.belritia.e4jms.tibcojms.TibcoConnectionFactory;
import com.belritia.e4jms.tibcojms.TibcoTimeoutException;
import com.belritia.geneos.probe.log.LogModule;
import com.belritia.geneos.probe.log.LogSetting;
import com.belritia.geneos.probe.log.ProbeLogger;
import com.belritia.launchpad.Dispatchable;
import com.belritia.launchpad.Samplable;
import com.belritia.utilities.DebugSettings;

import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Properties;

public class Sampler implements Samplable, Constants {
	
	
	/* this variable controls whether message statistics are sampled
	 */
	private boolean bShowMessageStats = false;


	/**
	 * True only in single-host mode; it picks SIMPLE_MESSAGE over COMPLEX_MESSAGE in failure text.
	 */
	private boolean bMonitorSingleServer;
	/**
	 * Index 0 is the primary, followed by the backups in configured order; it stays null until
	 * readAllBusinessValues has run.
	 */
	private ConnectionData[] knownServers;

	private String strSamplerName;
	private String strManagedEntityName;
	// Sampler names with type now used for the View name:
	private String strViewName;
	private String strGroupName;
	/**
	 * Loaded from JCLASS; it selects the table layout for both real and empty error tables.
	 */
	private Class  theClass;
	/**
	 * After readPresentationLogic this holds the class simple name minus its last seven
	 * characters, e.g. "Topics", which names the total headline.
	 */
	private String strPluginType;
	/**
	 * Last table dispatched; it is replaced on each success or error.
	 */
	private String[] arrTable;
	private String strUpdateTable;
	private String strUpdateHeadline;
	private String strAddHeadline;
	/**
	 * Taken from emsSamplerConfig and passed to every table fetch.
	 */
	private EMSFilter emsFilter;
	
	private String strHeadLineName;
	private String strHeadLineData;

	/**
	 * Set when DEBUG lists FAILOVER; it gates all logDebug output.
	 */
	private boolean bIsFailoverDebugEnabled;


	/**
	 * Shared buffer used for building strings.
	 * Cleared and rebuilt rather than recreating
	 * strings and buffers.
	 */
	private final StringBuffer strBuf = new StringBuffer();

	/**
	 * Common command prefix, built during the object's constructor.
	 */
	private final StringBuffer strBufCommon = new StringBuffer();	

	/**
	 * Shared by every Sampler instance: it is set from the first map that supplies a "Dispatcher"
	 * and is not replaced afterwards.
	 */
	protected static Dispatchable dispatcher;

	private static final String SAMPLER = "Sampler";
	private static final String SIMPLE_MESSAGE = "FAIL - Cannot connect to JMS server on ";
	private static final String COMPLEX_MESSAGE = "FAIL - Primary and back-up servers unavailable ";
	private static final String SERVER = "Server";
	private static final String TOTAL = "total";
	private static final String SAMPLING_STATUS = "samplingStatus";
	private static final String MISSING_SAMPLER_NAME_ERROR = "FAIL - Sampler name was not specified";
	private static final String E4JMS = "E4JMS";
	private static final String MISSING_SAMPLER_TYPE_ERROR = "FAIL - Sampler type was not specified";	
	private static final String MISSING_PRIMARY_SERVER_ERROR = "FAIL - No primary server was defined";
	private static final String MISSING_BACKUP_SERVERS_ERROR = "FAIL - No backup servers were defined";
	private static final String MISSING_HOSTNAME_ERROR = "FAIL - No hostname was defined";
	private static final String MISSING_USERNAME_ERROR = "FAIL - No username was defined";
	private static final String MISSING_PASSWORD_ERROR = "FAIL - No password was defined";
	private static final String BAD_PREFIX_ERROR = "FAIL - Sampler type does not start with correct prefix";
	private static final String BAD_SUFFIX_ERROR = "FAIL - Sampler type does not end with correct suffix";
	private static final String PREMATURE_DELIMITER_ERROR = "FAIL - Sampler type has premature delimiter";
	private static final String BELATED_DELIMITER_ERROR = "FAIL - Sampler type has belated delimiter";
	private static final int INVALID_MODE = 0;
	private static final int SINGLE_SERVER_MODE = 1;
	
	private static final int BACKUP_SERVER_MODE = 2;
	
	
	private static final String SHOW_MESSAGE_STATS ="SHOW_MESSAGE_STATS";
	
	
	/**
	 * Config wrapper built first in the constructor; it supplies emsFilter.
	 */
	private EMSSamplerConfig emsSamplerConfig;


	/**
	 * Order matters: readPresentationLogic sets the names and dispatcher that the command strings,
	 * view and headlines use, and the headlines need strAddHeadline from buildAllOfXmlRpcCommands.
	 * The server list is read last.
	 */
	@SuppressWarnings("rawtypes")
	public Sampler(final Map map) {		
		try {
			emsSamplerConfig = new EMSSamplerConfig(map);
			readPresentationLogic(map);							
			final DebugSettings debug = new DebugSettings(map);
			if (debug.has("BUILD-TESTCASE")) {
				dumpTestCaseToFile(map);
			}
			buildAllOfXmlRpcCommands();			
			buildAndPublishEmptyView();
			buildAndDispatchHeadline();			
			readAllBusinessValues(map);						
		} catch (Exception e) {
			// The primary host is appended with no separator, and only when knownServers was
			// already built, which means the failure came late in readAllBusinessValues.
			String errorText = e.toString();
			if (knownServers != null) {
				errorText += knownServers[0].getHostname();
			}
			dispatchErrorTableAndHeadlineToView(errorText);
		}
	}


	/**
	 * Asks the first server that accepts a connection; it returns an empty list rather than null
	 * when none does.
	 */
	public List getMessageInfoOn(final String name) {
		final TibcoConnection conn = locateSuitableConnection();
		List vec = null;
		if (conn != null) {
			vec = conn.getMessageInfoOn(name);
		} else {
			vec = new ArrayList();
		}
		return vec;
	}


	/**
	 * Same lookup as getMessageInfoOn, but for subscribers; the list comes back empty when no
	 * server connects.
	 */
	public List getSubscribersOn(final String name) {
		final TibcoConnection conn = locateSuitableConnection();
		List vec = null;
		if (conn != null) {
			vec = conn.getSubscribersOn(name);
		} else {
			vec = new ArrayList();
		}
		return vec;
	}
	
	/* Returns a connection to the first known server that can be
	 * connected to, or null; used by subclasses for menu commands.
	 */
	private TibcoConnection locateSuitableConnection(){
		// These fill the factory's two boolean arguments; doSample puts its message-stats flags in
		// the same positions.
		final boolean ONLY_GET_QUEUE_INFO = this instanceof QueuesSampler;
		final boolean ONLY_GET_TOPIC_INFO = this instanceof TopicsSampler;


		TibcoConnection conn = null;
		int i = 0;
		// Returns the first connection the factory hands back without throwing, without any
		// standby check. If every server fails, conn is null.
		while(i < knownServers.length) {
			try {
				conn = TibcoConnectionFactory.
				getConnection(knownServers[i], ONLY_GET_QUEUE_INFO, ONLY_GET_TOPIC_INFO);
			} catch (Exception e) {
				conn = null;
				i++;
				continue;
			}
			break;
		}

		return conn;
	}


	/**
	 * Tries servers in order and returns after the first active one dispatches its table. If every
	 * server is standby, nothing is dispatched this pass; otherwise the view keeps the last error.
	 * Example: primary standby, backup active: i=0 is skipped, i=1 is dispatched.
	 */
	public synchronized void doSample() {
		TibcoConnection conn = null;



		int i = 0;
		while(knownServers != null && i < knownServers.length) {
			try {
				/*
				 *  Determines if Sampler instance is a QueuesSampler. 
				 *  Used to flag whether we should attempt to collect full queue info.
				 */
				final boolean ONLY_GET_QUEUE_INFO = this instanceof QueuesSampler;
				/*
				 *  Determines if Sampler instance is a TopicsSampler. 
				 *  Used to flag whether we should attempt to collect full topic info.
				 */
				final boolean ONLY_GET_TOPIC_INFO = this instanceof TopicsSampler;
				/* checks whether this is a connection type of sampler
				 */
				final boolean ONLY_GET_CONN_INFO = this instanceof ConnectionsSampler;
				/* determines whether message stats shall be sampled from EMS
				 */
				final boolean GET_QUEUE_MESSAGESTATS = bShowMessageStats && ONLY_GET_QUEUE_INFO;
				// Stats are requested only when enabled and the sampler is a queue or topic type,
				// so a ConnectionsSampler passes false for both.
				final boolean GET_TOPIC_MESSAGESTATS = bShowMessageStats && ONLY_GET_TOPIC_INFO;



				conn = TibcoConnectionFactory.
						getConnection(knownServers[i], GET_QUEUE_MESSAGESTATS, GET_TOPIC_MESSAGESTATS);

				// A standby server, or one whose state cannot be read, is skipped silently without
				// an error view.
				if (!isActiveServer(conn, knownServers[i])) {
					i++;
					continue;
				}

				arrTable = conn.getInfoAsTableFor(bShowMessageStats, theClass, emsFilter);
				if (ONLY_GET_CONN_INFO) {
					// Only the connections sampler refreshes the maxConnections headline alongside
					// the table.
					dispatchMaxConnectionsHeadline(conn.getMaxConnections());
				}
						
				// Row count excludes the first row, so a table of 5 entries reports "4"; a null
				// table reports "0".
				final String rowCount = Integer.toString((arrTable == null) ? 0 :
					arrTable.length - 1);
				dispatchValidTableAndHeadlineToView(arrTable, "OK", rowCount);
				return;  // only continue if retrieved address is empty or failed
			} catch (TibcoConnectionException e) {
				//kill for retry
				TibcoConnectionFactory.killConnection(knownServers[i]);
				// A separate buffer keeps the message intact for the check below, since
				// dispatching the error rewrites the shared strBuf field.
				final StringBuffer strBuf = new StringBuffer();
				strBuf.append((bMonitorSingleServer ?  SIMPLE_MESSAGE : COMPLEX_MESSAGE));
				// The text always names the primary's URL, even when a backup is the server that
				// failed.
				strBuf.append(knownServers[0].getConnectionURL());
				strBuf.append(". Reason: ");
				strBuf.append(e.getMessage());
				dispatchErrorTableAndHeadlineToView(strBuf.toString());
				// Bad credentials end the pass; any other connection error falls through to the
				// next server.
				if (strBuf.indexOf("Reason: invalid name or password") != -1) {
					return;
				}
			} catch (TibcoTimeoutException e) {
				// After the error is shown, the loop moves on to the next server.
				e.printStackTrace();
				dispatchErrorTableAndHeadlineToView((bMonitorSingleServer ? SIMPLE_MESSAGE : COMPLEX_MESSAGE)
						+ knownServers[0].getConnectionURL() + ". Reason: " + e.getMessage());
			} catch (IllegalArgumentException e) {
				// Printed only; nothing is dispatched and the next server is tried.
				e.printStackTrace();				
			} catch (NoClassDefFoundError e) {
				try {
					// A missing class shows the jar message once and stops this pass.
					handleMissingJarFileError(e);
					return;
				} catch (Throwable t) {
					t.printStackTrace();
					return;
				}
			} catch (Throwable t) {
				t.printStackTrace();
			}
			i++;
		}
	}

	public void processMenuCallback(final String strParams[]) {
		// No menu commands by default; subclasses override this.
	}


	private void readPresentationLogic(final Map map) throws Exception {
		// A missing sampler name or type aborts construction; the constructor then shows the error
		// text, through the dispatcher placed on the table here first if not yet done so previously.
		if (dispatcher == null) {
			dispatcher = (Dispatchable) map.get("Dispatcher");
		}
		strSamplerName = (String) map.get("SAMPLERNAME");
		if (strSamplerName == null) {
			throw new RuntimeException(MISSING_SAMPLER_NAME_ERROR);
		}

		strManagedEntityName = (String) map.get("_MANAGED_ENTITY");
		if (strManagedEntityName == null) {
			strManagedEntityName = E4JMS;
		}

		// View name: SAMPLERNAMEWITHTYPE, else VIEWNAME, else the sampler name
		if (map.containsKey("SAMPLERNAMEWITHTYPE")) {
			strViewName = (String)map.get("SAMPLERNAMEWITHTYPE");
		}
		else if (map.containsKey("VIEWNAME")) {
			strViewName = (String)map.get("VIEWNAME");
		}
		else {
			strViewName = strSamplerName;
		}

		strGroupName = (String)map.get("GROUPNAME");
		// Default to E4JMS Grouping
		if (strGroupName == null) {
			strGroupName = "E4JMS_GROUP";
		}

		// Group and View names should never be the same
		if (strViewName.equalsIgnoreCase(strGroupName)) {
			strViewName = "E4JMS_VIEW";
			strGroupName = "E4JMS_GROUP";
		}

		strPluginType = (String) map.get("JCLASS");
		if (strPluginType == null) {
			throw new RuntimeException(MISSING_SAMPLER_TYPE_ERROR);
		}
		// An unloadable JCLASS throws here, before any name checks; the constructor turns it into
		// an error view.
		theClass = Class.forName(strPluginType);
		//e.g. com.belritia.e4jms.samplers.TopicsSampler
		// locate the last period in the name
		final int intUniqueClassNameIndex = strPluginType.lastIndexOf(".");
		// Example: "com.belritia.e4jms.samplers.TopicsSampler" gives "TopicsSampler" (13 chars),
		// and dropping 7 leaves "Topics". Only lengths are checked, so exactly "Sampler" gives
		// BAD_PREFIX and a shorter name gives BAD_SUFFIX.
		if (intUniqueClassNameIndex == -1) {
			throw new RuntimeException(PREMATURE_DELIMITER_ERROR);
		} else if (intUniqueClassNameIndex == strPluginType.length() - 1) {
			throw new RuntimeException(BELATED_DELIMITER_ERROR);
		}
		// find the unique, plugin type after the last period
		// e.g. TopicsSampler
		strPluginType = strPluginType.substring(intUniqueClassNameIndex + 1);
		final int intExpectedSuffixLength = SAMPLER.length();
		// check end of name e.g. Sampler
		if (strPluginType.length() < intExpectedSuffixLength) {
			throw new RuntimeException(BAD_SUFFIX_ERROR);
		} else if (strPluginType.length() == intExpectedSuffixLength) {
			throw new RuntimeException(BAD_PREFIX_ERROR);
		}
		strPluginType = strPluginType.substring(0, strPluginType.length() - intExpectedSuffixLength);



		// DEBUG is comma-separated and entries are trimmed and matched ignoring case, so "trace,
		// failover" enables failover logging.
		final String debug = (String) map.get("DEBUG");
		if (debug != null && debug.length() > 0 ) {
			final String[] strings = debug.split(",");
			for(int i = 0; i < strings.length; i++) {
				if (strings[i].trim().equalsIgnoreCase("FAILOVER")) {
					bIsFailoverDebugEnabled = true;
					break;
				}
			}
		}

	}


	private void readAllBusinessValues(final Map map) {
		int intServerMode = INVALID_MODE;
		
		final EMSSamplerSettings emssamplerSettings = new EMSSamplerSettings(map);		
		
		// Anything other than single-host mode is treated as primary plus backups.
		if (emssamplerSettings.isSingleHostMode()){
			intServerMode = SINGLE_SERVER_MODE;			
			bMonitorSingleServer = true;
		} else {
			intServerMode = BACKUP_SERVER_MODE;
		}		
		
		if (intServerMode == SINGLE_SERVER_MODE) {
			knownServers = new ConnectionData[]{emssamplerSettings.getConnectionData()};
		} else {
			// backup server mode: primary first, then the backups
			final ConnectionData[] backupData = emssamplerSettings.getBackupServerConnectionData();
			// Example: two backups give an array of three, with the primary at index 0.
			knownServers = new ConnectionData[1 + backupData.length];
			knownServers[0] = emssamplerSettings.getConnectionData();
			for (int j = 1; j < knownServers.length; j++) {
				knownServers[j] = backupData[j - 1];
			}
		}
		
		this.emsFilter = emsSamplerConfig.getFilter();
		
		// Only a value whose text is "true" (any case) enables stats; an absent key keeps false.
		if (map.containsKey(SHOW_MESSAGE_STATS)){
			bShowMessageStats = Boolean.parseBoolean(map.get(SHOW_MESSAGE_STATS).toString());		
		}
	}
	/**
	 * Example result: "E4JMS.s1.E4JMS_GROUP-s1.updateHeadline" for sampler s1 with default entity
	 * and group and no view keys.
	 */
	private void buildAllOfXmlRpcCommands() {
		// Clear buffer for use in this method.
		strBufCommon.delete(0, strBufCommon.length());
		// <entity>.<sampler>.<group>-<view>.
		strBufCommon.append(strManagedEntityName);
		strBufCommon.append(".");
		strBufCommon.append(strSamplerName);
		strBufCommon.append(".");
		strBufCommon.append(strGroupName);
		strBufCommon.append("-");
		strBufCommon.append(strViewName);
		strBufCommon.append(".");

		// addHeadline
		strBuf.delete(0, strBuf.length());
		strBuf.append(new String(strBufCommon));
		strBuf.append("addHeadline");
		strAddHeadline = new String(strBuf);

		// updateEntireTable
		strBuf.delete(0, strBuf.length());
		strBuf.append(new String(strBufCommon));
		strBuf.append("updateEntireTable");
		strUpdateTable = new String(strBuf);

		//updateHeadline
		strBuf.delete(0, strBuf.length());
		strBuf.append(new String(strBufCommon));
		strBuf.append("updateHeadline");
		strUpdateHeadline = new String(strBuf);
	}

	/**
	 * createView uses only entity.sampler, not the group-view prefix, and receives the view and
	 * group as arguments.
	 */
	private void buildAndPublishEmptyView() {
		strBuf.delete(0, strBuf.length());
		strBuf.append(strManagedEntityName);
		strBuf.append(".");
		strBuf.append(strSamplerName);
		strBuf.append(".");
		strBuf.append("createView");

		dispatcher.dispatch(new String(strBuf), new String[]{strViewName, strGroupName});
	}


	/**
	 * Every type except Server gets a "total" headline, e.g. totalQueues, and Connections also
	 * gets maxConnections. These names must match the ones updated later.
	 */
	private void buildAndDispatchHeadline() {
		if (!strPluginType.equals(SERVER)) {
			strBuf.delete(0, strBuf.length());
			strBuf.append(TOTAL);
			strBuf.append(strPluginType);
			dispatcher.dispatch(strAddHeadline, new String[]{new String(strBuf)});
		}

		if (strPluginType.equals("Connections")) {
			strBuf.delete(0, strBuf.length());
			strBuf.append("maxConnections");
			dispatcher.dispatch(strAddHeadline, new String[]{new String(strBuf)});
		}
	}


	private void dispatchErrorTableAndHeadlineToView(final String strErrorMessage) {
		// An empty table keeps the view's layout while the status headline carries the message and
		// the count is blank.
		arrTable = TibcoConnectionFactory.getEmptyTableFor(theClass);


		dispatchValidTableAndHeadlineToView(arrTable, strErrorMessage, "");
		if (this instanceof ConnectionsSampler) {
			dispatchMaxConnectionsHeadline("");
		}

	}


	private void handleMissingJarFileError (final NoClassDefFoundError e) {
		final StringBuffer strBuf = new StringBuffer();
		strBuf.append("\nUser Error: Could not find ");
		strBuf.append(e.getMessage());
		strBuf.append(". Please ensure jms.jar, tibjms.jar, tibjmsadmin.jar are in the current working directory");		
		// Placeholder one-row table, used because theClass-based tables may be unavailable.
		arrTable = new String[] {"Name`Data"};
		dispatchValidTableAndHeadlineToView(arrTable, strBuf.toString(), "");
	}

	/**
	 * It dispatches the table, then samplingStatus, then the total headline, which the Server type
	 * skips.
	 */
	private void dispatchValidTableAndHeadlineToView(final String[] arrTable, final String strStatusMessage, final String strHeadLineData) {
		// updateEntireTable
		dispatcher.dispatch(strUpdateTable, arrTable);

		// updateHeadline
		dispatcher.dispatch(strUpdateHeadline, new String[]{SAMPLING_STATUS, strStatusMessage});

		if (SERVER.equals(strPluginType)) {
			return;
		}
		strBuf.delete(0, strBuf.length());
		strBuf.append(TOTAL);
		strBuf.append(strPluginType);
		strHeadLineName = new String(strBuf);
		
		this.strHeadLineData = strHeadLineData;
		dispatcher.dispatch(strUpdateHeadline, new String[]{strHeadLineName, this.strHeadLineData});
	}
	
	/**
	 * It records and sends the maxConnections headline; an empty value is used on errors.
	 */
	private void dispatchMaxConnectionsHeadline(final String strHeadLineData) {
		strHeadLineName = "maxConnections";
		this.strHeadLineData = strHeadLineData;
		dispatcher.dispatch(strUpdateHeadline, new String[]{strHeadLineName, this.strHeadLineData});		
}


	/**
	 * No timer-driven work; sampling happens only in doSample.
	 */
	public synchronized void timerTick() {
	}


	/**
	 * Releases connections through the factory's killConnections.
	 */
	public void terminate() {
		TibcoConnectionFactory.killConnections();
	}


	private synchronized boolean isActiveServer(final TibcoConnection conn, final ConnectionData connData) {
		logDebug("Examining possible server " + connData);		
		int connState = INVALID_MODE;
		try {
			// If the state query throws, the connection is closed and the server counts as not
			// active.
			connState = conn.getConnectionState();
		} catch (Exception e) {
			e.printStackTrace();
			if (conn != null) {
				conn.close();
			}
			return false;
		}
				

		logDebug("Found connection state to be " + connState);

		// states 2 and 3 mark a server that is not the active one
		final boolean isStandbyServer = (connState == 2) ||
		(connState == 3);

		// Any state other than 2 or 3 counts as active, including the INVALID_MODE start value.
		if (!isStandbyServer) {
			logDebug("Using active server " + connData);
			return true;
		} else {
			logDebug("Ignoring standby server " + connData);
			return false;
		}
	}


	private void logDebug(final String msg) {
		if (bIsFailoverDebugEnabled) {
			// A null message is logged as an empty string.
			final String strMessage = (msg == null) ? "" : msg;
			ProbeLogger.logDebug(LogSetting.EMS_FAILOVER,
					LogModule.E4JMS, strMessage);
		}
	}


	// START of Support for DebugSettings.has("BUILD-TESTCASE")
	@SuppressWarnings("rawtypes")
	private void dumpTestCaseToFile(final Map map) {
		final String strFileName = buildFileName(map);
		final Properties properties = new Properties();
		// Properties.store needs string values, so the Dispatcher object is removed. Any other
		// non-string value makes the write fail and fall back to stdout.
		properties.putAll(map);
		properties.remove("Dispatcher");
		try {
			final FileOutputStream out = new FileOutputStream(strFileName);
			try {
				properties.store(out, null);
			} finally {
				out.close();
			}
		} catch (final Exception e) {
			// Any failure to open, write or close the file prints the map to stdout instead.
			dumpTestCaseToStdout(map);
		}
	}



	@SuppressWarnings("rawtypes")
	private String buildFileName(final Map map) {
		final String strName = (String)map.get("SAMPLERNAME");
		// Example: "Queues1" gives "Queues1.testcase", while a blank or absent name gives
		// ".testcase". Both are relative paths under the working directory.
		if ((strName != null) && (strName.trim().length() != 0)) {
			final StringBuffer strBuf = new StringBuffer();
			strBuf.append(strName);
			strBuf.append(".testcase");
			final String strFileName = strBuf.toString();
			strBuf.delete(0, strBuf.length());
			return strFileName;
		} else {
			final StringBuffer strBuf = new StringBuffer();
			strBuf.append(".testcase");
			final String strFileName = strBuf.toString();
			strBuf.delete(0, strBuf.length());
			return strFileName;
		}
	}



	@SuppressWarnings("rawtypes")
	private void dumpTestCaseToStdout(final Map map) {
		final StringBuffer strBuf = new StringBuffer();
		final Iterator itr = map.entrySet().iterator();
		final String strFileName = buildFileName(map);
		// The header is followed by one key=value line per map entry, Dispatcher included.
		System.out.println(strFileName + "............................");
		while (itr.hasNext()) {
			final Map.Entry entry = (Map.Entry) itr.next();
			strBuf.append(entry.getKey());
			strBuf.append("=");
			strBuf.append(entry.getValue());			
			final String strLine = strBuf.toString();
			strBuf.delete(0, strBuf.length());
			System.out.println(strLine);
		}
		System.out.println();		
	}
	// END of Support for DebugSettings.has("BUILD-TESTCASE")	
}

/*
 * Gathers the string keys, key prefixes, method names and regular expressions used across the JMX
 * commons package. Because it extends a base constants interface, classes that implement it, such
 * as ErrorView and GHashMap, use these names unqualified. All values are compile-time constants
 * except the two Pattern fields and the two name arrays, which are built when the interface is
 * initialized.
 */
package com.belritia.jmx.commons;

import java.util.regex.Pattern;

/**
 * Interface for containing various constant values.
 *
 */
public interface Constants extends com.belritia.constants.Constants {

	//for SSJ entity
	public static final String TIMEOUT = "TIMEOUT";
	public static final String PROTOCOL = "PROTOCOL";
	public static final String HOST = "HOST";
	public static final String PORT = "PORT";
	public static final String URLPATH = "URLPATH";
	public static final String USERNAME = "USERNAME";
	public static final String PASSWORD = "PASSWORD";
	public static final String JAVA_SDK_HOME = "JAVASDKHOME";
	public static final String JMX_ID = "JMXID";
	public static final String SERVER_TYPE = "SERVERTYPE";
	public static final String SETTINGS = "SETTINGS";
        public static final String SERVICE_URL = "SERVICEURL";

	//InitialContext
	public final static String JMX_REMOTE_CREDENTIALS = "jmx.remote.credentials";
	/**
	 * Both are the standard property names of the JMX remote API and of JNDI, so they can be used
	 * directly as environment keys.
	 */
	public final static String PROVIDER_URL = "java.naming.provider.url";

	//for dataview sampler
	public static final String VIEW_NAME = "VIEWNAME";
	public static final String HEADLINE_LABELS = "HEADLINELABELS";
	public static final String HEADLINE_VALUES = "HEADLINEVALUES";
	public static final String HEADLINE_FORMAT_MASKS = "HEADLINEFORMATMASKS";
	public static final String TABLE_HEADINGS = "TABLEHEADINGS";
	public static final String TABLE_ROWS = "TABLEROW";
	public static final String TABLE_ROW_LABEL_SET = "TABLEROWLABELSET";
	public static final String TABLE_ROW_TEMPLATE = "TABLEROWTEMPLATE";
	public static final String EXCLUSION_LIST = "EXCLUSIONLIST";
	public static final String TABLE_FORMAT_MASKS = "TABLEFORMATMASKS";
	public static final String DICTIONARY = "DICTIONARY";
	public static final String CONNECTION = "CONNECTION";
	public static final String DEBUG_SETTINGS = "DEBUG_SETTINGS";
	public static final String HEADLINES = "HEADLINES";
	public static final String COLUMNS = "COLUMNS";

	public static final String DATAVIEWS = "DATAVIEWS";

	public static final String SAMPLERS = "SAMPLERS";
	public static final String TABLEVIEW = "TABLEVIEW";

	//meta methods
	public static final String UPDATE_AVAILABLE_OPERATIONS = "updateAvailableOperation";
	public static final String PUBLISH_COMMAND_RESULT = "publishCommandResult";

	/**
	 * The '$' here is the character that opens every bean reference in the regular expressions
	 * below, and JmxUtils.countDifferentMBeanReferences also starts a bean name at it.
	 */
	public static final String BEAN_DEFS = "$";
	/**
	 * This and the three prefixes below end in an underscore, which suits them to startsWith scans
	 * such as those in GHashMap.
	 */
	public static final String ATTRIBUTE_PATHS = "ATTRIBUTE_PATH_";

        public final static String SUMMARY_GROUPING = "SUMMARY_GROUPING_";
	public final static String SHOW_COMMANDS = "SHOW_COMMANDS_";
	public final static String MBEAN_SUMMARY = "MBEAN_SUMMARY_";

	public final static String ERROR_MESSAGE = "FAIL: Could not connect to ";
	public static final String BAD_CONFIGURATION = "BAD_CONFIGURATION";

	//regex of MbeanRefences
	public static final String MBEAN_REF_REGEX = "[$][a-zA-Z0-9_-[/]]+([.][a-zA-Z0-9_-[/]]+(\\[.+\\])?)+|[$][a-zA-Z0-9_-[/]]+([.][\"][^\"]+[\"](\\[.+\\])?)+";

        //regex notation of expressions like "sum($bean.NumberOfEntries)".
        public static final String SUMMARY_EXP_REGEX = "\\w+[(]([$][a-zA-Z0-9_-[/]]+([.][a-zA-Z0-9_-[/]]+(\\[.+\\])?)+|[$][a-zA-Z0-9_-[/]]+([.][\"][^\"]+[\"](\\[.+\\])?)+)[)]";

	/**
	 * Matches either a plain reference or a summary. A reference is '$', a bean name, then one or
	 * more dot parts that are all bare names or all double-quoted names, each with an optional
	 * bracketed suffix, as in $bean.NumberOfEntries or $bean."Heap Usage"[0]. A summary wraps one
	 * reference in word characters and parentheses, as in sum($bean.NumberOfEntries).
	 */
	public static final String MBEAN_SUMMARY_REGEX = MBEAN_REF_REGEX+"|"+SUMMARY_EXP_REGEX;

	/**
	 * Compiled once. Pattern objects are immutable and may be shared by threads, with each use
	 * taking its own Matcher.
	 */
	public static final Pattern MBEAN_REF_PATTERN = Pattern.compile(MBEAN_REF_REGEX);
	public static final Pattern MBEAN_SUMMARY_REF_PATTERN = Pattern.compile(MBEAN_SUMMARY_REGEX);

	//for DataViewSampler
	public static final String TABLECOL_LABELS = "TABLECOLLABELS";

	public final static String JMX_THREAD_GROUP = "JMX_THREAD_GROUP";
	public final static String JMX_THREAD_VIEW = "JMX_THREAD_VIEW";

	public final static String[] ALL_COLUMN_NAMES = new String[] {"threadName", "threadId", "threadState","suspended","blockedCount",
	"blockedTime","lockOwnerId","lockOwnerName","lockName","waitedCount","waitedTime","inNative","threadCpuTime","threadUserTime"};
	/**
	 * These are attribute names of the platform ThreadMXBean.
	 */
	public final static String[] ALL_HEADLINE_NAMES = new String[] {"DaemonThreadCount","PeakThreadCount","ThreadCount","TotalStartedThreadCount",
	"ThreadContentionMonitoringEnabled","ThreadContentionMonitoringSupported","ThreadCpuTimeEnabled","ThreadCpuTimeSupported"};

	//for JMSSampler
	public final static String JMSHOST = "JMSHOST";
	public final static String JMSUSERNAME = "JMSUSERNAME";
	public final static String JMSPASSWORD = "JMSPASSWORD";

	public final static String JCLASS="JCLASS";
        public final static String MBEAN_SERVER = "MBEAN_SERVER";
}

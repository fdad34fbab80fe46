/*
 * Shared constants for any class that implements this interface, which can then use them
 * unqualified: keyword strings for the monitoring setup, single-character literals, regexes and
 * precompiled Patterns for splitting strings, dispatcher command names, flag words, time values
 * and char forms of common separators.
 */
package com.belritia.constants;

import java.util.Locale;
import java.util.regex.Pattern;

public interface Constants {
	
	// Platforms
	String LINUX = "Linux";
	String WINDOWS = "Windows";
	
	// These are GeneOS keywords
	
	String SAMPLER_ID = "SAMPLER_ID";
	String VIEWNAME = "VIEWNAME";
	String SAMPLER_NAME = "SAMPLERNAME";
	String ENTITY_NAME = "_MANAGED_ENTITY";
	String DISPATCHER = "Dispatcher";
	String GROUP_NAME = "GROUPNAME";
	String SAMPLER_TYPE = "TYPE";
	String SAMPLER_NAME_WITH_TYPE = "SAMPLERNAMEWITHTYPE";
	String SAMPLE_INTERVAL = "SAMPLE_INTERVAL";
	String JCLASS = "JCLASS";
	String MANAGED_ENTITY = "_MANAGED_ENTITY";
	String PUBLISH_CALLBACK = "CallBack";
	String LOGGING_CALLBACK = "CallBackForLogging";
	String DEBUG_LOGGING_CALLBACK = "CallBackForDebugLogging";
	String LOGGING = "LOGGING";
	String DISPATCH_COUNT = "DISPATCHCOUNT";
	String ERROR_MESSAGE = "ERROR_MESSAGE";
	String LOG_JAVA_MEMORY_INFO = "LOGJAVAMEMORYINFO";
	String LOG_IN = "LOG(IN): ";
	String LOG_OUT = "LOG(OUT): ";
	String JAVA_PLUGINS = "JAVA_PLUGINS";
	String TRACE_IN = "TRACE(IN): ";
	String TRACE_OUT = "TRACE(OUT): ";
	
	// String characters/literals
	String BACKTIC = "`";
	String DOT =".";
	String SPACE = " ";
	String NEWLINE = "\n";
	String BLANK = "";
	String COMMA = ",";
	String COLON = ":";
	String SEMICOLON = ";";
	String DOLLAR = "$";
	String DASH = "-";
	String UNDER_SCORE = "_";
	String SINGLE_QUOTE = "'";
	String OPEN_BRACE = "{";
	String SHUT_BRACE = "}";
	String FRONT_SLASH = "/";
	String BACK_SLASH = "\\";
	String ASSIGN = "=";
	/**
	 * One shared zero-length array, so callers can return an empty result without allocating.
	 */
	String[] DEFAULT_ARRAY = new String[]{};
	
	// These are for String splits
	
	String SPACED_COMMA_REGEX = "\\s*,\\s*";
	/**
	 * Splits on a backtick and also removes any whitespace around it, so "a ` b" gives "a" and
	 * "b".
	 */
	String SPACED_BACKTIC_REGEX = "\\s*`\\s*";
	String DOUBLE_QUOTE_REGEX = "\"";
	String SPACED_NEWLINE_REGEX = "\\s*\n\\s*";
	/**
	 * A character class, so the dot matches only a literal dot and not any character.
	 */
	String LITERAL_DOT_REGEX = "[.]";
	String BACKSLASH_REGEX = "\\";
	String SPACED_ASSIGN_REGEX = "\\s*=\\s*";
	String SPACED_COLON_REGEX = "\\s*:\\s*";
	String SPACES_REGEX = "\\s+";
	
	// Precompiled patterns for String splits
	Pattern SPACED_COMMA_PATTERN = Pattern.compile(SPACED_COMMA_REGEX, 0);
	Pattern SPACED_BACKTIC_PATTERN = Pattern.compile(SPACED_BACKTIC_REGEX, 0);
	Pattern ASSIGN_PATTERN = Pattern.compile(SPACED_ASSIGN_REGEX, 0);
	Pattern SPACES_PATTERN = Pattern.compile(SPACES_REGEX, 0);
	/**
	 * Unlike SPACED_COMMA_PATTERN, this keeps surrounding spaces, so "a, b" splits into "a" and "
	 * b".
	 */
	Pattern COMMAS_PATTERN = Pattern.compile(COMMA, 0);
	Pattern FULL_COLON_PATTERN = Pattern.compile(COLON, 0);
	Pattern NEWLINE_PATTERN = Pattern.compile(NEWLINE, 0);
	Pattern LITERAL_DOT_PATTERN = Pattern.compile(LITERAL_DOT_REGEX, 0);
	
	// Dispatcher keywords
	
	String CREATE_HEADLINE = "addHeadline";
	String CREATE_TABLEVIEW = "createView";
	String UPDATE_HEADLINE = "updateHeadline";
	String UPDATE_TABLEVIEW = "updateEntireTable";
	String SAMPLING_STATUS = "samplingStatus";
	String ADD_HEADLINE = "addHeadline";
	String UPDATE_TABLECELL = "updateTableCell";
	
	// No Geneos keywords for this part
	
	String DASH_DASH = "--";
	/**
	 * Evaluates to "--,".
	 */
	String DASH_DASH_COMMA = DASH_DASH + COMMA;
	String DIVIDE = "----------------------------------------------------------------------------------";
	String IGNORE = "IGNORE";
	String DATE = "DATE";
	String NA = "N/A";
	String OK = "OK";
	String YES = "yes";
	String NO = "no";
	String ON = "ON";
	String OFF = "OFF";
	
	// Intervals (in millis)
	
	int ONE_SECOND = 1000;
	int ONE_MINUTE = 60000;
	int DEFAULT_INTERVAL = 20;
	/**
	 * Read once at class initialisation, so a later Locale.setDefault call does not change this
	 * value.
	 */
	Locale DEFAULT_LOCALE = Locale.getDefault();
	String DIVIDE_BY_ZERO = "/0";
	
	// These are primitives
	
	char DOT_PRIMITIVE = '.';
	char COMMA_PRIMITIVE = ',';
	char COLON_PRIMITIVE = ':';
	char NEWLINE_PRIMITIVE = '\n';
	
}

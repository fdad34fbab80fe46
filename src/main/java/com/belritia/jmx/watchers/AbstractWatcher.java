package com.belritia.jmx.watchers;

import com.belritia.geneos.probe.log.LogModule;
import com.belritia.geneos.probe.log.LogSetting;
import com.belritia.geneos.probe.log.ProbeLogger;
import com.belritia.jmx.attributePath.AttributePath;
import com.belritia.jmx.attributePath.AttributePathUtils;
import com.belritia.jmx.commons.Constants;
import com.belritia.jmx.commons.DataView;
import com.belritia.jmx.commons.JmxUtils;
import com.belritia.jmx.connection.ConnectionProxy;
import com.belritia.jmx.dictionary.DefinitionCache;
import com.belritia.jmx.dictionary.DictionaryInfo;
import com.belritia.jmx.formatter.DataFormatter;
import com.belritia.jmx.interpreter.Interpreter;
import com.belritia.jmx.summary.SummaryFactory;
import com.belritia.jmx.summary.SummaryFunction;
import com.belritia.jmx.wrapper.Wrapper;

import java.rmi.ConnectException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;

import javax.management.AttributeNotFoundException;
import javax.management.InstanceNotFoundException;
import javax.management.MalformedObjectNameException;
import javax.management.ObjectName;

/**
 * Base class for watchers that turn a data view's headline and table expressions into formatted
 * cell values. It reads from a shared, per-sampler connection proxy and reports failures through
 * the view's error state.
 */
public abstract class AbstractWatcher implements Constants {

	/**
	 * Ten seconds, written in milliseconds: 10 * 1000 = 10000.
	 */
	protected static final long TIMEOUT_DEFAULT = 10 * 1000L; 

	private final DataFormatter    formatter ;
	private final DataView         dataView  ;
	/**
	 * Shared by every watcher and keyed by sampler id (see getCacheKey), so watchers with the same
	 * sampler id share one proxy. A HashMap is not synchronized, so each watcher's own lock does
	 * not guard it against other watchers.
	 */
	private static final Map       mapOfConnections = new HashMap();     

	private String  strErrorMessage;

	/**
	 * Constructs the abstract watcher.
	 * @param view the view object to watch
	 * @param formatter the particular data formatter that specified the configuration for sampling and display of the data 
	 */
	public AbstractWatcher( final DataView view , final DataFormatter formatter ) {
		this.dataView       = view;		
		this.formatter      = formatter  ;
	}

	/**
	 * Default implementation for the safe retrieval of information on the monitored application, updating connection reports and handling commands if they exist, 
	 * receiving new data and wrapping them before forwarding them to the DataView object to update itself.
	 * 
	 * @return the current data view, either updated with new data or with a failure error message
	 */
	public synchronized DataView getUpdatedDataView( ) {
		
		ConnectionProxy proxy = getConnectionProxy();
		
		if ( proxy != null ) {
			try {

				// HEADLINES and TABLEVIEW are the two value groups of the view. Their expressions
				// are read here and written back under the same keys at the end.
				String[] arrExpressionsHeadlines = dataView.getExpressions("HEADLINES");
				String[] arrExpressionsTable = dataView.getExpressions("TABLEVIEW");
				
				DictionaryInfo dictInfo = dataView.getDictionary();
				
				// Definition caches are cleared first so each sample resolves MBeans afresh
				// instead of reusing last sample's wrappers.
				clearCaches( dictInfo );
				
				// Headlines are checked before any evaluation. A wildcard alias makes the whole
				// sample return with the view already in error.
				if ( hasInvalidHeadlineExpressions(arrExpressionsHeadlines, dictInfo) ) {
					return dataView;	// error is already set by hasInvalidHeadlineExpressions() method
				} 
				
				String[] arrHeadlineValues = evaluateToArray( arrExpressionsHeadlines, dictInfo );	// evaluates the headline expressions into the headline row values
				String[] arrValues = null;
				
				// A template table has one header row and one expression row that expands into one
				// row per matched MBean. Otherwise each expression is one row.
				if (dataView.hasTemplate()) {
					arrValues = evaluateTemplate( arrExpressionsTable, dictInfo );
				} else {
					arrValues = evaluateToArray( arrExpressionsTable, dictInfo );
				}
				
				// Interpretation runs on the raw evaluated strings, before format masks are
				// applied.
				arrHeadlineValues = Interpreter.interpret(arrHeadlineValues);
				arrValues = Interpreter.interpret(arrValues);
				
				// Formatting the values according to the associated format masks
				String[] arrFormattedHeadlineData = DataFormatter.formatHeadlineRowData( arrHeadlineValues, dataView.getHeadlineFormatMasks() );
				String[] arrFormattedTableData = DataFormatter.formatTableRowData( arrValues, dataView.getTableFormatMasks() );
				
				dataView.setValues("HEADLINES", arrFormattedHeadlineData);
				dataView.setValues("TABLEVIEW", arrFormattedTableData);

				// Updates all the commands with the current proxy
				dataView.updateCommands( proxy );			
				
			} catch ( InstanceNotFoundException e ) {
				handleException( e.getMessage() );
			} catch ( AttributeNotFoundException e ) {
				handleException( e.getMessage() );
			} catch ( Exception e ) {
				// Any other exception is treated as a communication failure. The proxy is dropped
				// so the next sample reconnects.
				ProbeLogger.logError(LogModule.JMX, e);
				// communication error 
				handleDisconnect("");
			} catch ( NoClassDefFoundError ncdferr ) {
				ProbeLogger.logError(LogModule.JMX, ncdferr);
				String strError = ncdferr.getMessage();
				String strErrorMessage = "FAIL: Class not found error - " + strError;
				handleException( strErrorMessage );				
			}    
		} else { // connection failed this time, proceed with handling
			// strErrorMessage holds the reason left by the last failed connection attempt.
			handleDisconnect( strErrorMessage );
		}
		return dataView;
	}

	private void clearCaches( DictionaryInfo dictInfo ){
		for( DefinitionCache defCache : (Collection<DefinitionCache>) dictInfo.getAllDefinitionValues() ){ 
			defCache.clear();
		}		
	}
	
	/**
	 * Evaluates each expression as a single row, without attribute prefetch and always against row
	 * index 0.
	 */
	private String[] evaluateToArray( String[] arrExpressions , DictionaryInfo dictInfo ) throws AttributeNotFoundException {
		String[] arrValues = new String[arrExpressions.length];
		
		for (int i = 0; i < arrExpressions.length; i++) {
			boolean useAttributes = false;
			int rowIndex = 0;
			String[] attributeNames = null;
					
			arrValues[i] = evaluateRowOf(arrExpressions[i], dictInfo, useAttributes, attributeNames, rowIndex);
		}
		
		return arrValues;
	}
	
	/**
	 * Splits the row on COMMAS_PATTERN and joins the evaluated cells with a backtick. With limit 0
	 * in split, trailing empty columns are dropped, so "a,b,," gives two cells.
	 */
	private String evaluateRowOf(String strMetric, DictionaryInfo dictInfo, boolean useAttributes, String[] attributeNames, int rowIndex ) throws AttributeNotFoundException {
		
		String[] arrRowColumns = COMMAS_PATTERN.split(strMetric, 0);

		StringBuffer sbRowValue = new StringBuffer();
		
		for (int j = 0; j < arrRowColumns.length; j++) {
			sbRowValue.append( evaluateCell( arrRowColumns[j], dictInfo, useAttributes, attributeNames, rowIndex) ); 
			
			if( j < arrRowColumns.length - 1 ) {// non-last element
				sbRowValue.append("`");
			}
		}
		
		return sbRowValue.toString();	
	}
	
	/**
	 * Walks the characters with three states so that quote characters inside [ ] filters are not
	 * taken as separators.
	 */
	private static String[] splitExpressionsAndSuffixes( final String expressions ){
		List listParts = new ArrayList();// array of a concatenated attribute path and a formatting value 
		final int initialStartPos = 0;
		final int quotedState = 1;
		final int squareBracketsState = 2;
		final int idleState = 0; 
		final char[] chExpressions = expressions.toCharArray();
		int startPos = initialStartPos;
		int iState = idleState;
		for( int i = 0 ; i < chExpressions.length ; i++ ){
			final char curChar = chExpressions[i];
			switch( iState ){
				case idleState :
					if (curChar == '[' ){
						iState = squareBracketsState;
					} else if ( curChar == '\'' ){
						listParts.add( expressions.substring( startPos , i ));
						startPos = i + 1;
						iState = quotedState;
					}
					break;
				case quotedState:
					if( curChar == '\''){
						listParts.add( expressions.substring(startPos, i) );
						startPos = i + 1;
						iState = idleState;
					}
					break;
				case squareBracketsState:
					if( curChar == ']' ){
						iState = idleState;
					}
				}
		}
		// The text after the last quote, if any, is the final part.
		if ( startPos < expressions.length() ){
			listParts.add( expressions.substring( startPos )); 
		}
		
		// Convert array list into an array
		int numParts = listParts.size();
		String[] attrPaths = new String[ numParts ];
		for( int i = 0 ; i < numParts ; i++ ){
			attrPaths[i] = (String)listParts.get(i);
		}
		return attrPaths;
	}
	
	/**
	 * Checks whether the string contains any filters (square brackets).
	 * @param string the expression to check
	 * @return whether the string has filters or not
	 */
	private boolean hasFilters( final String string ){
		return (string.indexOf('[') >= 0) || (string.indexOf(']') >= 0 );
	}
	
	/**
	 * A part holding '$' but no ':' is an MBean reference. The whole cell text, not just that
	 * part, is evaluated and returned at once, so any later parts are not appended. A part with
	 * both '$' and ':' is an object-name key lookup. Parts without '$' are copied as literal text.
	 */
	private String evaluateCell( final String object, DictionaryInfo dictInfo , boolean useAttributes, String[] attributeNames, int rowIndex) throws AttributeNotFoundException{
		String strMetricPart;
		final StringBuffer sbValue = new StringBuffer();
		// expressions are split with two different approaches depending on the presence of filters inside of it
		String[] arrMetrics = hasFilters(object) ? splitExpressionsAndSuffixes(object)			 			
				                                 : object.split("\'");
				                                 
		for( int j = 0; j < arrMetrics.length; j++ ) {
			strMetricPart = arrMetrics[j];
			
			if (strMetricPart.indexOf('$') >= 0) {
	
				if (strMetricPart.indexOf(':') < 0) {
					if( useAttributes && attributeNames != null ){
						return evalMBeanExpression( object, dictInfo, attributeNames, rowIndex );
					} else {
						return evalMBeanExpression( object, dictInfo, rowIndex);
					}
				} else {
					sbValue.append( evalONameExpression( strMetricPart, dictInfo, rowIndex) );
				}
			} else {
				sbValue.append(strMetricPart);
			}
		}
		
		String result = sbValue.toString();
		sbValue.delete(0, sbValue.length());
		
		return result;
	}
		
	/**
	 * Handles "alias:property" and returns that key property of the row's ObjectName. The wrapper
	 * is requested with a null proxy, so it must already be cached for this row. On any other
	 * shape, or when the instance or connection is missing, the expression text itself is
	 * returned.
	 */
	private String evalONameExpression( final String strExp , DictionaryInfo dictInfo , int rowIndex ) throws AttributeNotFoundException {
		String value;
		String[] ONameAttributeWildcardParts = strExp.split(":");				
		
		if (ONameAttributeWildcardParts.length == 2) {
			String strONameWildcard = ONameAttributeWildcardParts[0].trim();
			String strObjectPropertyWildcard = ONameAttributeWildcardParts[1].trim(); 
			// looks up the definition to get the actual key property value
			DefinitionCache defCache = dictInfo.lookUpDefinition( strONameWildcard );

			try {
				value = defCache.getWrapper( rowIndex, null ).getKeyProperty( strObjectPropertyWildcard );
			} catch (InstanceNotFoundException e) {
				value = strExp;
			} catch (ConnectException e) {
				value = strExp;
			}						

		} else {
			value = strExp;
		}
		return value;
	}
	
	/**
	 * Examples: "$a.b" gives false, "$a.b.c" gives true. "$a.b*$c.d" gives false because an
	 * operator resets the dot count. Dots inside [ ] or quotes are not counted, and the input is
	 * split on plain commas, not on COMMAS_PATTERN.
	 */
	protected boolean hasCompositeValues(String expressions) {// true when an attribute path of any comma-separated expression goes deeper than one level, like $alias.composite.key
		// state machine over the characters of each expression
		String[] strEx = expressions.split(",");// array of attribute expressions
		
		
		final int stateNormal = 0; // before MBean Expr
		final int stateAttribute = 1; 
		final int stateAfterDot = 2;
		final int stateBrackets = 3;
		final int stateInsideQuotes = 4;

		
		int curState;
		int dotsCount;
		
		for( int i=0; i < strEx.length; i++) {
			curState = stateNormal;
			dotsCount = 0;
			String curAttrExpr = strEx[i];
			char[] arr = curAttrExpr.toCharArray();
			
			for( int j=0; j < arr.length;  j++ ) {
				char ch = arr[j];
				// Arithmetic operators start a new operand, so dots from separate references are
				// never added together.
				if( ch == '*' || ch == '/' || ch == '-' || ch == '+' ) {
					dotsCount = 0;
				}
				switch (curState) {
				case stateNormal:
					if( ch == '$' ) { 
						curState = stateAttribute;
					} else if( ch == '\'' ) {
						curState = stateInsideQuotes;
					}
					break;
				case stateInsideQuotes:// only text chars inside
					if( ch == '\'' ) {
						curState = stateNormal;
					}
					break;
				case stateAttribute:
					if( ch == '.' ) {
						dotsCount ++ ;
						
						// 2 or more dots -- then composite
						if (dotsCount > 1) {
							return true;
						} else {
							curState = stateAfterDot;
						}
					} else {
						if( ! Character.isJavaIdentifierPart(ch) ) {
							curState = stateNormal;
						}
					}
					
					break;
				case stateAfterDot:
					if( ch == '[' ) {
						curState = stateBrackets;
					} else if( ch == '.' ) {
						dotsCount ++ ;
						
						// 2 or more dots -- then composite
						if (dotsCount > 1) {
							return true;
						}
					} else if( ch == '$' ) {
						curState = stateAttribute;
					} else if( ! Character.isJavaIdentifierPart(ch) ) {
						curState = stateNormal;
					}
					break;
				case stateBrackets:
					if( ch == ']' ) {
						curState = stateAfterDot;
					}
					break;
				} 
			}
		}
		return false;
	}
	
	/**
	 * Resolves one reference, optionally wrapped in a summary function, to a formatted string. A
	 * null attribute value yields the text "null".
	 */
	private String getFormattedValue( final String strReference , 
										  final DictionaryInfo dictInfo , 
								          final int rowIndex , 
								          final String[] attributeNames ) throws AttributeNotFoundException, InstanceNotFoundException, ConnectException {
		
		String strAlias;
		String strAttributePath;
		AttributePath attrPath;
		String strFormatMask = "";		
		String strRes = "";
		String aggregation = "";
		String strExpr = strReference;
		
		// splits a summary call like sum($alias.attr) into the function name and the inner expression
		boolean hasAggregation = strReference.matches(SUMMARY_EXP_REGEX);
		
		 // Example: "sum($a.x)" gives aggregation "sum" and inner expression "$a.x". The first ')'
		 // closes it, so nested parentheses are not supported.
		 if (hasAggregation) {
		    int openRoundBr  = strReference.indexOf('(');
		    int closeRoundBr = strReference.indexOf(')') ;
			
			aggregation     = strReference.substring( 0 , openRoundBr ) ;			
			
			strExpr = strReference.substring( openRoundBr + 1 , closeRoundBr );
		} 
		 
		 // The segments are alias, attribute path and, last, the format mask. With only two
		 // segments the mask is the path segment itself.
		 String[] arrPathSegments = AttributePathUtils.splitAttributePath(strExpr, 2);
		 strAlias = arrPathSegments[0];
		 strFormatMask = arrPathSegments[arrPathSegments.length - 1];
		 
		 strAttributePath = arrPathSegments[1];
		 attrPath = new AttributePath( strAttributePath );

		 ConnectionProxy connectionProxy = getConnectionProxy();
		 
		 // A missing proxy also marks the view in error before the ConnectException reaches the
		 // callers' disconnect handling.
		 if (connectionProxy == null) {
			ConnectException e = new ConnectException("Could not connect to application");
			dataView.setIsErrorFree(false, e.getMessage());
			
			throw e;
		 }
		 
		 DefinitionCache defCache = dictInfo.lookUpDefinition( strAlias );
		 
		 Wrapper wrapper = defCache.getWrapper(rowIndex, connectionProxy);
		 
		 Object dataObject;
		
		if (wrapper == null) {
			throw new InstanceNotFoundException("instance out of range");
		} else {
			// When attribute names are given, they are all fetched in one call before the single
			// attribute is read.
			if (null != attributeNames) {
				wrapper.getAttributes(attributeNames, connectionProxy);
			} 
		 
			dataObject = wrapper.getAttribute( attrPath, connectionProxy );
		}
		
		// summary definitions yield a list of values, reduced by the summary function or represented by the first value
		
		if( defCache.isSummary() ) {
			if( null == dataObject ){
				return "null";
			} else if( dataObject instanceof List ){
				List listObject = (List)dataObject;
				int capacity = listObject.size();
				
				if( capacity == 0 ){
					throw new AttributeNotFoundException( strExpr + " not found");
				} else {
					Object objData;
					if( ! hasAggregation ) {
						// return the first value, as no summary function is specified
						objData = listObject.get(0);
					} else {
						SummaryFunction func = SummaryFactory.getSummaryFunction( aggregation );
						
						if( null == func ){
							throw new InstanceNotFoundException( "invalid summary function: " + aggregation );
						} else {
							// The function is sized to the list before accumulating. Strings are
							// parsed with Double.valueOf, so non-numeric text raises
							// NumberFormatException, which is not caught here.
							func.init( capacity );
							for(int i = 0; i < capacity; i++){
								Object temp = listObject.get(i);
								double accValue;
								
								if( temp instanceof String ){
									accValue = Double.valueOf((String)temp).doubleValue();
								} else if( temp instanceof Number ){
									accValue = ((Number)temp).doubleValue();
								}
								else{								
									throw new AttributeNotFoundException( "unrecognised object type " + temp.getClass().getName() );
								}
								func.accumulate( accValue );							
							}
							
							objData = func.calculate();
						}
					}
					dataObject = objData;
				} 
			} else {
				throw new AttributeNotFoundException( "Failure evaluate summary expression");
			}			
		}
		
		if (dataObject == null) {
			strRes = "null";
		} else {
			strRes = this.formatter.formatData(dataObject, strFormatMask);				
		}
	
		
		return strRes;
	}
	
	/**
	 * Replaces every MBean reference in the expression with its escaped, formatted value. On
	 * attribute or instance failure the whole result becomes "Attribute N/A" or "MBean N/A". Later
	 * matches keep running against the original input, because the matcher was built from it.
	 */
	protected String evalMBeanExpression( String strExpression, DictionaryInfo dictInfo , String[] attributeNames, int rowIndex ) {
		String strResExpr = strExpression;
		
		Matcher matcher = MBEAN_SUMMARY_REF_PATTERN.matcher(strResExpr);
		while (matcher.find()) {
			String strReference = matcher.group();// the matched MBean reference

			try {
				String value = JmxUtils.escape(this.getFormattedValue(strReference, dictInfo, rowIndex, attributeNames));
				

				// plain references end on a word boundary so that they do not replace longer references sharing the same prefix
				String boundary = (strReference.matches(SUMMARY_EXP_REGEX)) ? "" : "\\b";

				String key = JmxUtils.escape(strReference.replaceAll("\"", "")) + boundary;
	
				// Double quotes are removed from the working string before each replacement, so
				// the key is built without quotes too.
				strResExpr = strResExpr.replaceAll("\"", "").replaceAll(key, value);
			} catch (AttributeNotFoundException e) {
				ProbeLogger.logDebug(LogSetting.JMX_MBEAN, LogModule.JMX, "Evaluating mbean expression with attributes. AttributeNotFoundException:"
						+ e.getMessage());
	
				strResExpr = "Attribute N/A";
			} catch (InstanceNotFoundException e) {
				ProbeLogger.logDebug(LogSetting.JMX_MBEAN, LogModule.JMX, "Evaluating mbean expression with attributes. InstanceNotFoundException: "
						+ e.getMessage());
				strResExpr = "MBean N/A";
			} catch (ConnectException e) {
				ProbeLogger.logDebug(LogSetting.JMX_MBEAN, LogModule.JMX, "Evaluating mbean expression with attributes. ConnectException: "
						+ e.getMessage());
				
				// Connect failures only mark the view disconnected. Evaluation of the remaining
				// references continues.
				handleDisconnect(getConnectionRefusedErrMsg());
			} catch (RuntimeException e) {
				ProbeLogger.logError(LogModule.JMX, e);
			}
		}
		
		// the resulting string 
		return strResExpr;
	}
	
	/**
	 * Same as the overload above, but without prefetch and without the word-boundary suffix. A
	 * reference that is a prefix of a longer one can therefore also replace part of the longer
	 * one.
	 */
	private String evalMBeanExpression( String strExpression, DictionaryInfo dictInfo , int rowIndex ) {
		String strResExpr = strExpression;

		Matcher matcher = MBEAN_SUMMARY_REF_PATTERN.matcher(strResExpr);
		
		while (matcher.find()) {
			String strReference = matcher.group();// the matched MBean reference
			try {				
				String value = JmxUtils.escape( getFormattedValue( strReference, dictInfo, rowIndex, null ) );				
			
				String key = JmxUtils.escape( strReference.replaceAll("\"", "") );
				
				strResExpr = strResExpr.replaceAll("\"", "").replaceAll( key, value );											
			} catch (AttributeNotFoundException e) {
				ProbeLogger.logDebug(LogSetting.JMX_MBEAN, LogModule.JMX, "Evaluating mbean expression. AttributeNotFoundException: " + e.getMessage());
				strResExpr = "Attribute N/A";
			} catch (InstanceNotFoundException e) {
				strResExpr = "MBean N/A";
			} catch (ConnectException e) {
				ProbeLogger.logDebug(LogSetting.JMX_MBEAN, LogModule.JMX, "Evaluating mbean expression. ConnectException: " + e.getMessage());
				
				handleDisconnect(getConnectionRefusedErrMsg());
			} catch (RuntimeException e) {
				ProbeLogger.logDebug(LogSetting.JMX_MBEAN, LogModule.JMX, "Evaluating mbean expression. RuntimeException: " + e.getMessage());
			} catch (Exception re) {
				ProbeLogger.logDebug(LogSetting.JMX_MBEAN, LogModule.JMX, re);
			}
		}
		
		return strResExpr;
	}
	
	/**
	 * arrExpr[0] is the header row and arrExpr[1] the row expression. The result has
	 * numObjects()+1 entries, with the header first. When the call disconnects, DEFAULT_ARRAY is
	 * returned.
	 */
	private String[] evaluateTemplate( String[] arrExpr , DictionaryInfo dictInfo ) throws InstanceNotFoundException, AttributeNotFoundException{
		
		String[] arrResponse = DEFAULT_ARRAY;
		
		try {

			int dollarIndex = arrExpr[1].indexOf( "$" );
			int colonIndex  = arrExpr[1].indexOf( ':' );
			int dotIndex = arrExpr[1].indexOf( '.' );
			
			String alias = "";
			// With neither ':' nor '.', there is nothing to resolve, and the input is returned
			// unchanged.
			if (colonIndex == -1 && dotIndex == -1) { // no evaluation needed, it is header + single value
				return arrExpr;
			}
			
			// The alias runs from '$' up to ':' or the first '.', so the lookup key keeps the
			// leading '$'. If '$' is absent, substring fails, and the generic catch treats it as a
			// disconnect.
			alias = (colonIndex >= 0 ) ? arrExpr[1].substring(dollarIndex, colonIndex) : arrExpr[1].substring(dollarIndex, dotIndex);

			ConnectionProxy connectionProxy = getConnectionProxy();
			DefinitionCache defCache = dictInfo.lookUpDefinition( alias );
			// Evaluating the definition with the exclusion list fixes how many MBeans, and so how
			// many rows, this sample has.
			defCache.evaluateDefinition(  connectionProxy, dataView.getExclusionList() );
			
			// header row
			String headerRow = arrExpr[0];
			String exprRow =  arrExpr[1];
			// each of the rows matches the number of MBeans in the definition cache
			arrResponse = new String[defCache.numObjects()+1];
			
			arrResponse[0] = headerRow;
			
			boolean useAttributes = true;
			boolean isOneRowTable = ( JmxUtils.countDifferentMBeanReferences(arrExpr[1]) == 1 ) ;
			
			boolean hasCompositeValues = hasCompositeValues( arrExpr[1] );
						
			// Prefetching is only possible when the row names one MBean and has no composite
			// paths, because the names are taken as one-level attributes of that MBean.
			String[] attributeNames = ( isOneRowTable && ! hasCompositeValues  ) ? getAttributeNames( arrExpr[1] ) : null;	// a single MBean reference without composite values allows pre-fetching the attributes
			
			for( int i = 0 ; i < defCache.numObjects() ; i++ ){
				arrResponse[i+1] = evaluateRowOf( exprRow, dictInfo, useAttributes, attributeNames, i );
			}
						
		} catch( InstanceNotFoundException e ){
			
			// The message gets a "FAIL - " prefix so the view shows it as a failure.
			String message = "FAIL - " + e.getMessage();
			throw new InstanceNotFoundException( message );
		} catch( AttributeNotFoundException e ){
			throw e;
		} catch ( ConnectException e ) {
			ProbeLogger.logDebug(LogSetting.JMX_MBEAN, LogModule.JMX, "Evaluating template. ConnectException: " + e.getMessage());
			
			// means disconnect
			handleDisconnect("");
			
		} catch (Exception re) {
			ProbeLogger.logDebug(LogSetting.JMX_MBEAN, LogModule.JMX, "Evaluating template. Exception: " + re.getMessage());
			
			handleDisconnect("");
		}			
		return arrResponse;
	}
	
	// Collects the attribute names in order to prefetch them all in the first iteration.
	// The expression is split by spaces; in each part the text after a dot up to the next
	// ',', ')' or '\'' (or the end of the part) is taken as an attribute name.
	
	protected String[] getAttributeNames( String str ) {// str is different attribute paths separated by ' ' (white space)
		Set s = new HashSet();
		String[] arr = str.split(" ");
		String strMBA = "";
		
		for (int i = 0; i < arr.length; i++) {
			strMBA = arr[i];

			int insideAttrState = 0;
			int outsideAttrState = 1;
			int mode = insideAttrState;
			
			char[] chars = strMBA.toCharArray(); 
			StringBuffer sb = new StringBuffer();
			
			
			for( int j=0; j < chars.length ; j++ ) {
				char ch = chars[j];
				if( mode == insideAttrState ) {
					if( ch == '.' ) {
						mode = outsideAttrState;
					} 
				} else if( mode == outsideAttrState ){
					if ( ch == ',' || ch == ')' || ch == '\'') {
						s.add( sb.toString().trim() );
						sb.delete(0, sb.length());
						
						mode = insideAttrState;
					} else {
						sb.append(ch);
						if ( (j == chars.length -1 )) {
							s.add( sb.toString().trim());
							sb.delete(0, sb.length());
							
							mode = insideAttrState;
						}
					}
				}
			}
		}
		return (String[]) s.toArray(new String[ s.size() ]);	
	}

	protected String getCacheKey() {
		return dataView.getSamplerId();
	}
	
	/**
	 * Returns the cached connection proxy of this watcher, trying to connect again when the data view is in error.
	 * @return the connection proxy, or <b>null</b> if no cached or new connection is available
	 */
	protected ConnectionProxy getConnectionProxy(){
		String cacheKey = getCacheKey();
		
		if( hasProxyInMap( cacheKey ) ) {
			handleReconnect();
		} else if ( ! dataView.isErrorFree() ) {
			if ( tryToConnect() ) {
				// update the dataview to note that the connection has been 
				// established again and therefore it can attempt to gather data
				handleReconnect();
			} else {
				handleDisconnect( strErrorMessage );
			}
		}
		
		return getProxyFromMap( cacheKey );
	}

	protected abstract boolean tryToConnect();

	public void setErrorReason(String strErrorMessage) {
		this.strErrorMessage = strErrorMessage;
	}
	
	/**
	 * Records the reason, puts the view in error with the connection string, then drops and cleans
	 * up this sampler's proxy.
	 */
	protected void handleDisconnect( String errorReason ) {
		setErrorReason( errorReason );

		// retrieves the data of connection
		String strConnection = dataView.getConnectionInfo().getConnectionString();
		
		// A literal "null", as produced by string concatenation of a null value, is treated like a
		// missing value.
		if( strConnection == null || strConnection.equals( "null" )){// treat a missing value as empty
			strConnection = "";
		}
		
		if( strErrorMessage == null || strErrorMessage.equals( "null" )){// treat a missing value as empty
			strErrorMessage = "";
		}

		String errmsg = "FAIL: " + "Could not connect to " + strConnection + "." + " " + strErrorMessage ;
		
		if( ! errmsg.equals("FAIL: " + "Could not connect to ")) {
			dataView.setIsErrorFree( false , errmsg );
		}
		// the connection proxy is removed so that the next attempt creates a new connection
		removeProxyFromMap();
	}
	
	private void handleException( String message ) {
		dataView.setIsErrorFree( false , message );
	}

	protected synchronized void handleReconnect() {
		dataView.setIsErrorFree( true , "");		
	}

	/**
	 * @return the watched data view
	 */
	protected DataView getDataView() {
		return dataView;
	}


	protected void addProxyToMap( ConnectionProxy proxy ) {
		// Removing first makes sure the old proxy is cleaned up and not just overwritten.
		removeProxyFromMap(); // to ensure that remaining proxies are not stored alongside the new one
		mapOfConnections.put( getCacheKey() , proxy );
	}
	
	protected ConnectionProxy getProxyFromMap( String cacheKey ) {
		return (ConnectionProxy) mapOfConnections.get(cacheKey);
	}

	protected void removeProxyFromMap() {
		ConnectionProxy connProx = (ConnectionProxy)mapOfConnections.remove( getCacheKey() );
		if( connProx != null ) {
			connProx.cleanUp();
		}
	}
	
	protected boolean hasProxyInMap( String cacheKey ) {
		return mapOfConnections.containsKey(cacheKey);
	}
	
	/**
	 * Cleans up every watcher's proxy, not just this one's.
	 */
	public static void closeConnections() {
		for (ConnectionProxy connectionProxy : (Collection<ConnectionProxy>) mapOfConnections.values()) {
			connectionProxy.cleanUp();
		}
		// remove all from map
		mapOfConnections.clear();
	}
	
	/**
	 * Joins the array elements with commas. The names "[Z", "[B" and so on are the JVM class names
	 * of primitive arrays. Anything else is cast to Object[], so a non-array argument throws
	 * ClassCastException.
	 */
	String concatenate(Object obj) {
		StringBuffer sb = new StringBuffer();
		String type = obj.getClass().getName();
		if (type.equals("[Z")) {
			// array of primitive booleans
			boolean[] array = (boolean[]) obj;
			for (int i = 0; i < array.length; i++) {
				if (i != 0)
					sb.append(",");
				sb.append(array[i]);
			}
		} else if (type.equals("[B")) {
			// array of primitive bytes
			byte[] array = (byte[]) obj;
			for (int i = 0; i < array.length; i++) {
				if (i != 0)
					sb.append(",");
				sb.append(array[i]);
			}
		} else if (type.equals("[C")) {
			// array of primitive chars
			char[] array = (char[]) obj;
			for (int i = 0; i < array.length; i++) {
				if (i != 0)
					sb.append(",");
				sb.append(array[i]);
			}
		} else if (type.equals("[D")) {
			// array of primitive doubles
			double[] array = (double[]) obj;
			for (int i = 0; i < array.length; i++) {
				if (i != 0)
					sb.append(",");
				sb.append(array[i]);
			}
		} else if (type.equals("[F")) {
			// array of primitive floats
			float[] array = (float[]) obj;
			for (int i = 0; i < array.length; i++) {
				if (i != 0)
					sb.append(",");
				sb.append(array[i]);
			}
		} else if (type.equals("[I")) {
			// array of primitive ints
			int[] array = (int[]) obj;
			for (int i = 0; i < array.length; i++) {
				if (i != 0)
					sb.append(",");
				sb.append(array[i]);
			}
		} else if (type.equals("[J")) {
			// array of primitive longs
			long[] array = (long[]) obj;
			for (int i = 0; i < array.length; i++) {
				if (i != 0)
					sb.append(",");
				sb.append(array[i]);
			}
		} else if (type.equals("[S")) {
			// array of primitive shorts
			short[] array = (short[]) obj;
			for (int i = 0; i < array.length; i++) {
				if (i != 0)
					sb.append(",");
				sb.append(array[i]);
			}
		} else {
			// non-primitive array
			Object[] array = (Object[]) obj;
			for (int i = 0; i < array.length; i++) {
				if (i != 0)
					sb.append(",");
				sb.append(array[i]);
			}
		}
		return sb.toString();
	}
	
	
	 
	/**
	 * arrCommand[1] is the operation, [2] the object name and [3] the activation id. [4], when
	 * present, is the selection key. The response order below is result, error message, cause,
	 * activation id, object name, operation, selection key.
	 */
	public void invokeOperation(final String[] arrCommand){
		String strOperation =  arrCommand[1];
        String strObjectName = arrCommand[2] ;
        String strActivationId = arrCommand[3]; 
        String strSelectionKey =  arrCommand.length > 4 ? arrCommand[4] : "" ;
		
        String strInvocationResult = "", strErrorMessage = "", strErrorCause = "";
		
        try {
			// A null proxy raises NullPointerException here, which is reported as a failed
			// invocation.
			Object obj  = getConnectionProxy().invokeOperation( arrCommand );
			if( obj != null ){
				if( obj.getClass().isArray() ){
					strInvocationResult = concatenate(obj );
				} else {
					strInvocationResult = obj.toString();
				}
			}
		} catch( Exception e ){

			String strExceptionMsg = e.getMessage();
			if( strExceptionMsg == null ){
				Throwable cause = e.getCause();
				strExceptionMsg = (cause == null) ? "No error message found in exception" : cause.toString();
			}
			strErrorCause = strExceptionMsg ;
			// Only the text before ':' is used as the operation name in the message.
			int idxSegm = strOperation.indexOf(":");
			strErrorMessage += (idxSegm > 0)? 
								"Could not invoke " + strOperation.substring( 0 , idxSegm ) + " on " + strObjectName 
							  : "Could not invoke " + strOperation + " on " + strObjectName;
			strErrorMessage += " " + strExceptionMsg ;
		}

		// Set the values from the array of mbean responses
		// and inform the dataView that some changes has occured
        String[] arrResponse = new String[] { strInvocationResult , strErrorMessage , strErrorCause , strActivationId,
        		                              strObjectName, strOperation , strSelectionKey};
        
        
        dataView.publishCommandResponse( arrResponse );
	}
	
	/**
	 * Headlines show a single value, so an alias whose ObjectName is a wildcard pattern is
	 * rejected and the view is put in error. Unknown aliases are skipped here.
	 */
	boolean hasInvalidHeadlineExpressions( String[] arrExpressionsHeadlines, DictionaryInfo dictInfo ) throws AttributeNotFoundException, MalformedObjectNameException {
		for(int i = 0; i < arrExpressionsHeadlines.length; i++) {
			String curHeadline = arrExpressionsHeadlines[i];
			
			if (curHeadline != null && curHeadline.contains(".")) {// has attribute path ref			
				String alias = curHeadline.substring(0, curHeadline.indexOf(".") );
				
				try {
					String uriObjectName = dictInfo.lookUpDefinition(alias).getStrMBeanURL();
				
					ObjectName objName = new ObjectName( uriObjectName );
					
					if( objName.isPattern() ) {
						dataView.setIsErrorFree(false, "Error: Alias with wildcard pattern is not allowed in Headlines. Please ensure that headline alias points to a specific MBean.");
						// error
						return true;// has invalid headline expressions
					}
										
				} catch( AttributeNotFoundException anfe ) {
					// unknown alias: skip
				}
			}
		}
		// all valid;
		return false;
	}
	protected String getConnectionRefusedErrMsg() {
		return "";
	}
}

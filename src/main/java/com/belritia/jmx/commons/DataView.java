package com.belritia.jmx.commons;

import com.belritia.jmx.connection.ConnectionInfo;
import com.belritia.jmx.connection.ConnectionProxy;
import com.belritia.jmx.dictionary.DefinitionCache;
import com.belritia.jmx.dictionary.DictionaryInfo;
import com.belritia.jmx.samplers.JMXSamplerParameter;
import com.belritia.launchpad.Dispatchable;
import com.belritia.utilities.DebugSettings;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.Vector;

import javax.management.AttributeNotFoundException;

public class DataView implements Constants {

  private static final String HEADLINE_ID = "HEADLINE_ID";
  private static final String DATAVIEW_ID = "DATAVIEW_ID";
  private static final String SAMPLER_ID  = "SAMPLER_ID";

  private String[] arrExclusionList;
  
  /**
   * Sampler Debug settings from UI
   */
  private DebugSettings debugSettings;

  private String strPublishCommandResult;

  private String strUpdateOperationsCommand;

  private String strCreateHeadLine;

  private String strCreateTableView;

  private String strUpdateHeadline;

  private String strUpdateTableView;

  private String strSamplerID;

  private String strEntityName;

  private String strSamplerName;

  private String strGroupName;

  private String strViewName;

  private String strTypeName;

  private String[] arrTableFormatMasks;

  private String[] arrHeadLineLabels;

  private String[] arrHeadLineExpressions;

  private String[] arrHeadLineValues;

  private String[] arrHeadlineFormatMasks;

  private String[] arrTableViewExpressions;

  private String[] arrTableRowData;

  private String[] arrMBeanOperations;

  private boolean bFormatCommandsExist;

  private boolean bHasBeenPublishedNow;

  private Dispatchable dispatcher;

  private DictionaryInfo dictionary;

  private ConnectionInfo connection;

  /**
   * Shared by every DataView instance, so each use starts by clearing it, since the contents
   * persist between calls.
   */
  private static final StringBuffer strBuf1 = new StringBuffer();

  private static final StringBuffer strBuf2 = new StringBuffer();

  /**
   * Shared by every DataView instance and cleared before each dispatch, so an argument list holds
   * only the values for the current command.
   */
  private static final Vector vecArgs = new Vector();

  private boolean bIsErrorFree;

  private boolean bHasTemplate;

  private boolean bLogUpdates;

  private String strSamplingStatusMessage = "";

  private Map mapIdAttributeSet;

  private boolean bIsSummaryView;

  /*
   * Stores the operations for each valid MBean in memory, to avoid the performance overhead
   * of repeated calls to the operation fetching method
   */
  private Hashtable mbeanOperationCache = new Hashtable();


  /**
   * Method getExclusionList. Returns array of <code>String[]</code> elements
   * 
   * @return String[] exclusion list for MBean attributes 
   */
  public String[] getExclusionList() {
    return arrExclusionList;
  }


  /**
   * Method getIdAttributeSet. Returns the id attribute set of this DataView object.
   * 
   * @return Map idAttributeSet
   */
  public Map getIdAttributeSet() {
    return mapIdAttributeSet;
  }


  /**
   * Constructs a DataView from the sampler parameters.
   * 
   * @param parameter the sampler parameters.
   */
  @SuppressWarnings("unchecked")
  public DataView(JMXSamplerParameter parameter) {
    arrExclusionList = parameter.getExclusions();
    arrTableFormatMasks = parameter.getTableFormatMasks();
    arrHeadlineFormatMasks = parameter.getHeadlineFormatMasks();
    arrHeadLineLabels = parameter.getHeadlineLabels();
    arrHeadLineExpressions = parameter.getHeadlineExpressions();
    arrTableViewExpressions = parameter.getTableViewExpressions();

    /*
     * Replace all commas in the header row with backquotes
     */
    if (arrTableViewExpressions.length > 0) {
      // Only the header row is converted, because splitAndFill splits row 0 on backquotes and
      // every later row on commas.
      arrTableViewExpressions[0] = arrTableViewExpressions[0].replaceAll(",", "`");
    }

    strSamplerID = parameter.getSamplerId();
    strEntityName = parameter.getEntityName();
    strSamplerName = parameter.getSamplerName();
    strGroupName = parameter.getGroupName();
    strViewName = parameter.getSamplerNameWithType();

    dispatcher = parameter.getDispatcher();
    dictionary = parameter.getDictionaryInfo();
    connection = parameter.getConnectionInfo();
    bHasTemplate = parameter.hasTemplate();
    bLogUpdates = parameter.isLoggingEnabled();
    mapIdAttributeSet = parameter.getIdAttributeSet();

    List list = new ArrayList();
    for (int i = 0; i < arrTableFormatMasks.length; i++) {
      list.add(arrTableFormatMasks[i]);
    }

    //One IGNORE mask per id attribute column.
    for (int i = 0; i < mapIdAttributeSet.size(); i++) {
      list.add("IGNORE");
    }

    // Replaces the parameter's array, so the masks returned by getTableFormatMasks include the
    // IGNORE entries.
    arrTableFormatMasks = (String[]) list.toArray(new String[0]);
    bIsSummaryView = parameter.isSummaryView();

    //Save Debug settings
    debugSettings = parameter.getDebugSettings();
  }

  /**
   * Sampler Debug settings from UI
   * @return Debug settings from UI
   */
  public DebugSettings getDebugSettings() {
    return debugSettings;
  }

  /**
   * Whether update logging is enabled.
   * 
   * @return boolean true if logging is enabled.
   */
  public boolean isLoggingEnabled() {
    return bLogUpdates;
  }

  /**
   * Method getTableFormatMasks. Returns the tableFormatMasks of this DataView
   * object.
   * 
   * @return the tableFormatMasks (type String[]) of this DataView object.
   */
  public String[] getTableFormatMasks() {
    return arrTableFormatMasks;
  }

  /**
   * Method getHeadlineFormatMasks. Returns the headlineFormatMasks of this
   * DataView object.
   * 
   * @return the headlineFormatMasks (type String[]) of this DataView object.
   */
  public String[] getHeadlineFormatMasks() {
    return arrHeadlineFormatMasks;
  }

  /**
   * Method format. Builds the commands if needed and formats the view data.
   * 
   * @return this DataView object.
   */
  public DataView format() {
    // The command strings depend only on names fixed in the constructor, so they are built once,
    // on the first format call.
    if (!bFormatCommandsExist) {
      makeExecutableCommands();
    }

    return formatDataViews();
  }

  /**
   * Method publish. Publishes a new view or updates the existing one.
   * 
   * @return this DataView object.
   */
  public DataView publish() {
    // The first call creates the view and its headlines; every later call only sends updates.
    return (!bHasBeenPublishedNow) ? publishNewView()
        : updateExistingView();
  }

  /**
   * Sets the <code>bIsErrorFree</code> flag.
   * 
   * @param bIsErrorFree value of boolean toggle.
   * @param strSamplingStatusMessage the sampling status message.
   */
  public void setIsErrorFree(boolean bIsErrorFree,
                             String strSamplingStatusMessage) {
    this.bIsErrorFree = bIsErrorFree;
    this.strSamplingStatusMessage = strSamplingStatusMessage;
    // Clears the operations so that updateExistingView does not dispatch operations from an
    // earlier sample; it sends them only when the array is non-empty.
    arrMBeanOperations = new String[0];
  }

  /**
   * Method isErrorFree. Returns the isErrorFree of this DataView object.
   * 
   * @return the isErrorFree (type boolean) of this DataView object.
   */
  public boolean isErrorFree() {
    return bIsErrorFree;
  }

  /**
   * Method getDictionary. Returns the dictionary of this DataView object.
   * 
   * @return the dictionary (type DictionaryInfo) of this DataView object.
   */
  public DictionaryInfo getDictionary() {
    return dictionary;
  }

  /**
   * @param type "HEADLINES" or "TABLEVIEW".
   * @return the headLineExpressions for the headings/columns.
   */
  public String[] getExpressions(String type) {
    if ("HEADLINES".equals(type)) {
      return arrHeadLineExpressions;
    } else if ("TABLEVIEW".equals(type)) {
      return arrTableViewExpressions;
    }

    throw new RuntimeException("Invalid expression type entered");
  }

  /**
   * Sets the headline values, row data or available mbean operations.
   * 
   * @param type available options - "HEADLINES" to set headlines,
   * "TABLEVIEW" to set rowdata or "updateAvailableOperation" to set available mbean operations.
   * @param values <code>String</code> value of values to set.
   */
  public void setValues(String type, String[] values) {
    if (type.equals("HEADLINES")) {
      arrHeadLineValues = values;
    } else if (type.equals("TABLEVIEW")) {
      arrTableRowData = values;
    } else if (type.equals("updateAvailableOperation")) {
      arrMBeanOperations = values;
    } else {
      throw new RuntimeException("Invalid value type entered");
    }
  }

  /**
   * Generates the executable commands for LaunchPad Invocation.
   */
  private void makeExecutableCommands() {
    // The create-view command has no group or view part. For entity E, sampler S, group G and view
    // V it is "E.S.createView", while the headline and table commands are "E.S.G-V.addHeadline"
    // and so on.
    strBuf1.delete(0, strBuf1.length());
    strBuf1.append(strEntityName).append(".");
    strBuf1.append(strSamplerName).append(".");

    strBuf2.delete(0, strBuf2.length());
    strBuf2.append(strBuf1).append("createView");
    strCreateTableView = new String(strBuf2);

    // Appended after createView is built, so only the headline and table commands carry the
    // group-view part.
    strBuf1.append(strGroupName).append("-");
    strBuf1.append(strViewName).append(".");

    strBuf2.delete(0, strBuf2.length());
    strBuf2.append(strBuf1).append("addHeadline");
    strCreateHeadLine = new String(strBuf2);

    strBuf2.delete(0, strBuf2.length());
    strBuf2.append(strBuf1).append("updateHeadline");
    strUpdateHeadline = new String(strBuf2);

    strBuf2.delete(0, strBuf2.length());
    strBuf2.append(strBuf1).append("updateEntireTable");
    strUpdateTableView = new String(strBuf2);

    // update-operation-specific commands
    strBuf1.delete(0, strBuf1.length());
    strBuf1.append(strEntityName).append(".");
    strBuf1.append(strSamplerName).append(".");
    strBuf1.append("updateAvailableOperation").append(".");
    strBuf1.append(strSamplerID);
    strUpdateOperationsCommand = strBuf1.toString();

    strBuf1.delete(0, strBuf1.length());

    strBuf1.delete(0, strBuf1.length());
    strBuf1.append(strEntityName).append(".");
    strBuf1.append(strSamplerName).append(".");
    strBuf1.append("publishCommandResult").append(".");
    strBuf1.append(strSamplerID);
    strPublishCommandResult = strBuf1.toString();

    strBuf1.delete(0, strBuf1.length());
    bFormatCommandsExist = true;
  }

  /**
   * When sampling failed, fills the headlines with "N/A" and reduces the
   * table to its header row.
   * @return DataView
   */

  private DataView formatDataViews() {
    // When sampling failed, every headline shows "N/A" and the table keeps only its header row.
    // The id attribute names come first in that row, each followed by a backquote.
    if (!bIsErrorFree) {
      arrHeadLineValues = new String[arrHeadLineExpressions.length];
      Arrays.fill(arrHeadLineValues, "N/A");

      StringBuffer buffer = new StringBuffer();
      for (String objectName : (Set<String>) mapIdAttributeSet.keySet()) {
        buffer.append(objectName).append("`");
      }
      String prefix = buffer.toString();

      arrTableRowData = new String[1];

      // Drop a trailing backquote from the header row.
      if (arrTableViewExpressions[0].endsWith("`")) {
        String expression = arrTableViewExpressions[0].substring(0, arrTableViewExpressions[0].length() - 1);
        arrTableRowData[0] = prefix + expression;
      } else {
        String expression = arrTableViewExpressions[0];
        arrTableRowData[0] = prefix + expression;
      }
    }

    return this;
  }

  /**
   * Publishes a new view to the dispatchable.
   * 
   * @return DataView The modified object.
   */
  private DataView publishNewView() {
    vecArgs.clear();
    vecArgs.add(strViewName);
    vecArgs.add(strGroupName);
    dispatcher.dispatch(strCreateTableView, vecArgs);

    // All headlines are created before any of them is given a value, so every addHeadline is
    // dispatched before the first updateHeadline.
    if (arrHeadLineLabels != null) {
      for (int i = 0; i < arrHeadLineLabels.length; i++) {
        vecArgs.clear();
        vecArgs.add(arrHeadLineLabels[i]);
        dispatcher.dispatch(strCreateHeadLine, vecArgs);
      }
    }

    if (arrHeadLineLabels != null) {
      for (int i = 0; i < arrHeadLineLabels.length; i++) {
        vecArgs.clear();
        vecArgs.add(arrHeadLineLabels[i]);
        vecArgs.add("N/A");
        dispatcher.dispatch(strUpdateHeadline, vecArgs);
      }
    }

    if (arrTableViewExpressions != null && arrTableViewExpressions.length > 0) {
      StringBuffer buffer = new StringBuffer();
      // Each header field is trimmed and written back, so later splits of row 0 see the trimmed
      // names; for example " a ` b" becomes "a`b". split drops trailing empty fields, so a
      // trailing backquote disappears.
      String[] fields = arrTableViewExpressions[0].split("`");

      for (int i = 0; i < fields.length; i++) {
        buffer.append(fields[i].trim());
        if (i != fields.length - 1) {
          buffer.append("`");
        }
      }

      arrTableViewExpressions[0] = buffer.toString();
      String[] rowData = {arrTableViewExpressions[0]};
      // The first table update carries only the header row; data rows follow in later updates.
      dispatcher.dispatch(strUpdateTableView, rowData);
    }
    
    bHasBeenPublishedNow = true;

    return this;
  }

  /**
   * Method publishCommandResponse. Dispatches the results of a command.
   * @param results the command results.
   */
  public void publishCommandResponse(String[] results) {
    dispatcher.dispatch(strPublishCommandResult, results);
  }

  /**
   * Updates an existing view.
   * 
   * @return DataView The modified object.
   */
  private DataView updateExistingView() {
    // Expects arrHeadLineValues to hold at least as many entries as there are labels, one value
    // per label in the same order.
    dispatcher.dispatch(strUpdateTableView, arrTableRowData);

    for (int i = 0; i < arrHeadLineLabels.length; i++) {
      vecArgs.clear();
      vecArgs.add(arrHeadLineLabels[i]);
      vecArgs.add(arrHeadLineValues[i]);
      dispatcher.dispatch(strUpdateHeadline, vecArgs);
    }

    vecArgs.clear();
    // The samplingStatus headline shows "OK" or the failure message from setIsErrorFree.
    vecArgs.add("samplingStatus");

    if (bIsErrorFree) {
      vecArgs.add("OK");
    } else {
      vecArgs.add(strSamplingStatusMessage);
    }

    dispatcher.dispatch(strUpdateHeadline, vecArgs);

    if (arrMBeanOperations != null && arrMBeanOperations.length > 0) {
      dispatcher.dispatch(strUpdateOperationsCommand, arrMBeanOperations);
    }
    return this;
  }


  /**
   * Method getConnectionInfo. Returns the connectionInfo of this DataView object.
   * 
   * @return ConnectionInfo of this DataView object.
   */
  public synchronized ConnectionInfo getConnectionInfo() {
    return connection;
  }

  /**
   * Method getSamplerName. Returns samplerName as string
   * @return String samplername
   */
  public String getSamplerName() {
    return strSamplerName;
  }

  /**
   * Method getSamplerId. Returns SamplerId as string
   * @return String samplerID
   */
  public String getSamplerId() {
    return strSamplerID;
  }
  
  /**
   * Whether the sampler uses a template style configuration.
   * 
   * @return boolean true if a template exists.
   */
  public boolean hasTemplate() {
    return bHasTemplate;
  }

  /**
   * Rebuilds the available MBean operations; on failure no operations are kept.
   * 
   * @param proxy the connection proxy.
   */
  public void updateCommands(ConnectionProxy proxy) {
    try {
      if (hasTemplate()) {
        arrMBeanOperations =
          buildCommandsForTemplateStyleConfiguration(proxy);
      } else {
        arrMBeanOperations =
          buildCommandsForNumberedStyleConfiguration(proxy);
      }
    } catch (Exception e) {
      arrMBeanOperations = new String[0];
    }
  }


  /**
   * Method getSamplingStatusMessage. Returns the samplingStatusMessage of this DataView object.
   * 
   * @return the samplingStatusMessage (type String) of this DataView object.
   */
  public String getSamplingStatusMessage() {
    return strSamplingStatusMessage;
  }

  /**
   * Method getMBeanAlias. Returns the mBeanAlias of this DataView object.
   * 
   * @param expression - expression containing the mbean ref.
   * @return the mBeanAlias (type String) of this DataView object.
   */
  private String getMBeanAlias(String expression) {
    // Returns the text from "$" up to the first ":" if there is one, otherwise up to the first
    // "."; for example "$mem.Used" gives "$mem" and "$mem:x.y" gives "$mem". Without "$", or when
    // the separator is at index 0, it returns "".
    String alias = "";
    int dollarIndex = expression.indexOf("$");
    int dotIndex = expression.indexOf(".");
    int colonIndex = expression.indexOf(":");

    if (dollarIndex < 0) {
      alias = "";
    } else {
      if (dotIndex > 0) {
        alias = expression.substring(dollarIndex, dotIndex);
      }
      if (colonIndex > 0) {
        alias = expression.substring(dollarIndex, colonIndex);
      }
    }
    return alias;
  }

  /**
   * Method showCommandsFor. checks whether command should be shown on this object.
   * 
   * @param alias - mbean alias.
   * @param viewType - view type string.
   * @return true if commands should be shown for the given view type.
   */
  private boolean showCommandsFor(String alias, String viewType) {
    DefinitionCache cache = null;
    try {
      // An alias with no definition leaves cache null, so no commands are shown for it.
      cache = dictionary.lookUpDefinition(alias);
    } catch (AttributeNotFoundException e) {
      e.printStackTrace();
    }

    boolean show = false;
    if (cache != null) {
      if (viewType.equalsIgnoreCase("HEADLINES")) {
        show = cache.isShowCommandsForHeadlines();
      } else if (viewType.equalsIgnoreCase("COLUMNS")) {
        show = cache.isShowCommandsForColumns();
      } else if (viewType.equalsIgnoreCase("DATAVIEWS")) {
        show = cache.isShowCommandsForDataviews();
      } else if (viewType.equalsIgnoreCase("SAMPLERS")) {
        show = cache.isShowCommandsForSamplers();
      }
    }
    return show;
  }

  /**
   * Builds a set of consistently formatted command strings for a template style metric configuration.
   * 
   * @param proxy the connection proxy.
   * @return <code>String</code> representing command strings.
   */
  private String[] buildCommandsForTemplateStyleConfiguration(ConnectionProxy proxy) {
    Vector commands = new Vector();

    //Temporary buffer required for string manipulations.
    StringBuffer buffer = new StringBuffer();

    /************************ Headlines ***********************************************************/

    //Start generating commands for the Headlines.
    String[] expressions = arrHeadLineExpressions;

    for (int i = 0; i < expressions.length; i++) {
      String alias = extractMBeanAlias(expressions[i]);

      // Produces "label`HEADLINE_ID`url`operations" for each headline whose single MBean alias
      // allows headline commands.
      if (alias.length() > 0 && showCommandsFor(alias, "HEADLINES")) {

        String url = dictionary.lookUpMBeanURL(alias);
        String operations = getOperations(proxy, url);

        if (alias.length() > 0) {
          String label = arrHeadLineLabels[i];
          buffer.delete(0, buffer.length());
          buffer.append(label).append("`").append(HEADLINE_ID).append("`");
          buffer.append(url).append("`").append(operations);

          String commandText = buffer.toString();
          buffer.delete(0, buffer.length());

          commands.add(commandText);
        }
      }
    }

    //Start generating commands for columns.
    Map resolvedObjectNamesAsMap = dictionary.getResolvedObjectNamesAsMap(proxy);
    Set objectNames = resolvedObjectNamesAsMap.keySet();
    HashMap rowsByName = new HashMap();

    /*
     * Summary views get their commands with SAMPLER_ID / DATAVIEW_ID instead of per cell.
     */
    if (!bIsSummaryView) {
      //When both rows and columns exist
      String[][] tableRows = split(arrTableRowData);
      // The expression rows are padded to the number of data rows, so every data row has a
      // matching expression cell.
      String[][] tableCells = splitAndFill(arrTableViewExpressions, tableRows.length);

      // Row 0 is the header row.
      for (int i = 1; i < tableRows.length; i++) {
        for (int column = 0; column < tableRows[i].length; column++) {
          //Finds only such columns that refer to just one mbean.
          String cell = tableCells[i][column].trim();
          // Cells that mention more than one distinct MBean are skipped, because a command must
          // target a single MBean.
          if (cell.indexOf("$") >= 0 && JmxUtils.countDifferentMBeanReferences(cell) <= 1) {
            String mBeanAlias = getMBeanAlias(cell);
            String objectName = "";

            if (mBeanAlias.length() != 0 && showCommandsFor(mBeanAlias, "COLUMNS")) {
              String url = dictionary.lookUpMBeanURL(mBeanAlias);

              if (!url.equals("")) {
                // A URL ending in "*" matches several MBeans, so the object name is taken from the
                // resolved names instead of the URL.
                if (!url.endsWith("*")) {
                  String operations = "";
                  if (url.length() > 0) {
                    operations = getOperations(proxy, url);
                  }

                  if (operations.length() > 0) {
                    String header = tableRows[0][column];
                    addCommand(tableRows[i][0], url, header, operations, rowsByName);
                  }
                } else {
                  // Wildcard: pick the resolved object name for this row.
                  List list = (List) resolvedObjectNamesAsMap.get(mBeanAlias);
                  // Rows cycle through the resolved names. With 3 names, data rows 1 to 5 use
                  // names 0, 1, 2, 0 and 1.
                  objectName = (String) list.get((i - 1) % list.size());

                  String operations = "";
                  if (objectName.length() > 0) {
                    operations = getOperations(proxy, objectName);
                  }

                  if (operations.length() > 0) {
                    String header = tableRows[0][column];
                    addCommand(tableRows[i][0], objectName, header, operations, rowsByName);
                  }
                }
              }
            }
          }
        }
      }
    } else { // This is the Summary view scenario.
      fillUpForSummaryView(proxy, commands);
    }

    //We have a rowsByName object with all rows and associated commands cached in, time to finalise
    //ready to generate strings
    commands.addAll(generateCommandStrings(rowsByName));

    //Start generating commands for Dataviews and Samplers.
    addCommandsForDataview(proxy, objectNames, commands);
    addCommandsForSampler(proxy, objectNames, commands);

    //Clean out stale elements

    resolvedObjectNamesAsMap.clear();

    commands.trimToSize();

    String[] result = (String[]) commands.toArray(new String[0]);
    commands.clear();

    return result;
  }

  /**
   * Adds a column with its operations to the named row, creating the row if needed.
   *
   * @param rowName     The row label.
   * @param objectName  The MBean object name for a new row.
   * @param columnName  The column header.
   * @param operations  The backquote delimited operations.
   * @param rowsByName  Rows keyed by row name.
   */
  private void addCommand(String rowName, String objectName, String columnName, String operations, Map rowsByName) {
    DataViewRow row;

    // The first column added to a row fixes its object name; later columns for the same row do not
    // change it.
    if (rowsByName.containsKey(rowName)) {
      row = (DataViewRow) rowsByName.get(rowName);
    } else {
      //Create new row
      row = new DataViewRow();
      rowsByName.put(rowName, row);
      row.setRowName(rowName);
      row.setObjectName(objectName);
    }

    DataViewColumn column = new DataViewColumn();
    column.setColumnName(columnName);
    column.setOperations(operations);

    row.addColumn(column);
  }



  /**
   *
   * @param rowsByName rows keyed by row name.
   * @return Vector of commandStrings to be displayed by the operations root.
   */
  @SuppressWarnings("unchecked")
  Vector generateCommandStrings(Map rowsByName) {
    Vector commands = new Vector();

    DataViewRow row;

    for (String rowName: (Set<String>) rowsByName.keySet()) {
      row = (DataViewRow) rowsByName.get(rowName);

      String[] delimitedStrings = row.getDelimitedStrings();
      commands.addAll(new Vector(Arrays.asList(delimitedStrings)));
    }

    return commands;
  }

  /**
   * Adds the DATAVIEW_ID / SAMPLER_ID commands for a summary view.
   * 
   * @param proxy the connection proxy.
   * @param commands the commands collected so far.
   */
  @SuppressWarnings("unchecked")
  private void fillUpForSummaryView(ConnectionProxy proxy,
                                    Vector commands) {
    // Does nothing for views that are not summary views.
    if (!bIsSummaryView) {
      return;
    }

    StringBuffer buffer = new StringBuffer();

    //This code applies only for summary views.
    //Iterate over all the selected mbean instances.
    Map config = dictionary.getResolvedObjectNamesAsMap(proxy);
    Iterator iterator = config.entrySet().iterator();

    while (iterator.hasNext()) {
      Map.Entry entry = (Map.Entry) iterator.next();
      String key = entry.getKey().toString();
      String idName = "";

      //Depending on the type of MBean, mark it with a corresponding id.
      if (showCommandsFor(key, "DATAVIEWS")) {
        idName = DATAVIEW_ID;
      } else if (showCommandsFor(key, "SAMPLERS")) {
        idName = SAMPLER_ID;
      }

      if (idName.equals("")) {
        continue;
      }

      List names = (List) entry.getValue();

      for (int i = 0; i < names.size(); i++) {
        String name = names.get(i).toString();

        //Generate a list of commands.
        String operations = getOperations(proxy, name);

        if (operations.length() > 0) {
          buffer.delete(0, buffer.length());
          // Produces "ID`ID`objectName`operations". Duplicate strings are dropped, so an MBean
          // listed twice yields one command.
          buffer.append(idName).append("`");
          buffer.append(idName).append("`").append(name).append("`");
          buffer.append(operations);

          String commandText = buffer.toString();

          if (!commands.contains(commandText)) {
            commands.add(commandText);
          }

          buffer.delete(0, buffer.length());
        }
      }
    }
  }

  /**
   * Splits the given rows and columns.
   * 
   * @param rows backquote delimited rows.
   * @return String[][] The split values.
   */
  private String[][] split(String[] rows) {
    int rowCount = rows.length;
    // The column count comes from row 0. A row with fewer fields is left as nulls, and a row with
    // more fields has the extra fields ignored.
    int columnCount = rows[0].split("`").length;
    String[][] cells = new String[rowCount][columnCount];

    for (int i = 0; i < rowCount; i++) {
      String[] fields = rows[i].split("`");

      for (int column = 0;
           column < columnCount && columnCount <= fields.length; column++) {
        cells[i][column] = fields[column];
      }
    }

    return cells;
  }

  /**
   * Similar to split(String[]), but fills missing rows with the first data row.
   * 
   * @param rows     the header row followed by comma delimited rows.
   * @param rowCount the number of rows to produce.
   * @return String[][] the split values.
   */
  private String[][] splitAndFill(String[] rows,
                                  int rowCount) {
    // Rows past the given expressions are copies of rows[1], so this needs at least two rows
    // whenever rowCount is greater than rows.length.
    String[][] cells = new String[rowCount][rows[0].split("`").length];

    for (int row = 0; row < rows.length && row < rowCount; row++) {
      //Since the header has backquotes instead of commas
      String separator = (row == 0) ? "`" : ",";
      String[] fields = rows[row].split(separator);

      for (int column = 0;
           column < fields.length; column++) {
        cells[row][column] = fields[column];
      }
    }

    for (int row = rows.length; row < rowCount; row++) {
      String[] fields = rows[1].split(",");

      for (int column = 0;
           column < fields.length; column++) {
        cells[row][column] = fields[column];
      }
    }

    return cells;
  }

  /**
   * Gets a backquote delimited list of operations.
   * 
   * @param proxy the connection proxy.
   * @param objectName Name of the MBean to be targetted.
   * @return String List of backquote delimited operations.
   */
  private String getOperations(ConnectionProxy proxy, String objectName) {
    try {
      List operationList;
      String operations;

      // Operations are cached per object name for the life of this DataView. A failed lookup
      // throws before anything is stored, so it is retried the next time.
      if(mbeanOperationCache.containsKey(objectName)) {
        operations = (String) mbeanOperationCache.get(objectName);
      } else {
        operationList = proxy.getOperations(objectName);

        StringBuffer buffer = new StringBuffer();

        // Joins the operations with backquotes, for example [a, b, c] gives "a`b`c". An MBean with
        // no operations gives "", and callers skip that.
        for (int i = 0; i < operationList.size(); i++) {
          if (i != 0) {
            buffer.append("`");
          }

          buffer.append(operationList.get(i));
        }

        operations = buffer.toString();
        buffer.delete(0, buffer.length());
        mbeanOperationCache.put(objectName,operations);
      }
      return operations;
    } catch (Exception exception) {
      String message = exception.getMessage();

      if (message == null) {
        message = "Could not retrieve operations";
      }

      // Every failure is rethrown as a RuntimeException with the original message or a default
      // one, so updateCommands ends up with no operations.
      throw new RuntimeException(message);
    }
  }

  /**
   * Gets all commands relating to a numbered style metric configuration.
   * 
   * @param proxy the connection proxy.
   * @return String[] of commands as String array
   */
  private String[] buildCommandsForNumberedStyleConfiguration(ConnectionProxy proxy) {
    Vector commands = new Vector();

    Map resolvedObjectNamesAsMap = dictionary.getResolvedObjectNamesAsMap(proxy);
    // The key set is copied, so later use of the dictionary's map does not change the set being
    // iterated.
    Set objectNames = new HashSet(resolvedObjectNamesAsMap.keySet());
    addCommandsForHeadlines(proxy, commands);
    addCommandsForColumns(proxy, commands);
    addCommandsForDataview(proxy, objectNames, commands);
    addCommandsForSampler(proxy, objectNames, commands);

    commands.trimToSize();

    return (String[]) commands.toArray(new String[0]);
  }

  /**
   * Adds the commands for headlines that refer to a single MBean.
   * 
   * @param proxy    the connection proxy.
   * @param commands the commands collected so far.
   */
  private void addCommandsForHeadlines(ConnectionProxy proxy,
                                       Vector commands) {

    // Temporary buffer required for string manipulations.
    StringBuffer buffer = new StringBuffer();
    String[] expressions = arrHeadLineExpressions;

    for (int i = 0; i < expressions.length; i++) {
      String alias = extractMBeanAlias(expressions[i]);

      // No need to check the rest if we didn't find an MBean reference.
      if (alias.length() == 0) {
        continue;
      }

      String url = dictionary.lookUpMBeanURL(alias);
      String operations = "";

      if (showCommandsFor(alias, "HEADLINES")) {
        operations = getOperations(proxy, url);
      }

      if (operations.length() == 0) {
        continue;
      }

      String label = arrHeadLineLabels[i];
      buffer.delete(0, buffer.length());
      buffer.append(label).append("`").append(HEADLINE_ID).append("`");
      buffer.append(url).append("`").append(operations);

      String commandText = buffer.toString();
      buffer.delete(0, buffer.length());
      commands.add(commandText);
    }
  }

  /**
   * Adds the commands for table cells that refer to a single MBean.
   * 
   * @param proxy    the connection proxy.
   * @param commands the commands collected so far.
   */
  private void addCommandsForColumns(ConnectionProxy proxy,
                                     Vector commands) {
    // Obtain rows and columns.
    String[][] tableRows = split(arrTableRowData);
    String[][] tableCells =
      splitAndFill(arrTableViewExpressions, tableRows.length);

    for (int i = 0; i < tableRows.length; i++) {
      for (int column = 0; column < tableRows[i].length; column++) {
        // Skip header row cell.
        if (i == 0) {
          continue;
        }

        //Finds only those columns that refer to just one mbean.
        int countOfUniqueMBeansinCell =
          JmxUtils.countDifferentMBeanReferences(tableCells[i][column]);
        // Unlike the template-style path, only cells with exactly one distinct MBean reference are
        // kept.
        if (countOfUniqueMBeansinCell != 1) {
          continue;
        }
        
        // Skip cells that wrap the MBean reference in a function call.
        if(tableCells[i][column].matches(SUMMARY_EXP_REGEX)) {
          continue;
        }
        //Extract alias and look up mbean name.
        String alias = extractMBeanAlias(tableCells[i][column]);
        String url = dictionary.lookUpMBeanURL(alias);
        String operations = showCommandsFor(alias, "COLUMNS")
            ? getOperations(proxy, url) : "";

        if (operations.length() != 0) {
          String header = tableRows[0][column];
          String rowName = tableRows[i][0];

          // Uses the shared strBuf2, so it must be cleared before and after use. The result is
          // "row`header`url`operations".
          strBuf2.delete(0, strBuf2.length());
          strBuf2.append(rowName).append("`").append(header);
          strBuf2.append("`").append(url).append("`").append(operations);

          String commandText = strBuf2.toString();
          strBuf2.delete(0, strBuf2.length());
          commands.add(commandText);
        }
      }
    }
  }

  /**
   * Adds the DATAVIEW_ID commands for the given MBean aliases.
   * 
   * @param proxy the connection proxy.
   * @param objectNames the MBean aliases.
   * @param commands the commands collected so far.
   */
  private void addCommandsForDataview(ConnectionProxy proxy,
                                      Set objectNames, Vector commands) {
    // Temporary buffer required for string manipulations.

    StringBuffer buffer = new StringBuffer();
    Iterator iterator = objectNames.iterator();

    while (iterator.hasNext()) {
      String name = (String) iterator.next();

      boolean show = showCommandsFor(name, "DATAVIEWS");
      if (!show) {
        continue;
      }

      String url = dictionary.lookUpMBeanURL(name);

      // A wildcard URL gives one command for each resolved instance instead of one command for the
      // pattern itself.
      if (url.endsWith("*")) {
        //Iterate over all the selected mbean instances.
        Map config = dictionary.getResolvedObjectNamesAsMap(proxy);
        List names = (List) config.get(name);

        for (int i = 0; i < names.size(); i++) {
          String objectName = (String) names.get(i);

          // Generate a list of commands.
          String operations = "";
          if (objectName.length() > 0) {
            operations = getOperations(proxy, objectName);
          }

          if (operations.length() > 0 && show) {
            buffer.delete(0, buffer.length());
            buffer.append(DATAVIEW_ID).append("`");
            buffer.append(DATAVIEW_ID).append("`").append(objectName).append(
                "`");
            buffer.append(operations);

            String commandText = buffer.toString();
            buffer.delete(0, buffer.length());

            if (!commands.contains(commandText)) {
              commands.add(commandText);
            }
          }
        }
      } else {
        // Generate a list of commands.
        String operations = "";

        if (url.length() > 0) {
          operations = getOperations(proxy, url);
        }

        if (operations.length() > 0) {
          buffer.delete(0, buffer.length());
          buffer.append(DATAVIEW_ID).append("`");
          buffer.append(DATAVIEW_ID).append("`").append(url).append("`");
          buffer.append(operations);

          String commandText = buffer.toString();

          if (!commands.contains(commandText)) {
            commands.add(commandText);
          }

          buffer.delete(0, buffer.length());
        }
      }
    }
  }

  /**
   * Adds the SAMPLER_ID commands for the given MBean aliases.
   * 
   * @param proxy the connection proxy.
   * @param objectNames the MBean aliases.
   * @param commands the commands collected so far.
   */
  private void addCommandsForSampler(ConnectionProxy proxy,
                                     Set objectNames, Vector commands) {
    // Temporary buffer required for string manipulations.
    StringBuffer buffer = new StringBuffer();

    Iterator iterator = objectNames.iterator();

    while (iterator.hasNext()) {
      String name = (String) iterator.next();

      boolean show = showCommandsFor(name, "SAMPLERS");
      if (!show) {
        continue;
      }

      String url = dictionary.lookUpMBeanURL(name);

      // A wildcard URL gives one command for each resolved instance instead of one command for the
      // pattern itself.
      if (url.endsWith("*")) {
        //Iterate over all the selected mbean instances.
        Map config = dictionary.getResolvedObjectNamesAsMap(proxy);
        List names = (List) config.get(name);

        for (int i = 0; i < names.size(); i++) {
          String objectName = (String) names.get(i);

          // Generate a list of commands.
          String operations = "";
          if (objectName.length() > 0) {
            operations = getOperations(proxy, objectName);
          }

          if (operations.length() > 0 && show) {
            buffer.delete(0, buffer.length());
            buffer.append(SAMPLER_ID).append("`");
            buffer.append(SAMPLER_ID).append("`").append(objectName).append("`");
            buffer.append(operations);

            String commandText = buffer.toString();
            buffer.delete(0, buffer.length());

            if (!commands.contains(commandText)) {
              commands.add(commandText);
            }
          }
        }
      } else {
        // Generate a list of commands.
        String operations = "";

        if (url.length() > 0) {
          operations = getOperations(proxy, url);
        }

        if (operations.length() > 0) {
          buffer.delete(0, buffer.length());
          buffer.append(SAMPLER_ID).append("`");
          buffer.append(SAMPLER_ID).append("`").append(url).append("`");
          buffer.append(operations);

          String commandText = buffer.toString();

          if (!commands.contains(commandText)) {
            commands.add(commandText);
          }

          buffer.delete(0, buffer.length());
        }
      }
    }
  }

  /**
   * Gets the relevant MBean alias from a given cell or headline expression.
   * @param expression Can be one of the 2 table cell types.
   * @return <code>String</code> representation of the relevant MBean alias.
   */
  private String extractMBeanAlias(String expression) {
    // Returns the text from "$" to the first "." only when exactly one MBean is referenced; for
    // example "$mem.Used" gives "$mem". Any other count gives "".
    if (JmxUtils.countDifferentMBeanReferences(expression) == 1) {
      return expression.substring(expression.indexOf("$"),
                                  expression.indexOf("."));
    } else {
      return "";
    }
  }
}

/*
 * Turns a sampler's raw configuration map into the typed settings a JMX sampler runs with. The
 * constructor wraps the map in a GHashMap and calls retrieve first, which parses the SETTINGS
 * pairs, the headline and table arrays, the format masks and the exclusions into fields.
 * createBeanDefMap then pairs each bean entry with its numbered attribute-path, summary, grouping
 * and show-commands entries, and validate passes the result to Validator before a DictionaryInfo
 * is built from it. The remaining fields, including the ConnectionInfo looked up from the server
 * type and the parsed settings, are filled afterwards and exposed read-only through getters.
 */
package com.belritia.jmx.samplers;

import com.belritia.jmx.commons.Constants;
import com.belritia.jmx.commons.GHashMap;
import com.belritia.jmx.connection.ConnectionInfo;
import com.belritia.jmx.connection.ConnectionInfoManager;
import com.belritia.jmx.dictionary.DefinitionCache;
import com.belritia.jmx.dictionary.DictionaryInfo;
import com.belritia.launchpad.Dispatchable;
import com.belritia.utilities.DebugSettings;
import com.belritia.utilities.GTools;
import com.belritia.utilities.Pair;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.regex.Matcher;

public class JMXSamplerParameter {
/* SAMPLER-SPECIFIC-SETTINGS */
  private List                 listSettings;
  private String               serverType;
  /**
   * Entries of EXCLUSIONLIST split on commas; an absent list yields a single empty string, not an
   * empty array.
   */
  private String[]             exclusions;
  private boolean              loggingEnabled;
  private boolean              summaryView;
  /**
   * Maps a group name to its attribute names; the key "ID" holds the IDATTRIBUTES list, and the
   * other keys come from IDATTRIBUTESET.
   */
  private Map                  idAttributeSet;
  private boolean              hasTemplate;
  /**
   * Map key whose value is copied into the ConnectionInfo as a property of the same name.
   */
  private static final String  MBEAN_SERVER = "MBEAN_SERVER";
  private String               viewName;
  private String               samplerName;
  private String               samplerId;
  private String               groupName;
  private String               entityName;
  private String               samplerNameWithType;
  private String[]             headlineExpressions;
  private String[]             headlineFormatMasks;
  private String[]             headlineLabels;
  private String[]             headlineValues;
  /**
   * Table headings followed by table rows, with bean references in the rows upper-cased.
   */
  private String[]             tableViewExpressions;
  private String[]             tableFormatMasks;
  private String[]             tableHeadings;
  private String[]             tableRows;

  private Dispatchable         dispatcher;
  private DictionaryInfo       dictionaryInfo;
  private ConnectionInfo       connectionInfo;
  
  private DebugSettings debugSettings;
  
/* REGEX_PATTERNS */
  private static Matcher       matcher;

/* CONSTRUCTOR */
  public JMXSamplerParameter(Map m) {
    serverType = (String) m.get("SERVERTYPE");
    String logging = (String) m.get("LOGGING");
    // Only the value "ON", in any case, enables logging; a missing key or any other text leaves it
    // off.
    loggingEnabled = logging == null ? false : logging.equalsIgnoreCase("ON");
    
    GHashMap gm = new GHashMap(m);
    
    
// RETRIEVE DATA SET BY USER 
    retrieve(gm);

// CREATE LIST OF BEANDEFINITIONS TO BE PROCESSED
    Map beanData = createBeanDefMap(gm.findAndReplaceOrRaiseException_MC("$", "USER-ERROR: Beans Not Specified"), 
                                    gm.find_MC("ATTRIBUTE_PATH_"), 
                                    gm.find_MC("MBEAN_SUMMARY_"),
                                    gm.find_MC("SUMMARY_GROUPING_"),
                                    gm.find_MC("SHOW_COMMANDS_"));

// VALIDATE THE DATA
    validate(beanData);

// BUILD THE DICTIONARY
    dictionaryInfo = new DictionaryInfo(beanData);
    
    
// BUILD THE REST OF THE PARAMETERS  
    JMXSamplerParameter.mBeanRefsToUpperCase((String[]) m.get("HEADLINEVALUES"));
    // This is the same array that was upper-cased in place on the line above, not a copy.
    headlineExpressions = (String[]) m.get("HEADLINEVALUES"); 
    tableViewExpressions = extractTableHeadings(m);
    summaryView = isSummaryView(m);
    idAttributeSet = buildIdAttributeSet(m);
    hasTemplate = m.containsKey("TABLEROWTEMPLATE");
    
    dispatcher = (Dispatchable) m.get("Dispatcher");
    // Depends on listSettings, which retrieve has already filled.
    connectionInfo = ConnectionInfoManager.get(serverType, listSettings);
    
    
    
    samplerId = (String)m.get("SAMPLER_ID");
    entityName = (String)m.get("_MANAGED_ENTITY");
    samplerName = (String)m.get("SAMPLERNAME");

    groupName = (String)m.get("GROUPNAME");
    
    samplerNameWithType = (m.containsKey("SAMPLERNAMEWITHTYPE")) ? 
                           (String)m.get("SAMPLERNAMEWITHTYPE") : samplerName;


    
    // A VIEWNAME key that is present but blank falls back to "jmxview", while a missing key falls
    // back to the sampler name.
    if(m.containsKey("VIEWNAME")) {
      viewName = (String)m.get("VIEWNAME");
      if (viewName ==null || viewName.trim().length() == 0) viewName = "jmxview";
    }
    else {
      viewName = samplerName;
    }
        
    // Runs last because connectionInfo is only assigned above; if the key is absent, the map
    // returns null and that is what is passed.
    connectionInfo.addProperty(MBEAN_SERVER, (String) m.get(MBEAN_SERVER)); 
  }

  /**
   * Must run before validate and before the format masks are computed, because those read the
   * label, heading and row fields that this method assigns.
   */
  private void retrieve(GHashMap gm) {
    Map m = gm.getOriginalMap();
    
    debugSettings = new DebugSettings(m);
    
    gm.findAndReplaceOrRaiseException_SP("SAMPLERNAME", "INTERNAL-ERROR: Sampler Name Not Specified");
    gm.findAndReplaceOrRaiseException_SP("_MANAGED_ENTITY", "INTERNAL-ERROR: Managed Entity Name Not Specified");
    
    gm.findAndReplaceOrUseArg_SP("GROUPNAME", "JMX_GROUP");
    
    gm.findAndReplaceOrUseArg_SP("TYPE", "");
    
    gm.findAndReplaceOrUseArg_IP("SAMPLE_INTERVAL", 20);  
    
    
    String settings = m.containsKey("SETTINGS") ? (String) m.get("SETTINGS") : "";
    List list;
    
    // The separator is chosen by where it is first found, and a hit at index 0 does not count. For
    // example, "host=a,port=1" splits on commas, while a single "host=a" takes the '=' branch and
    // is parsed with a newline separator as one pair.
    if (settings.indexOf(",") > 0) {
      list = GTools.makeListOfPairs(settings, ",");
    } else if (settings.indexOf("\n") > 0) {
      list = GTools.makeListOfPairs(settings, "\n");
    } else if (settings.indexOf("=") > 0) {
      list = GTools.makeListOfPairs(settings, "\n");
    } else {
      list = GTools.makeListOfPairs(settings, ",");
    }
    listSettings = list;
    if (listSettings.size() == 0)
      throw new IllegalArgumentException("USER-ERROR: No settings were found. Please check your sampler set-up.");
    
    for (int i = 0; i < listSettings.size(); i++) {
      Pair pair = (Pair) listSettings.get(i);
      String key = pair.firstAsString();
      String value = pair.secondAsString();
      if(key == null || key.trim().length() == 0) {
        throw new IllegalArgumentException("USER-ERROR: One of the settings does not have a name. Please check your sampler set-up.");
      }
      if(value == null || value.trim().length() == 0) {
        throw new IllegalArgumentException("USER-ERROR: One of the settings does not have a value. Please check your sampler set-up.");
      }      
    }
    
    headlineLabels = gm.findAndReplaceOrUseArg_SA("HEADLINELABELS", Constants.DEFAULT_ARRAY);
    headlineValues = gm.findAndReplaceOrUseArg_SA("HEADLINEVALUES", Constants.DEFAULT_ARRAY);
        
    // TABLEHEADINGS with TABLEROW and TABLEROWLABELSET with TABLEROWTEMPLATE are alternative
    // pairs; which pair is read depends only on whether TABLEHEADINGS is present.
    if(gm.hasKey("TABLEHEADINGS")) {
      tableHeadings = gm.findAndReplaceOrRaiseException_SA("TABLEHEADINGS", "");
      tableRows = gm.findAndReplaceOrRaiseException_SA("TABLEROW", "USER-ERROR: TableRow Not Specified");
    }
    else {
      tableHeadings = gm.findAndReplaceOrRaiseException_SA("TABLEROWLABELSET", "USER-ERROR: Table Headings Not Specified");
      tableRows = gm.findAndReplaceOrRaiseException_SA("TABLEROWTEMPLATE", "USER-ERROR: TableRowTemplate Not Specified");
    }
    // This must follow the table assignments above, because the default masks are sized from the
    // first row or heading.
    tableFormatMasks = getTableFormatMasks(gm);
    // This must follow the assignment of headlineLabels, because the default masks are sized from
    // the label count.
    headlineFormatMasks = getHeadlineFormatMasks(m);
    
    exclusions = extractExclusions(m);
  }

  /**
   * The bean data is checked twice: once against the server type and once against the table rows.
   */
  private void validate(Map m) {
    Validator.validateBeanData(m, this.getServerType());
    Validator.validateHeadLine(this.getHeadlineLabels(), this.getHeadlineValues(), this.getHeadlineFormatMasks());
    Validator.validateTableRow(this.getTableHeadings(), this.getTableRows(), this.getTableFormatMasks());
    Validator.validateBeanData(m, this.getTableRows());
  }
    
  private String[] extractExclusions(Map m) {
    String eList = (String) m.get("EXCLUSIONLIST");
    if (eList == null) eList = "";
    // The regex trims spaces around each comma but not at the ends: " a , b" gives [" a", "b"].
    String[] entries = eList.split("\\s*,\\s*");
    List tempList = new ArrayList();
    for (int i = 0; i < entries.length;i++) {
      tempList.add(entries[i]);
    }
    String[] temp = new String[tempList.size()];
    tempList.toArray(temp);
    return temp;
  }
  
  /**
   * Each side takes the first key present, so TABLEHEADINGS wins over TABLEROWLABELSET and
   * TABLEROW wins over TABLEROWTEMPLATE; if neither key of a side is present, that side is empty.
   */
  private String[] extractTableHeadings(Map m) {
    String[] heading = new String[0]; 
    String[] rows = new String[0];
    
    if(m.containsKey("TABLEHEADINGS")) heading = (String[]) m.get("TABLEHEADINGS");
    else if(m.containsKey("TABLEROWLABELSET")) heading = (String[]) m.get("TABLEROWLABELSET");
    
    if(m.containsKey("TABLEROW")) rows = (String[]) m.get("TABLEROW");
    else if(m.containsKey("TABLEROWTEMPLATE")) rows = (String[]) m.get("TABLEROWTEMPLATE");
    
    // This rewrites the row array held in the map itself, so later readers of that entry see the
    // upper-cased form.
    JMXSamplerParameter.mBeanRefsToUpperCase(rows);
    
    return GTools.mergeArrays(heading, rows); 
  }
  
  /**
   * Rewrites each expression in place so that the bean name in every reference is upper case. The
   * name is the text between the reference's first character and its first dot; a match $mem.used
   * would become $MEM.used, keeping the leading character and everything from the dot on.
   */
  private static void mBeanRefsToUpperCase(String[] expressions) {
    String value = null;
    String mBeanRef = null;
    String mBean = null;
    String mBeanRefUC = null;
    
    for (int i = 0; i < expressions.length; i++) {
      value = expressions[i];   
      matcher = Constants.MBEAN_REF_PATTERN.matcher(value);      
      // The matcher scans the original text, while value accumulates the replacements, so each
      // match is looked up in the rewritten string.
      while (matcher.find()) {
        mBeanRef = matcher.group();
        mBean = mBeanRef.substring(0, mBeanRef.indexOf(".")).substring(1);

        mBeanRefUC = mBean.toUpperCase();

        // Only the reference itself is rewritten, taken as plain text.
        value = value.replace(mBeanRef, mBeanRef.charAt(0) + mBeanRefUC + mBeanRef.substring(mBeanRef.indexOf(".")));
      }
      expressions[i] = value;
    }

  }
 
  /**
   * Keys of beans carry a one-character prefix; the remainder is the suffix used to find the
   * companion entries. For example, the key "$1" looks up ATTRIBUTE_PATH_1, MBEAN_SUMMARY_1,
   * SUMMARY_GROUPING_1 and SHOW_COMMANDS_1. The TreeMap keeps definitions sorted by their original
   * key, and null beans produce an empty map.
   */
  private Map createBeanDefMap(Map beans, 
                               Map attributePathMap, 
                               Map summaryMap,
                               Map summaryGroupingMap,
                               Map showCommandsMap
                              ) {

    Map beanDefMap = new TreeMap();
    String suffix = null;
    String attrPathVar = null;
    String summaryVar = null;
    String groupingVar = null;
    String showCommandVar = null;    
    String def = null;
    String attrPath = null;
    String summary = null;
    boolean isChecked = false;
    String grouping = null;
    String showCommandSet = null;
    
    if(beans != null) {
      Iterator itr = beans.entrySet().iterator();
      while (itr.hasNext()) {
        Map.Entry entry = (Map.Entry) itr.next();
        suffix = (String) entry.getKey();
        suffix = suffix.substring(1);
        attrPathVar = "ATTRIBUTE_PATH_" + suffix;
        summaryVar = "MBEAN_SUMMARY_" + suffix;
        groupingVar = "SUMMARY_GROUPING_" + suffix;
        showCommandVar = "SHOW_COMMANDS_" + suffix;
        
        def = (String) entry.getValue();
        attrPath = (String)attributePathMap.get(attrPathVar);
        summary = (String)summaryMap.get(summaryVar);
        // A summary counts as checked only when its text is "true", ignoring case; a missing entry
        // counts as unchecked.
        isChecked = (summary == null) ? false : summary.equalsIgnoreCase("true");
        grouping = (String) summaryGroupingMap.get(groupingVar);
        showCommandSet = (String)showCommandsMap.get(showCommandVar);
        
        beanDefMap.put(entry.getKey(), new DefinitionCache(def, attrPath, isChecked, grouping, showCommandSet));

      }
    }
    return beanDefMap;  
  }
  
  /**
   * The parameter is the plain original map, despite its name. Without HEADLINEFORMATMASKS there
   * is one "IGNORE" per headline label, so three labels give three "IGNORE" masks.
   */
  private String[] getHeadlineFormatMasks(Map gm) {   
    String[] masks = null;
    String maskList  = (String)gm.get("HEADLINEFORMATMASKS");
    int headlineLength = getHeadlineLabels().length;
    
    if(maskList == null) {
      masks = new String[headlineLength];
      Arrays.fill(masks, "IGNORE");
    }
    else {
      masks = GTools.splitValues(maskList);
    }
    
    return masks;
  }
  
  private String[] getTableFormatMasks(GHashMap gm) {
    Map m = gm.getOriginalMap();
    String[] masks = null;
    String maskList = (String)m.get("TABLEFORMATMASKS");
    
    if(maskList == null) {
      // When both keys are present, the template's first row decides the mask count, ahead of the
      // first heading.
      if(gm.hasKey("TABLEROWTEMPLATE")) {
        masks = new String[GTools.splitValues(getTableRows()[0]).length];
        Arrays.fill(masks, "IGNORE");
      }
      else if(gm.hasKey("TABLEHEADINGS")) {
        masks = new String[GTools.splitValues(getTableHeadings()[0]).length];
        
        Arrays.fill(masks, "IGNORE"); 
      }
    }
    else {
      // split on commas that are not inside double quotes
      masks = maskList.split(",(?=(?:[^\"]*\"[^\"]*\")*[^\"]*$)");
    }
    
    return masks;
  }
  
  /**
   * Only the keys MBEAN_SUMMARY_1 up to MBEAN_SUMMARY_n are checked, where n is the size of the
   * nested map, and the first value of "true" (any case) returns true. With two entries numbered 1
   * and 5, only _1 and _2 are looked up.
   */
  private boolean isSummaryView(Map m) {
    int i = 0;
    TreeMap tm;
    if (m.containsKey("MBEAN_SUMMARY_")) {
      tm = (TreeMap) m.get("MBEAN_SUMMARY_");
      for (i = 1; i <= tm.size(); i++) {
        if (tm.containsKey("MBEAN_SUMMARY_" + i) && "true".equalsIgnoreCase((String) tm.get("MBEAN_SUMMARY_" + i))) return true;
      }
    }

    return false;
  }
  
  private Map buildIdAttributeSet(Map m) {
    Map tmpMap = new TreeMap();

    String ids = (String)m.get("IDATTRIBUTES");

    // IDATTRIBUTES "a, b" is stored as ID mapped to [a, b].
    if (ids != null && ids.length() > 0) {
      String[] attributeNames = ids.split("\\s*,\\s*");

      if (attributeNames.length > 0) {
        tmpMap.put("ID", attributeNames);
      }
    }
   
    // IDATTRIBUTESET "g1 = a : b, g2 = c" gives g1 mapped to [a, b] and g2 mapped to [c]. An entry
    // without exactly one '=' is skipped, and a group named ID replaces the IDATTRIBUTES list.
    ids = (String)m.get("IDATTRIBUTESET");
    
    if (ids != null && ids.length() > 0) {
      String[] entries = ids.split("\\s*,\\s*");
      
      for (int i = 0; i < entries.length; i++) {
        String[] group = entries[i].split("\\s*=\\s*");
        
        if (group.length == 2) {
          String key = group[0];
          String[] attributeNames = group[1].split("\\s*:\\s*");
          
          if (attributeNames.length > 0) {
            tmpMap.put(key, attributeNames);
          }
        }
      }
    }
    
    return tmpMap;
    
  }
  
/* GETTERS */
  public String getServerType() { return serverType; }
  /**
   * The array getters return the fields themselves, so callers share and can change the same
   * arrays.
   */
  public String[] getExclusions() { return exclusions; }
  public boolean isLoggingEnabled() { return loggingEnabled; }
  public boolean isSummaryView() { return summaryView; }  
  public DebugSettings getDebugSettings() { return debugSettings; }
  public Map getIdAttributeSet() { return idAttributeSet; }
  public boolean hasTemplate() { return hasTemplate; }
  public Dispatchable getDispatcher() { return dispatcher; }
  public DictionaryInfo getDictionaryInfo() { return dictionaryInfo; }
  public ConnectionInfo getConnectionInfo() { return connectionInfo; }
  public String getViewName() { return viewName; }
  public String getSamplerName() { return samplerName; }
  public String getSamplerId() { return samplerId; }
  public String getGroupName() { return groupName; }
  public String getEntityName() { return entityName; }
  public String getSamplerNameWithType() { return samplerNameWithType; }
  public String[] getTableFormatMasks() { return tableFormatMasks; }
  public String[] getHeadlineFormatMasks() { return headlineFormatMasks; }
  public String[] getHeadlineLabels() { return headlineLabels; }
  public String[] getHeadlineExpressions() { return headlineExpressions; }
  public String[] getTableViewExpressions() { return tableViewExpressions; }
  public List getListSettings() { return listSettings; }
  public String[] getTableHeadings() { return tableHeadings; }
  public String[] getTableRows() { return tableRows; }
  public String[] getHeadlineValues() { return headlineValues; }
}

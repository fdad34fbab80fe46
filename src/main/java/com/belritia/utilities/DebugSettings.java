package com.belritia.utilities;

import com.belritia.constants.Constants;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

/**
 * Holds the lower-cased debug flags collected at construction, and prefixes each message with the
 * view name.
 */
public class DebugSettings implements Constants 
{
    private Set settings;
    private String moduleName;	

    
    //
    // Settings can come from:
    //	o Module's Argument string, for example:
    //		[debug=dbqueries]
    //	o System.getenv(DEBUG), for example:
    //		#export DEBUG="viewdata"
    //    o or a combination of both, for example:
    //		DEBUG="viewData"
    //		ITRSDATAVIEW="MyView[debug=queries]"
    //

    public DebugSettings(Map dataViewArgs) {
      initialise(dataViewArgs);
    }
  
    /**
     * Environment entries are split on semicolons and argument entries on commas. Neither is
     * trimmed, so "a, b" stores " b" and has("b") is false. A missing VIEWNAME gives "API[null]".
     */
    private void initialise(Map dataViewArgs) {
	settings	= new HashSet();
        String 	envVarList	= "";
	
	// Look for settings in Gateway Environment...
        if ((envVarList = System.getenv("DEBUG")) != null) {
		String[] list = envVarList.split(";");
		for (int i = 0; i < list.length; i++) {
			settings.add(list[i].toLowerCase());
		}
	}
	
	// Look for settings in DataView Args
	if ((envVarList = (String) dataViewArgs.get("DEBUG")) != null) {
		String[] list = envVarList.split(",");
		for (int i = 0; i < list.length; i++) {
			settings.add(list[i].toLowerCase());
		}
	}
      
	moduleName = "API[" + dataViewArgs.get("VIEWNAME") + "]";
    }
 		
    /**
     * Case-insensitive, since both the stored flags and the query are lower-cased.
     */
    public boolean has(String settingToFind) {
	return settings.contains(settingToFind.toLowerCase());
    }

 	
    public void debug(String module, String message) 
    {
      	String 		timeStamp = "";
	String 		builtString = "";
	StringBuffer 	bufferedOutput = null;

	// e.g. Tue Oct 19 08.42.38
	timeStamp = new SimpleDateFormat("E MMM dd HH.mm.ss").format(new Date());

	bufferedOutput = new StringBuffer();

	bufferedOutput.append("<");
	bufferedOutput.append(timeStamp);
	bufferedOutput.append(">");
	bufferedOutput.append(" ");			  
	bufferedOutput.append("DEBUG: ");		  
	bufferedOutput.append(moduleName);		  
	bufferedOutput.append(":");
	bufferedOutput.append(module);		  
	bufferedOutput.append(" JAVA: ");		  
	bufferedOutput.append(message);
		
	builtString = bufferedOutput.toString();
	bufferedOutput.delete(0, bufferedOutput.length());

	System.out.println(builtString);
    } 
}

/*
 * Reads a sampler's settings from a parameter map and publishes a view through a Dispatchable,
 * using command names built from the entity, sampler, group and view names. create sends the view
 * creation, followed by one addHeadline per headline label. update sends the samplingStatus
 * headline, then each headline value, then the entire table. It also exposes the service URL, a
 * Properties holding the credentials and debug settings, and the timeout.
 */
package com.belritia.jmx.samplers;

import com.belritia.jmx.commons.Constants;
import com.belritia.launchpad.Dispatchable;
import com.belritia.utilities.DebugSettings;

import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Vector;

class Dataview implements Constants
{
    private final String strEntityName;
    private final String strSamplerName;
    private final String strCreateTableView;
    private final String strCreateHeadline;
    private final String strUpdateHeadline;
    private final String strUpdateTableView;
    private final String strGroupName;
    private String strViewName;
    private final Dispatchable dispatcher;
    private final Vector vecArgs;
    private final String strServiceUrl;
    private final String[] arrHeadlineLabels;
    private final String[] arrColumnLabels;
    private final String[] arrEmptyHeadlines;
    private final String[] arrEmptyTableData;
    private final Properties properties;
    private long timeout;

    public Dataview(Map parameters)
    {
	// This default is kept when TIMEOUT is absent or not a number, because parseLong then throws
	// and the exception is ignored.
	timeout = 2000;

	DebugSettings debugSettings = new DebugSettings(parameters);

	strEntityName = (String) parameters.get("_MANAGED_ENTITY");
	strSamplerName = (String) parameters.get("SAMPLERNAME");

	strGroupName = parameters.containsKey("GROUPNAME") ? (String) parameters.get("GROUPNAME") : "JMX_THREAD_GROUP";

	// View name precedence is SAMPLERNAMEWITHTYPE, then VIEWNAME, then the sampler name.
	if (parameters.containsKey("SAMPLERNAMEWITHTYPE"))
	{
	    strViewName = (String) parameters.get("SAMPLERNAMEWITHTYPE");
	}
	else if (parameters.containsKey("VIEWNAME"))
	{
	    strViewName = (String) parameters.get("VIEWNAME");
	}
	else
	{
	    strViewName = strSamplerName;
	}

	dispatcher = (Dispatchable) parameters.get("Dispatcher");

	strServiceUrl = Utils.find(SERVICE_URL, parameters);

	properties = new Properties();
	// Stored under the standard JMX remote credentials key as a two-element username and password
	// array.
	properties.put("jmx.remote.credentials", getCredentials(parameters));

	String strTimeout = Utils.find("TIMEOUT", (List) parameters.get("SETTINGS"));
	try
	{
	    timeout = Long.parseLong(strTimeout);
	}
	catch (Exception exception)
	{
	}

	properties.put("DEBUG_SETTINGS", debugSettings);

	arrHeadlineLabels = Utils.getHeadlineLabels(parameters);
	arrColumnLabels = Utils.getColumnLabels(parameters);

	arrEmptyHeadlines = Utils.getEmptyHeadlines(arrHeadlineLabels);
	arrEmptyTableData = Utils.getEmptyTableData(arrColumnLabels);

	// With entity "E", sampler "S", group "G" and view "V", the commands are "E.S.createView",
	// "E.S.G-V.addHeadline", "E.S.G-V.updateHeadline" and "E.S.G-V.updateEntireTable".
	strCreateTableView = strEntityName + "." + strSamplerName + "." + "createView";
	strCreateHeadline = strEntityName + "." + strSamplerName + "." + strGroupName + "-"
		+ strViewName + "." + "addHeadline";
	strUpdateHeadline = strEntityName + "." + strSamplerName + "." + strGroupName + "-"
		+ strViewName + "." + "updateHeadline";
	strUpdateTableView = strEntityName + "." + strSamplerName + "." + strGroupName + "-"
		+ strViewName + "." + "updateEntireTable";

	// One argument vector is reused; it is cleared and refilled before every dispatch.
	vecArgs = new Vector();
    }

    private String[] getCredentials(Map parameters)
    {
	List settings = (List) parameters.get("SETTINGS");
	String username = Utils.find("USERNAME", settings);
	String password = Utils.find("PASSWORD", settings);

	// A missing username or password becomes an empty string; present values are trimmed.
	String newUserName = (username == null) ? "" : username.trim();
	String newPassword = (password == null) ? "" : password.trim();

	return new String[] { newUserName, newPassword };
    }

    public Properties getProperties()
    {
	return properties;
    }

    public long getTimeout()
    {
	return timeout;
    }

    public void create()
    {
	vecArgs.clear();
	vecArgs.add(strViewName);
	vecArgs.add(strGroupName);
	dispatcher.dispatch(strCreateTableView, vecArgs);

	for (int index = 0; index < arrHeadlineLabels.length; index++)
	{
	    vecArgs.clear();
	    vecArgs.add(arrHeadlineLabels[index]);
	    dispatcher.dispatch(strCreateHeadline, vecArgs);
	}
    }

    /**
     * sampleData[i] is sent as the value of headline arrHeadlineLabels[i], so sampleData must be
     * no longer than the label array. The caller's data array has its first entry replaced with
     * the first entry of the empty table data before the whole table is dispatched.
     */
    public void update(String[] data, final String samplingStatus, final Object[] sampleData)
    {
	vecArgs.clear();
	vecArgs.add("samplingStatus");
	vecArgs.add(samplingStatus);
	dispatcher.dispatch(strUpdateHeadline, vecArgs);
	for (int index = 0; index < sampleData.length; index++)
	{
	    vecArgs.clear();
	    vecArgs.add(arrHeadlineLabels[index]);
	    vecArgs.add(sampleData[index]);
	    dispatcher.dispatch(strUpdateHeadline, vecArgs);
	}
	data[0] = arrEmptyTableData[0];
	dispatcher.dispatch(strUpdateTableView, data);
    }

    /**
     * Reports a status message alone, with empty headline values and an empty table.
     */
    public void update(String message)
    {
	update(arrEmptyTableData, message, arrEmptyHeadlines);
    }

    public String getServiceUrl()
    {
	return strServiceUrl;
    }

    public String[] getHeadlineLabels()
    {
	return arrHeadlineLabels;
    }

    public String[] getColumnLabels()
    {
	return arrColumnLabels;
    }
}

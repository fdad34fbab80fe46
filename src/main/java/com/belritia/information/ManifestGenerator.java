/*
 * Command-line tool that writes a two-line manifest fragment, a Main-Class line and a Class-Path
 * line, for one of four build targets into "<option>.fragment" in the working directory. main
 * calls validate, which sets the static strOption, and then displayAll, which reads it, so that
 * order is required. A missing or unknown option, or a file that cannot be opened, ends the JVM
 * with status 1.
 */
package com.belritia.information;

import java.io.FileWriter;
import java.io.PrintWriter;
import java.util.HashSet;
import java.util.Set;

public class ManifestGenerator
{
	private static String strOption                 = null;
	private static final String DQM                 = "dqm-plugins";
	private static final String E4JMS               = "e4jms-plugins";
	private static final String JMX                 = "jmx-plugins";
	private static final String LAUNCHPAD           = "launchpad";
	private static final String LAUNCHPAD_MAINCLASS = "Main-Class: com.belritia.launchpad.LaunchPadInformationManager";
	private static final String DQM_PLUGIN_MAINCLASS = "Main-Class: com.belritia.dqm.information.DqmInformationManager";
	private static final String E4JMS_PLUGIN_MAINCLASS = "Main-Class: com.belritia.e4jms.diagnostics.Diagnostics";
	private static final String JMX_PLUGIN_MAINCLASS = "Main-Class: com.belritia.jmx.diagnostics.Diagnostics";
	/**
	 * Class-Path entries are space-separated JAR names, resolved relative to the JAR that holds
	 * the manifest.
	 */
	private static final String LAUNCHPAD_CLASSPATH = "Class-Path: .";
	private static final String DQM_CLASSPATH       = "Class-Path: launchpad.jar JavaDde.jar";
	private static final String E4JMS_CLASSPATH     = "Class-Path: launchpad.jar jms.jar tibjms.jar tibjmsadmin.jar";
	private static final String JMX_CLASSPATH       = "Class-Path: jmxremote_optional.jar launchpad.jar jep.jar weblogic.jar websphere.jar tools.jar";

	//------------------------------------------------------------------------
	public static void main(String[] args)
	{
		validate(args);
		displayAll();
	}


	//------------------------------------------------------------------------
	private static void validate(String[] args)
	{
		if(args.length == 0)
		{
			System.out.println("usage java ManifestGenerator <SamplerName | LauncherName>");
			System.exit(1);
		}

		// Trimmed and lower-cased, so " E4JMS-Plugins " is accepted as "e4jms-plugins".
		strOption = args[0].trim().toLowerCase();
		Set validOptions = new HashSet();
		validOptions.add(DQM);
		validOptions.add(E4JMS);
		validOptions.add(JMX);
		validOptions.add(LAUNCHPAD);

		if(!validOptions.contains(strOption))
		{
			System.out.println("usage java ManifestGenerator <SamplerName | LauncherName>");
			System.out.println("where SamplerName = dqm-plugins | e4jms-plugins | jms-plugins and LauncherName = launchpad");
			System.exit(1);
		}
	}


	//------------------------------------------------------------------------
	private static void displayAll()
	{
		PrintWriter out = null;
		try
		{
			// PrintWriter itself never throws IOException, so only a failure to open the
			// FileWriter reaches the catch below.
			out = new PrintWriter(new FileWriter(strOption + ".fragment"));

			if(strOption.equals(LAUNCHPAD))
			{
				out.println(LAUNCHPAD_MAINCLASS);
				out.println(LAUNCHPAD_CLASSPATH);
			}
			else if(strOption.equals(DQM))
			{
				out.println(DQM_PLUGIN_MAINCLASS);
				out.println(DQM_CLASSPATH);
			}
			else if(strOption.equals(E4JMS))
			{
				out.println(E4JMS_PLUGIN_MAINCLASS);
				out.println(E4JMS_CLASSPATH);
			}
			else if(strOption.equals(JMX))
			{
				out.println(JMX_PLUGIN_MAINCLASS);
				out.println(JMX_CLASSPATH);
			}

		}
		catch(Exception e)
		{
			e.printStackTrace();
			System.exit(1);
		}
		finally
		{
			// out stays null if opening the file failed, so it is closed only when it was created.
			if(out != null)
			{
				try
				{
					out.close();
				}
				catch(Exception ignore)
				{
				}
			}
		}
	}
}

/*
 * Reads the manifest of the JAR named by the subclass and shows its main attributes together with
 * the Java and OS versions. dumpManifest first tries a Swing dialog, after which the JVM exits; if
 * anything throws, for example HeadlessException where no display is available, it prints the
 * details to the console instead. getManifestData must run before the version is reshaped, because
 * it fills strVersion, which getDataAndTitle then cuts down for the window title.
 */
package com.belritia.information;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.util.jar.JarFile;
import java.util.jar.Manifest;

import javax.swing.JOptionPane;

public abstract class InformationManager
{
	public abstract String getJarFileName();

	/**
	 * Holds the raw Plugin-Version or Launcher-Version line from getManifestData, replaced by the
	 * trimmed version in getDataAndTitle.
	 */
	private String strVersion;

	//------------------------------------------------------------------------
	private void showInfoInWindow() throws Exception
	{
		String[] data           = null;

		data    = getDataAndTitle();
		JOptionPane.showMessageDialog(null, data[0], data[1], JOptionPane.INFORMATION_MESSAGE);

		// Ends the JVM once the dialog is closed.
		System.exit(0);
	}


	//------------------------------------------------------------------------
	private String[] getDataAndTitle() throws Exception
	{
		StringBuffer buff         = null;
		String       strWinTitle  = null;
		String       strData      = null;
		String       product      = null;

		strData         = getManifestData();
		buff = new StringBuffer(getJarFileName());
		// Drops the last four characters and upper-cases the first, so "launchpad.jar" becomes
		// "Launchpad".
		buff.delete(Math.max(buff.length() - 4, 0), buff.length());
		buff.insert(1, Character.toTitleCase(buff.charAt(0)));
		buff.deleteCharAt(0);
		product = new String(buff);

		buff.delete(0, buff.length());
		buff.append(strVersion);

		// Any version line without "Plugin" is cut as if it had the "Launcher-Version: v" prefix.
		if(buff.indexOf("Plugin") > -1)
		{
			buff.delete(0, "Plugin-Version: v".length());
			// These two deletes remove eight characters in all: the six before the final one, and
			// then the last two.
			buff.delete(buff.length() - 7, buff.length() - 1);
			buff.delete(buff.length() - 2, buff.length());
		}
		else
		{
			buff.delete(0, "Launcher-Version: v".length());
			buff.delete(buff.length() - 7, buff.length() - 1);
			buff.delete(buff.length() - 2, buff.length());
		}

		strVersion = new String(buff);
		strWinTitle = "Geneos " + product + " v" + strVersion;
		return new String[] {strData, strWinTitle};
	}


	private void showInfoInConsole()
	{
		String   strData = null;
		try
		{
			strData = getManifestData();
			System.out.println(strData);
			System.out.println("Running on: " + System.getProperty("java.version"));
			System.out.println("Running on: " + System.getProperty("os.name") + " " + System.getProperty("os.version"));
		}
		catch(Exception e)
		{
			e.printStackTrace();
		}
	}

	//------------------------------------------------------------------------
	private String getManifestData() throws Exception
	{
		BufferedReader in             = null;
		FileOutputStream out          = null;
		JarFile jf                    = null;
		Manifest mf                   = null;
		String line                   = null;
		StringBuffer strBuff          = null;
		File tmp                      = null;

		// The manifest is written to a temporary file so it can be read back line by line.
		tmp = File.createTempFile("scratchpad", "txt");

		out = new FileOutputStream(tmp);
		jf = new JarFile(getJarFileName());
		mf = jf.getManifest();
		mf.write(out);
		out.close();
		jf.close();

		strBuff = new StringBuffer();
		in = new BufferedReader(new FileReader(tmp));

		while(true)
		{
			line = in.readLine();
			// A blank line ends the manifest's main section, so only main attributes are shown.
			if(line == null || line.trim().length() == 0)
				break;

			if(line.startsWith("Main-Class"))
				continue;

			if(line.startsWith("Plugin-Version") || line.startsWith("Launcher-Version"))
				strVersion = line;

			strBuff.append(line).append(System.getProperty("line.separator"));
		}

		in.close();

		strBuff.append("Running on: " + System.getProperty("java.version")).append(System.getProperty("line.separator"));
		strBuff.append("Running on: " + System.getProperty("os.name") + " " + System.getProperty("os.version")).append(System.getProperty("line.separator"));

		// The file is only marked for deletion when the JVM exits.
		tmp.deleteOnExit();
		return new String(strBuff);
	}


	//------------------------------------------------------------------------
	public void dumpManifest()
	{
		try
		{
			showInfoInWindow();
		}
		catch(Exception e)
		{
			showInfoInConsole();
			e.printStackTrace();
		}
	}
}

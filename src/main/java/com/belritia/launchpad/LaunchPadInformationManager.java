/*
 * Reports manifest details for launchpad.jar from the command line, through the inherited
 * dumpManifest.
 */
package com.belritia.launchpad;

import com.belritia.information.InformationManager;

public class LaunchPadInformationManager extends InformationManager {

	public static void main(String[] args) {
		new LaunchPadInformationManager().dumpManifest();
	}

	public String getJarFileName() {
		return "launchpad.jar";
	}
}

/*
 * Names e4jms-plugins.jar as the jar for the inherited InformationManager logic, and when run
 * directly calls the inherited dumpManifest.
 */
package com.belritia.e4jms.information;

import com.belritia.information.InformationManager;

public class E4jmsInformationManager extends InformationManager {

	public static void main(final String[] args) {

		new E4jmsInformationManager().dumpManifest();
	}

	@Override
	public String getJarFileName() {
		
		return "e4jms-plugins.jar";
	}

}

package com.belritia.jmx.connection;

import static org.junit.Assert.assertEquals;

import com.belritia.utilities.GTools;

import org.junit.Test;

public class WebSphereConnectionInfoTest {

	@Test
	public void theConfiguredTimeoutIsUsed() {
		ConnectionInfo settings = ConnectionInfoManager.get("WebSphere", GTools.makeListOfPairs("host=localhost,port=7001,type=SOAP,TIMEOUT=1234", ","));
		assertEquals(1234, new WebSphereConnectionInfo(settings).getTimeout());
		assertEquals("localhost:7001", settings.getConnectionString());
	}
}

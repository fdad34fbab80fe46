/*
 * Sampler for the Server type; that type name suppresses the total-count headline.
 */
package com.belritia.e4jms.samplers;

import java.util.Map;

public class ServerSampler extends Sampler {
	
	@SuppressWarnings("rawtypes")
	public ServerSampler(Map map)
	throws Exception {
		super(map);
	}
	
}

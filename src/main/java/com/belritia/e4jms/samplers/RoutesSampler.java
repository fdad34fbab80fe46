/*
 * Sampler subclass that passes its setup map unchanged to Sampler.
 */
package com.belritia.e4jms.samplers;

import java.util.Map;

public class RoutesSampler extends Sampler {

	public RoutesSampler(final Map<?, ?> aSetup) throws Exception {
		
		super(aSetup);
	}
	
}

/*
 * Sampler subclass that passes its setup map unchanged to Sampler.
 */
package com.belritia.e4jms.samplers;

import java.util.Map;

public class DurablesSampler extends Sampler {

	public DurablesSampler(final Map<?, ?> aSetup) throws Exception {
		
		super(aSetup);
	}
	
}

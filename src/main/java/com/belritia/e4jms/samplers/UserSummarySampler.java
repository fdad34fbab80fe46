/*
 * Sampler subtype with no added behaviour; its type becomes "UserSummary" for headlines.
 */
package com.belritia.e4jms.samplers;

import java.util.Map;

public class UserSummarySampler extends Sampler {

	@SuppressWarnings("rawtypes")
	public UserSummarySampler(Map map)
	throws Exception {
		super(map);
	}

}

package com.belritia.e4jms.samplers;

import java.util.List;
import java.util.Map;

/**
 * Adds a showUsers menu command that lists subscribers of a topic.
 */
public class TopicsSampler extends Sampler {

	@SuppressWarnings("rawtypes")
	public TopicsSampler(Map map)
	throws Exception {
		super(map);
	}

	@SuppressWarnings("unchecked")
	public void processMenuCallback(final String strParams[]) {
		// Expects at least three parameters: the menu name at index 1 and the topic name at index
		// 2.
		final String strMenuName = strParams[1];
		if (strMenuName.equals("showUsers")) {
			//dispatcher is static field declared in the super
			// class Sampler
			final List vecData = getSubscribersOn(strParams[2]);
			
			// terminator entry for the results
			vecData.add("done");
			
			// If no server connects, the result holds only the terminator entry.
			dispatcher.dispatch("processMenuCommandResults", vecData);
		}
	}

	
}

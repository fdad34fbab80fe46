/*
 * For the showMessages menu command, fetches getMessageInfoOn for the third callback parameter,
 * appends "done" and dispatches it as processMenuCommandResults; other commands are ignored.
 */
package com.belritia.e4jms.samplers;

import java.util.List;
import java.util.Map;

public class QueuesSampler extends Sampler {

	public QueuesSampler(final Map<?, ?> aSetup) throws Exception {
		
		super(aSetup);
	}

	@Override
	public void processMenuCallback(final String[] callbackParameters) {
		
		if (callbackParameters[1].equals("showMessages")) {

			final List messageInfo = getMessageInfoOn(callbackParameters[2]);

			messageInfo.add("done");
			dispatcher.dispatch("processMenuCommandResults", messageInfo);
		}
	}
	
}

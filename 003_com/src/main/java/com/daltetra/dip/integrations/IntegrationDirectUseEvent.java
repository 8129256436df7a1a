/*
 * Event named integration-direct-use that carries a message, a project key and a variable lookup.
 */
package com.daltetra.dip.integrations;

import com.daltetra.dip.server.notifications.DSSEvent;
import com.daltetra.dip.server.notifications.VariableLookup;

public class IntegrationDirectUseEvent implements DSSEvent {

	@Override
	public String getName() {
		return "integration-direct-use";
	}
	
	public String message;
    public String projectKey;
    public VariableLookup lookup;
}

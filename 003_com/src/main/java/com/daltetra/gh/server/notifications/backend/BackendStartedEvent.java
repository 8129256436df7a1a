/*
 * A backend event with no fields of its own, named by the constant backend-started.
 */
package com.daltetra.gh.server.notifications.backend;

import com.daltetra.dip.server.notifications.backend.BackendEvent;

public class BackendStartedEvent extends BackendEvent {
	public static final String NAME = "backend-started";

	@Override
	public String getName() {
		return NAME;
	}
}

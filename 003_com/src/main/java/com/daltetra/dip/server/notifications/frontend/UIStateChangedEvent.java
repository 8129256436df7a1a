/*
 * Reports the name of a UI state and its parameters for a user's websocket session. The
 * constructor requires both to be non-null, and getStateParams hands out only a read-only view.
 */
package com.daltetra.dip.server.notifications.frontend;

import com.google.common.base.Preconditions;

import java.util.Collections;
import java.util.Map;

public class UIStateChangedEvent extends FrontendEvent {
	public static final String NAME = "ui-state-changed";
	
	private final String stateName;
	private final Map<String, Object> stateParams;
	
	public UIStateChangedEvent(String userLogin, String webSocketSessionId, String stateName, Map<String, Object> stateParams) {
        super(userLogin, webSocketSessionId);
		this.stateParams = Preconditions.checkNotNull(stateParams);
		this.stateName = Preconditions.checkNotNull(stateName);
	}
	
	public String getStateName() {
		return Preconditions.checkNotNull(stateName);
	}

	/**
	 * The constructor already rejects a null map, so the empty-map branch is not reached. The view
	 * is not a copy, so later changes to the map passed in show through it.
	 */
	public Map<String, Object> getStateParams() {
		if (stateParams != null) {
			return Collections.unmodifiableMap(stateParams);
		} else {
			return Collections.emptyMap();
		}
	}

	public boolean shouldLog() {
		return false;
	}

	@Override
	public String getName() {
		return NAME;
	}
}

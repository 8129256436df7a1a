/*
 * Carries the full list of watches for a user's websocket session, each with a state prefix, an id
 * and string parameters; shouldLog returns false.
 */
package com.daltetra.dip.server.notifications.frontend;

import com.google.common.base.Preconditions;

import java.util.Collections;
import java.util.List;
import java.util.Map;

public class WatchListChangedEvent extends FrontendEvent {
	public static final String NAME = "watch-list-changed";
	
	private final List<Watch> watches;
	
	public WatchListChangedEvent(String userLogin, String webSocketSessionId, List<Watch> watches) {
        super(userLogin, webSocketSessionId);
		// The list is stored as given, not copied, and getWatches returns that same instance.
		this.watches = Preconditions.checkNotNull(watches);
	}

	public boolean shouldLog() {
		return false;
	}

	@Override
	public String getName() {
		return NAME;
	}

	public List<Watch> getWatches() {
		return watches;
	}
	
	/**
	 * Watch has no setters and no constructor arguments, so its fields stay null unless set
	 * reflectively. A missing statePrefix makes getStatePrefix throw, while missing params read as
	 * an empty map.
	 */
	public static class Watch {
		private String statePrefix;
		private String watchId;
		private Map<String, String> stateParams;
		public String getStatePrefix() {
			return Preconditions.checkNotNull(statePrefix);
		}
		public Map<String, String> getStateParams() {
			if(stateParams == null) {
				return Collections.emptyMap();
			} else {
				return stateParams;
			}
		}
		public String getWatchId() {
			return watchId;
		}
	}
}

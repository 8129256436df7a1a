/*
 * User event carrying a login and a total of unread notifications; getUserLogin returns the stored
 * user field to satisfy the UserEvent contract.
 */
package com.daltetra.dip.server.notifications.backend;

public class NotificationsCountUpdatedEvent extends BackendEvent implements UserEvent {
	public static final String NAME = "update-notifications-count";
	public final String user;
	public final int totalUnread;
	@Override
	public String getName(){
		return NAME;
	}

	public NotificationsCountUpdatedEvent(String user, int totalUnread) {
		this.user = user;
		this.totalUnread = totalUnread;
	}
	public String getUserLogin() {
		return user;
	}
}

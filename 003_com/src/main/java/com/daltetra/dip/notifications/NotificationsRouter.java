/*
 * Declares a contract whose implementations expose one parameterless initialization method that
 * returns nothing.
 */
package com.daltetra.dip.notifications;

public interface NotificationsRouter {

	void init();
}

/*
 * Marks a DSSEvent as tied to one project, exposed through getProjectKey.
 */
package com.daltetra.dip.server.notifications.backend;

import com.daltetra.dip.server.notifications.DSSEvent;

public interface ProjectEvent extends DSSEvent{
	public String getProjectKey();
}

/*
 * Contract for events that can be tied to a workspace through its key.
 */
package com.daltetra.dip.server.notifications.backend;

import com.daltetra.dip.server.notifications.DSSEvent;

public interface WorkspaceEvent extends DSSEvent {

    public String getWorkspaceKey();

}

/*
 * Wraps a workspace timeline item as a backend event, delegating the user lookup and the readable
 * text to the item.
 */
package com.daltetra.dip.server.notifications.backend;

import com.daltetra.dip.server.notifications.MarkupFormatter;
import com.daltetra.dip.timelines.workspace.WorkspaceTimelineItem;

public class WorkspaceTimelineItemEvent extends BackendEvent implements UserEvent, EventWithHumanReadableString {

    public final static String NAME = "workspace-timeline-item";

    public WorkspaceTimelineItem item;

    public WorkspaceTimelineItemEvent(WorkspaceTimelineItem item) {
        this.item = item;
    }

    @Override
    public String getName() {
        return NAME;
    }

    public String getWorkspaceKey() {
        return item.workspaceKey;
    }

    @Override
    public String getUserLogin() {
        return item.user;
    }

    @Override
    public String toHumanReadableString(MarkupFormatter markup) {
        return item.toHumanReadableString(markup);
    }

}

/*
 * Wraps a project timeline item as a backend notification event, answering the project, workspace,
 * user and readable-text queries by reading or delegating to the wrapped item.
 */
package com.daltetra.dip.server.notifications.backend;

import com.daltetra.dip.server.notifications.MarkupFormatter;
import com.daltetra.dip.timelines.TimelineItem;

public class TimelineItemEvent extends BackendEvent implements ProjectEvent, UserEvent, WorkspaceEvent, EventWithHumanReadableString {

    public final static String NAME = "timeline-item";

    /**
     * Public and not final; each getter reads it at call time, so a null item makes them throw
     * NullPointerException.
     */
    public TimelineItem item;

    public TimelineItemEvent(TimelineItem item) {
        this.item = item;
    }

    @Override
    public String getName() {
        return NAME;
    }

    @Override
    public String getProjectKey() {
        return item.projectKey;
    }

    @Override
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

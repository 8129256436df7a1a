/*
 * Reports a change in an export's state, wrapping the ExportStatus and attributing the event to
 * the user in status.userId, with a fixed type of EXPORT.
 */
package com.daltetra.dip.server.notifications.backend;

import com.daltetra.dip.export.ExportStatus;
import com.daltetra.dip.server.notifications.MarkupFormatter;
import com.daltetra.dip.utils.NotImplementedException;

public class ExportStateChangedEvent extends BackendEvent implements UserEvent, ProjectEvent, EventWithHumanReadableString {
    public static final String NAME = "export-state-change";

    public final String type = "EXPORT";
    public final ExportStatus status;
    public final String user; // Duplicate of status.userId

    public ExportStateChangedEvent(ExportStatus status) {
        this.status = status;
        this.user = status.userId;
    }

    @Override
    public String getName() {
        return NAME;
    }

    @Override
    public String getUserLogin() {
        // Reads status.userId at call time rather than the user field copied in the constructor.
        return status.userId;
    }

    @Override
    public String getProjectKey() {
        throw new NotImplementedException();
    }

    @Override
    public String toHumanReadableString(MarkupFormatter markup) {
        // With export id e1 in state DONE, yields Export e1 for user, then the user markup, then
        // DONE, each passed through the markup formatter.
        return String.format("Export %s for user %s: %s", markup.text(status.exportId), markup.user(this.user, null), markup.text(status.state));
    }

    /**
     * Returning true marks the event as droppable for users other than its owner.
     */
    @Override
    public boolean isDiscardableForOtherUsers() {
        return true;
    }
}

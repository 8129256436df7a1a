/*
 * A UI model of one conversation row, holding its id, title, last-update value, status and pinned
 * flag. The no-argument constructor leaves references null, lastUpdated zero and pinned false. The
 * full constructor sets every field.
 */
package com.daltetra.dip.server.cobuild;

import com.daltetra.dip.server.cobuild.CobuildConversationRecord.Status;
import com.daltetra.j2ts.annotations.UIModel;

/**
 * UI list item for a cobuild conversation.
 */
@UIModel
public class CobuildConversationListItem {

    public String conversationId;
    public String title;
    public long lastUpdated;
    public Status status;
    public boolean pinned;

    public CobuildConversationListItem() {
    }

    public CobuildConversationListItem(String conversationId, String title, long lastUpdated, Status status,
            boolean pinned) {
        this.conversationId = conversationId;
        this.title = title;
        this.lastUpdated = lastUpdated;
        this.status = status;
        this.pinned = pinned;
    }

}

/*
 * Records one action on a merge request, with its type, a message, the acting user's identifier
 * and the time the event was created.
 */
package com.daltetra.dip.transactions.git;

import com.daltetra.dip.security.AuthCtx;

public class MergeRequestEvent {

    public Type type;
    public String message;

    public String author;
    public Long creationDate;

    public MergeRequestEvent(AuthCtx authCtx, Type type, String message) {
        this.type = type;
        this.message = message;
        this.author = authCtx.getIdentifier();
        // The creation time is in epoch milliseconds, taken when the event is built.
        this.creationDate = System.currentTimeMillis();
    }
    public MergeRequestEvent(AuthCtx authCtx, Type type) {
        this.type = type;
        // The message is empty rather than null when none is given.
        this.message = "";
        this.author = authCtx.getIdentifier();
        this.creationDate = System.currentTimeMillis();
    }

    public enum Type {CREATED, RESOLVED_CONFLICT, MERGE, REFRESH, UPDATE, DELETE }

    @Override
    public String toString() {
        return "MergeRequestEvent{" +
                "type=" + type +
                ", message='" + message + '\'' +
                ", author='" + author + '\'' +
                ", creationDate=" + creationDate +
                '}';
    }
}

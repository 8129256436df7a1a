package com.daltetra.gh.core.models.history;

/**
 * The operation recorded by a HistoryRevision. The name is stored in the revision JSON under
 * "operation".
 */
public enum RevisionType {
    ADD,
    UPDATE,
    DELETE
}

package com.daltetra.dip.mira.datamodel.history;

import javax.annotation.Nullable;

/**
 * The differ never emits a change whose two values are both null, because equal values are
 * skipped.
 */
public class StoredAgentHistoryFieldChange {
    public String fieldPath;

    /**
     * Raw JSON of the value before the change. Null means there was no previous value at this field path.
     */
    @Nullable
    public String previousValueJson;

    /**
     * Raw JSON of the value after the change. Null means there is no value at this field path after the update.
     */
    @Nullable
    public String newValueJson;
}

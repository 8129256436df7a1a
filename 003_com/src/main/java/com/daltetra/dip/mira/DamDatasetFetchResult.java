/*
 * Result of a log-fetch operation, which adds a rejected-row count and the outcome of light-logs
 * indexing to the common agent fetch fields. Every added field is nullable.
 */
package com.daltetra.dip.mira;

import com.daltetra.dip.mira.operations.DamAgentFetchResult;
import com.daltetra.j2ts.annotations.UIModel;

import org.jspecify.annotations.Nullable;

@UIModel
public class DamDatasetFetchResult extends DamAgentFetchResult {

    public static final String TYPE = "log-fetch";

    public @Nullable Long datasetRowsRejectedCount;

    public @Nullable Boolean lightLogsIndexingAvailable;
    public @Nullable Long lightLogsUpsertedCount;
    public @Nullable Long lightLogsNotIndexedCount;
    public @Nullable Boolean lightLogsIndexCommitted;

}

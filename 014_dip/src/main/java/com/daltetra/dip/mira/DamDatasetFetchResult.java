/*
 * Extends the agent fetch result with dataset loading details and the outcome of light-logs
 * indexing. Every field is a nullable boxed value, so unset means not reported.
 */
package com.daltetra.dip.mira;

import com.daltetra.dip.mira.operations.DamAgentFetchResult;
import com.daltetra.j2ts.annotations.UIModel;

import org.jspecify.annotations.Nullable;

@UIModel
public class DamDatasetFetchResult extends DamAgentFetchResult {
    /**
     * Type tag for this kind of fetch result.
     */
    public static final String TYPE = "log-fetch";
    public @Nullable Long lowWatermark;
    public @Nullable Long datasetRowsRejectedCount;

    public @Nullable Boolean lightLogsIndexingAvailable;
    public @Nullable Long lightLogsUpsertedCount;
    public @Nullable Long lightLogsNotIndexedCount;
    public @Nullable Boolean lightLogsIndexCommitted;

}

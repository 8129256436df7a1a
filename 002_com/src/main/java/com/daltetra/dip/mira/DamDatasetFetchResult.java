/*
 * Carries the result of a dataset log fetch as a DamAgentFetchResult subtype tagged by TYPE. It
 * adds a low watermark and nullable counters for rejected rows and light-logs indexing.
 */
package com.daltetra.dip.mira;

import com.daltetra.dip.mira.operations.DamAgentFetchResult;
import com.daltetra.j2ts.annotations.UIModel;
import com.daltetra.j2ts.annotations.UIType;
import com.google.gson.annotations.JsonAdapter;

import org.jspecify.annotations.Nullable;

@UIModel
public class DamDatasetFetchResult extends DamAgentFetchResult {
	public static final String TYPE = "log-fetch";

	/**
	 * The watermark goes through MiraTimestampAdapter, and the UI type also accepts a string or
	 * number form.
	 */
	@JsonAdapter(MiraTimestampAdapter.class)
	@UIType("string | number | null | undefined")
	public @Nullable Long lowWatermark;
	// Null when the fetcher did not report the statistic
	public @Nullable Long datasetRowsRejectedCount;

	/**
	 * All four light-logs fields are boxed, so each can be left unset.
	 */
	public @Nullable Boolean lightLogsIndexingAvailable;
	public @Nullable Long lightLogsUpsertedCount;
	public @Nullable Long lightLogsNotIndexedCount;
	public @Nullable Boolean lightLogsIndexCommitted;
}

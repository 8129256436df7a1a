/*
 * Per-agent fetch result that adds a count of metrics rows to the dataset row count it inherits.
 */
package com.daltetra.dip.mira.operations;

import com.daltetra.j2ts.annotations.UIModel;

import org.jspecify.annotations.Nullable;

@UIModel
public class DamOperationalMetricsFetchResult extends DamAgentFetchResult {
  public static final String TYPE = "operational-metrics-fetch";

  public @Nullable Long metricsRowsWrittenCount;
}

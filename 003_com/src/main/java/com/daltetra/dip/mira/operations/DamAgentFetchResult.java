/*
 * Abstract result for per-agent fetch operations, adding agent, target dataset, follow-up build
 * and scenario ids, message lists and row counts to the common result fields.
 */
package com.daltetra.dip.mira.operations;

import com.daltetra.j2ts.annotations.UIModel;

import java.util.ArrayList;
import java.util.List;

import org.jspecify.annotations.NonNull;
import org.jspecify.annotations.Nullable;

@UIModel
public abstract class DamAgentFetchResult extends DamOperationResult {
  public @Nullable String agentId;
  public @Nullable String targetDatasetId;
  public @Nullable String triggeredDownstreamBuildJobId;
  public @Nullable String triggeredScenarioId;
  public @NonNull List<String> informationMessages = new ArrayList<>();
  public @NonNull List<String> warnings = new ArrayList<>();
  /**
   * Starts as an immutable empty list, unlike the lists above, so callers must assign a new list
   * rather than add to it.
   */
  public @NonNull List<String> writtenPartitionIds = List.of();
  public @Nullable Long datasetRowsWrittenCount;
}

/*
 * Abstract base for operation results, carrying the operation's id, infra, status, creator,
 * trigger, error and timestamps. The mapping ties each result subclass to a type string.
 */
package com.daltetra.dip.mira.operations;

import com.daltetra.dip.mira.DamDatasetFetchResult;
import com.daltetra.dip.utils.polyjson.Mapping;
import com.daltetra.dip.utils.polyjson.PolyJSON;
import com.daltetra.j2ts.annotations.UIModel;

@PolyJSON({
  @Mapping(value = DamInfraScanResult.class, type = DamInfraScanResult.TYPE),
  @Mapping(value = DamCanaryRunResult.class, type = DamCanaryRunResult.TYPE),
  @Mapping(value = DamOperationalMetricsFetchResult.class, type = DamOperationalMetricsFetchResult.TYPE),
  @Mapping(value = DamDatasetFetchResult.class, type = "log-fetch")
})
@UIModel
public abstract class DamOperationResult {
  public String operationId;
  public String infraName;
  public DamOperationStatus operationStatus;
  public String createdBy;
  public String createdByDisplayName;
  public DamOperationTriggerType triggerType;
  public String errorMessage;
  public long queuedTimestamp;
  public long startTimestamp;
  public long endTimestamp;
}

/*
 * Abstract base for every operation record, holding id, infra, status, creator, trigger, an
 * optional scheduled batch id, three timestamps, a history key and an error message. Concrete
 * subclasses add their report fields.
 */
package com.daltetra.dip.mira.operations;

import com.daltetra.dip.utils.polyjson.Mapping;
import com.daltetra.dip.utils.polyjson.PolyJSON;
import com.daltetra.j2ts.annotations.UIModel;

/**
 * Each concrete subclass is listed with its own TYPE constant as its type string, so a new
 * operation subclass needs its own entry here.
 */
@PolyJSON({
  @Mapping(value = DamInfraScanOperation.class, type = DamInfraScanOperation.TYPE),
  @Mapping(value = DamCanaryRunOperation.class, type = DamCanaryRunOperation.TYPE),
  @Mapping(value = DamLogFetchOperation.class, type = DamLogFetchOperation.TYPE),
  @Mapping(value = DamOperationalMetricsFetchOperation.class, type = DamOperationalMetricsFetchOperation.TYPE)
})
@UIModel
public abstract class DamOperation {
  public String operationId;
  public String infraName;
  public String infraDisplayName;
  public DamOperationStatus status;
  public String createdBy;
  public String createdByDisplayName;
  public DamOperationTriggerType triggerType;
  public String scheduledFetchBatchId;
  public long queuedTimestamp;
  public long startTimestamp;
  public long endTimestamp;
  public String futureHistoryKey;
  public String errorMessage;
}

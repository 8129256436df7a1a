/*
 * Details of the latest infra scan. Every reference field is marked nullable for both Java and the
 * UI model, while the three timestamps are primitive longs that read 0 when never set.
 */
package com.daltetra.dip.mira.operations;

import com.daltetra.j2ts.annotations.UIModel;
import com.daltetra.j2ts.annotations.UINullable;

import javax.annotation.Nullable;

@UIModel
public class DamLatestInfraScanDetails {
  @UINullable
  @Nullable
  public String operationId;
  @UINullable
  @Nullable
  public DamOperationStatus status;
  @UINullable
  @Nullable
  public DamOperationTriggerType triggerType;
  @UINullable
  @Nullable
  public String createdBy;
  @UINullable
  @Nullable
  public String errorMessage;
  @UINullable
  @Nullable
  public String futureHistoryKey;
  @UINullable
  @Nullable
  public DamInfraScanReportSummary reportSummary;
  public long queuedTimestamp;
  public long startTimestamp;
  public long endTimestamp;
}

/*
 * Six counts summarizing an infra scan; each field name matches one of the agent id lists in
 * DamInfraScanResult.
 */
package com.daltetra.dip.mira.operations;

import com.daltetra.j2ts.annotations.UIModel;

@UIModel
public class DamInfraScanReportSummary {
  public int updatedManagedOrDiscoveredCount;
  public int newlyDiscoveredCount;
  public int stillIgnoredFoundCount;
  public int notFoundManagedOrDiscoveredCount;
  public int ignoredNotFoundCount;
  public int archivedFoundCount;
}

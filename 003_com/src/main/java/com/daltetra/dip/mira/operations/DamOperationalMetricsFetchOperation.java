/*
 * Operational-metrics fetch operation for one agent, with its result and a report path.
 */
package com.daltetra.dip.mira.operations;

import com.daltetra.j2ts.annotations.UIModel;

@UIModel
public class DamOperationalMetricsFetchOperation extends DamOperation {
  public static final String TYPE = "operational-metrics-fetch";

  public String agentId;
  public DamOperationalMetricsFetchResult report;
  public String reportPath;
}

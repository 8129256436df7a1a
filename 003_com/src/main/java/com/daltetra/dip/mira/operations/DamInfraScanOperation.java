/*
 * Infra-scan operation record carrying its full result, a count summary and a report path.
 */
package com.daltetra.dip.mira.operations;

import com.daltetra.j2ts.annotations.UIModel;

@UIModel
public class DamInfraScanOperation extends DamOperation {
  public static final String TYPE = "infra-scan";

  public DamInfraScanResult report;
  public DamInfraScanReportSummary reportSummary;
  public String reportPath;
}

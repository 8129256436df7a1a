/*
 * Canary-run operation record carrying its full result, a count summary and a report path.
 */
package com.daltetra.dip.mira.operations;

import com.daltetra.j2ts.annotations.UIModel;

@UIModel
public class DamCanaryRunOperation extends DamOperation {
  public static final String TYPE = "canary-run";

  public DamCanaryRunResult report;
  public DamCanaryRunReportSummary reportSummary;
  public String reportPath;
}

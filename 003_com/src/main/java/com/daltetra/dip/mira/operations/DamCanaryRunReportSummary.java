/*
 * Counts summarizing a canary run: selected, successful and failed.
 */
package com.daltetra.dip.mira.operations;

import com.daltetra.j2ts.annotations.UIModel;

@UIModel
public class DamCanaryRunReportSummary {
  public int selectedCount;
  public int successfulCount;
  public int failedCount;
}

/*
 * Log-fetch operation for one agent; its report is a DamDatasetFetchResult, which
 * DamOperationResult maps under the same log-fetch type string.
 */
package com.daltetra.dip.mira.operations;

import com.daltetra.dip.mira.DamDatasetFetchResult;
import com.daltetra.j2ts.annotations.UIModel;

@UIModel
public class DamLogFetchOperation extends DamOperation {
  public static final String TYPE = "log-fetch";

  public String agentId;
  public DamDatasetFetchResult report;
  public String reportPath;
}

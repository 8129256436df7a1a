/*
 * Jupyter insight settings; a non-blank notebookSmartName makes the handler require notebook read
 * access.
 */
package com.daltetra.dip.dashboards.insights.jupyter;

import com.daltetra.dip.dashboards.model.InsightParams;

public class JupyterInsightParams implements InsightParams {

    public String notebookSmartName;
    public long exportTimestamp;
    public boolean loadLast;
}

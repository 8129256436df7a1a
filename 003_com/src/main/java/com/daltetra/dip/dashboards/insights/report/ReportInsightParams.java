/*
 * Holds a report insight's settings: the report smart id, an export timestamp, a view format and a
 * load-last flag.
 */
package com.daltetra.dip.dashboards.insights.report;

import com.daltetra.dip.dashboards.model.InsightParams;
import com.daltetra.dip.reports.Report;

public class ReportInsightParams implements InsightParams {

    public String reportSmartId;

    public long exportTimestamp;

    public Report.ReportOutputFormat viewFormat;

    public boolean loadLast;

}

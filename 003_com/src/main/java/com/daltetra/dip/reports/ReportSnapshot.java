/*
 * Describes one stored build of a report at a given timestamp and the output formats it is
 * available in; withFormat adds a format and returns the same object so calls can be chained.
 */
package com.daltetra.dip.reports;

import java.util.HashSet;
import java.util.Set;

public class ReportSnapshot {
    public String projectKey;
    public String reportId;
    public long timestamp;
    public Set<Report.ReportOutputFormat> availableFormats = new HashSet<>();

    public ReportSnapshot(String projectKey, String reportId, long timestamp) {
        this.projectKey = projectKey;
        this.reportId = reportId;
        this.timestamp = timestamp;
    }

    public ReportSnapshot withFormat(Report.ReportOutputFormat format) {
        availableFormats.add(format);
        return this;
    }

    /**
     * Joins the parts, e.g. project P, report r1 and timestamp 1234 give P.r1_1234.
     */
    public String getFullId() {
        return projectKey + "." + reportId + "_" + timestamp;
    }
}

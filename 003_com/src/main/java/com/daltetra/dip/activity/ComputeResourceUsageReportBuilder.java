/*
 * Builds a ready report of compute resource usage: the constructor injects the aggregation
 * service, and buildReport wraps that service's current data in a holder, converts it to JSON and
 * names it "compute-resource-usage-summary".
 */
package com.daltetra.dip.activity;

import com.daltetra.dip.reports.ReportsManagementService;
import com.daltetra.dip.resourceusage.BackendComputeResourceUsageAggregationService;
import com.daltetra.dip.server.SpringUtils;
import com.daltetra.dip.utils.JSON;

import org.springframework.beans.factory.annotation.Autowired;

public class ComputeResourceUsageReportBuilder {
    
    @Autowired
    private BackendComputeResourceUsageAggregationService aggregationService;

    public static class ComputeResourceUsageReport {
        BackendComputeResourceUsageAggregationService.ComputeResourceUsageAggregation data;
    }
    
    public ComputeResourceUsageReportBuilder() {
        // The class is created with new rather than by the container, so this call is what fills
        // aggregationService before buildReport uses it.
        SpringUtils.getInstance().autowire(this);
    }

    public ReportsManagementService.ReadyReport buildReport() throws Exception {
        ComputeResourceUsageReport report = new ComputeResourceUsageReport();
        report.data = aggregationService.getData();
        return new ReportsManagementService.ReadyReport("compute-resource-usage-summary", JSON.toJsonObject(report));
    }
}

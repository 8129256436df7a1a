/*
 * Builds the set of usage, jobs and compute resource reports and hands them to
 * ReportsManagementService in a single storeReports call. The usage summary builder supplies a
 * list of reports and each other builder adds one. With N usage reports the total is N + 3 when
 * the compute resource aggregation parameter is true, its default, and N + 2 when it is false.
 */
package com.daltetra.dip.maintainance;

import com.daltetra.dip.DKUApp;
import com.daltetra.dip.activity.ComputeResourceUsageReportBuilder;
import com.daltetra.dip.activity.JobsReportBuilder;
import com.daltetra.dip.activity.JobsSummaryReportBuilder;
import com.daltetra.dip.reports.ReportsManagementService;
import com.daltetra.dip.reports.UsageSummaryReportsBuilder;
import com.daltetra.dip.server.SpringUtils;
import com.daltetra.dip.utils.DKULogger;

import java.util.ArrayList;
import java.util.List;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class GenericUsageSummaryReportsService {

    @Autowired
    private ReportsManagementService reportsManagementService;

    public GenericUsageSummaryReportsService() {
        SpringUtils.getInstance().autowire(this);
    }

    public void saveAll() throws Exception {

        logger.info("Start building report");
        logger.info("Building usage reports");

        // Copied into a new ArrayList so the adds below go to a list this method owns.
        List<ReportsManagementService.ReadyReport> allReports = new ArrayList<>(new UsageSummaryReportsBuilder().getReports());

        logger.info("Building jobs reports");
        allReports.add(new JobsReportBuilder().buildReport());
        logger.info("Building jobs runtime summary reports");
        allReports.add(new JobsSummaryReportBuilder().buildReport());

        if (DKUApp.getParams().getBoolParam("dku.usageReporting.cruAggregation.enabled", true)) {
            logger.info("Building compute resource usage summary report");
            allReports.add(new ComputeResourceUsageReportBuilder().buildReport());
        }

        logger.infoV("Done building %d reports, storing them", allReports.size());
        // A failing builder throws before this line, so nothing is stored for that call.
        reportsManagementService.storeReports(allReports);
        logger.infoV("done");
    }

    private static DKULogger logger = DKULogger.getLogger("dku.maint.usagereports");
}

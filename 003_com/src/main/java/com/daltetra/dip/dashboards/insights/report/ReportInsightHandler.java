/*
 * Works out the read permission a report insight needs from the report smart id in its params, and
 * keeps no payload. savePayload only asserts that the payload is blank, which is checked only when
 * assertions are enabled, and getPayload returns null.
 */
package com.daltetra.dip.dashboards.insights.report;

import com.daltetra.dip.dashboards.insights.InsightHandler;
import com.daltetra.dip.dashboards.insights.InsightsDAO;
import com.daltetra.dip.dashboards.model.Insight;
import com.daltetra.dip.security.AuthCtx;
import com.daltetra.dip.server.services.ITaggingService;
import com.google.common.collect.Lists;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang.StringUtils;

public class ReportInsightHandler extends InsightHandler {

    private final ReportInsightParams params;

    ReportInsightHandler(Insight insight) {
        // Fails with ClassCastException if the params are not ReportInsightParams.
        this.params = (ReportInsightParams) insight.params;
    }

    @Override
    public List<RequiredPermission> getRequiredPermissions() {
        // No report has been chosen yet, so there is nothing to check; null, empty and whitespace
        // ids all count as blank.
        if (StringUtils.isBlank(params.reportSmartId)) {
            // The report may not be set if this is an empty insight
            return new ArrayList<>();
        }
        return Lists.newArrayList(
                RequiredPermission.read(ITaggingService.TaggableType.REPORT, params.reportSmartId)
        );
    }

    @Override
    public void checkSavePermissions(AuthCtx authCtx, Insight previous) {
    }

    @Override
    public void savePayload(String payload, InsightsDAO dao) {
        assert StringUtils.isBlank(payload);
    }

    @Override
    public String getPayload() throws IOException {
        return null;
    }

}

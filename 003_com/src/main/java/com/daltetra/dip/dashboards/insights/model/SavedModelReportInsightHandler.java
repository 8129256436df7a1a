/*
 * Works out which read permission a saved-model report insight needs from the saved-model smart id
 * in its params, and stores no payload. Saving expects a blank payload, and reading one returns
 * null.
 */
package com.daltetra.dip.dashboards.insights.model;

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

public class SavedModelReportInsightHandler extends InsightHandler {

    private final SavedModelReportInsightParams params;

    SavedModelReportInsightHandler(Insight insight) {
        // Throws ClassCastException if the insight carries params of another type.
        this.params = (SavedModelReportInsightParams) insight.params;
    }

    @Override
    public List<RequiredPermission> getRequiredPermissions() {
        // A blank id, such as null or whitespace only, yields an empty mutable list rather than a
        // permission.
        if (StringUtils.isBlank(params.savedModelSmartId)) {
            // The saved model may not be set if this is an empty insight
            return new ArrayList<>();
        }
        return Lists.newArrayList(
                RequiredPermission.read(ITaggingService.TaggableType.SAVED_MODEL, params.savedModelSmartId)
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

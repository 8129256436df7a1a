/*
 * Handles a filters insight: it takes its params from the insight, asks for read permission on a
 * dataset only when a dataset smart name is set, and neither stores nor returns any payload.
 */
package com.daltetra.dip.dashboards.insights.filters;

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

public class FiltersInsightHandler extends InsightHandler {
    private final FiltersInsightParams params;

    FiltersInsightHandler(Insight insight) {
        // The cast throws ClassCastException at construction if the insight's params are of
        // another type.
        this.params = (FiltersInsightParams) insight.params;
    }

    @Override
    public List<RequiredPermission> getRequiredPermissions() {
        // Null, empty or whitespace-only names all count as blank and need no permission.
        if (StringUtils.isBlank(params.datasetSmartName)) {
            return new ArrayList<>();
        }
        return Lists.newArrayList(RequiredPermission.read(ITaggingService.TaggableType.DATASET, params.datasetSmartName));
    }

    @Override
    public void checkSavePermissions(AuthCtx authCtx, Insight previous) {
    }

    @Override
    public void savePayload(String payload, InsightsDAO dao) {
        // The assert runs only when assertions are enabled; otherwise any payload is ignored.
        assert (StringUtils.isBlank(payload));
    }

    @Override
    public String getPayload() throws IOException {
        // Returns null rather than an empty string.
        return null;
    }
}

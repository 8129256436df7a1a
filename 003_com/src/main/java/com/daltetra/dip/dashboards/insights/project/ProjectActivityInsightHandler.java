/*
 * Works out the read permission a project-activity insight needs on a project. It prefers the key
 * in its params and otherwise uses the insight's own project key. Saving expects a blank payload,
 * and no payload is returned.
 */
package com.daltetra.dip.dashboards.insights.project;

import com.daltetra.dip.dashboards.insights.InsightHandler;
import com.daltetra.dip.dashboards.insights.InsightsDAO;
import com.daltetra.dip.dashboards.model.Insight;
import com.daltetra.dip.security.AuthCtx;
import com.daltetra.dip.server.services.ITaggingService;
import com.google.common.collect.Lists;

import java.io.IOException;
import java.util.List;

import org.apache.commons.lang.StringUtils;

public class ProjectActivityInsightHandler extends InsightHandler {

    /**
     * The whole insight is kept, not just its params, so its project key can serve as the
     * fallback.
     */
    private final Insight insight;
    private final ProjectActivityInsightParams params;

    ProjectActivityInsightHandler(Insight insight) {
        this.insight = insight;
        this.params = (ProjectActivityInsightParams) insight.params;
    }

    @Override
    public List<RequiredPermission> getRequiredPermissions() {
        // Only null falls back, so an empty key in params is used as it is. Example: params key
        // null and insight key "P1" give a read on P1.
        String resolvedProjectKey = params.projectKey == null ? this.insight.projectKey : params.projectKey;
        return Lists.newArrayList(RequiredPermission.read(ITaggingService.TaggableType.PROJECT, resolvedProjectKey));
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

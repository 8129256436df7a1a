/*
 * Handles insights that reference a web app and keep no payload of their own. The constructor
 * reads the insight's params as web-app params. The only permission required is read access on the
 * referenced web app, and only when its id is set. Saving checks and stores nothing, and the
 * payload reads back as null.
 */
package com.daltetra.dip.dashboards.insights.webapp;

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

public class WebAppInsightHandler extends InsightHandler {

    private final WebAppInsightParams params;

    /**
     * Insight params must be a WebAppInsightParams, or this cast throws ClassCastException.
     */
    WebAppInsightHandler(Insight insight) {
        this.params = (WebAppInsightParams) insight.params;
    }

    @Override
    public List<RequiredPermission> getRequiredPermissions() {
        // A null, empty or whitespace-only id references no web app, so no permission is required.
        if (StringUtils.isBlank(params.webAppSmartId)) {
            return new ArrayList<>();
        } else {
            // Reading the insight requires read access on the referenced web app
            return Lists.newArrayList(RequiredPermission.read(ITaggingService.TaggableType.WEB_APP, params.webAppSmartId));
        }
    }

    @Override
    public void checkSavePermissions(AuthCtx authCtx, Insight previous) {
        // do nothing
    }

    @Override
    public void savePayload(String payload, InsightsDAO dao) {
        // do nothing
        assert (StringUtils.isBlank(payload));
    }

    @Override
    public String getPayload() throws IOException {
        return null;
    }

}

/*
 * Works out which read permission a metrics insight needs from the object type and smart id in its
 * params, and keeps no payload of its own. Saving expects a blank payload, and reading one returns
 * null.
 */
package com.daltetra.dip.dashboards.insights.metrics;

import com.daltetra.dip.dashboards.insights.InsightHandler;
import com.daltetra.dip.dashboards.insights.InsightsDAO;
import com.daltetra.dip.dashboards.model.Insight;
import com.daltetra.dip.security.AuthCtx;
import com.google.common.collect.Lists;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang.StringUtils;

public class MetricsInsightHandler extends InsightHandler {

    private final MetricsInsightParams params;

    MetricsInsightHandler(Insight insight) {
        // The cast throws ClassCastException if the insight's params are not MetricsInsightParams.
        this.params = (MetricsInsightParams) insight.params;
    }

    @Override
    public List<RequiredPermission> getRequiredPermissions() {
        // Blank covers null, empty and whitespace-only ids, and in that case no permission is
        // required.
        if (StringUtils.isBlank(params.objectSmartId)) {
            // The object may not be set if this is an empty insight
            return new ArrayList<>();
        }
        return Lists.newArrayList(
                RequiredPermission.read(params.objectType, params.objectSmartId)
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

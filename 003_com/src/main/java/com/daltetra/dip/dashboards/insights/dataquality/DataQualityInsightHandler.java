/*
 * Serves data-quality insights. The only access rule it declares is read permission on the object
 * named in the params, and saving adds no check of its own. These insights have no stored payload,
 * so saving expects a blank one and reading returns null.
 */
package com.daltetra.dip.dashboards.insights.dataquality;

import com.daltetra.dip.dashboards.insights.InsightHandler;
import com.daltetra.dip.dashboards.insights.InsightsDAO;
import com.daltetra.dip.dashboards.model.Insight;
import com.daltetra.dip.security.AuthCtx;
import com.google.common.collect.Lists;

import java.io.IOException;
import java.util.List;

import org.apache.commons.lang.StringUtils;

public class DataQualityInsightHandler extends InsightHandler {
    private final DataQualityInsightParams params;

    /* package */ DataQualityInsightHandler(Insight insight) {
        // Throws ClassCastException if the insight carries params of another type.
        params = (DataQualityInsightParams) insight.params;
    }

    @Override
    public List<RequiredPermission> getRequiredPermissions() {
        return Lists.newArrayList(RequiredPermission.read(params.objectType, params.objectSmartId));
    }

    @Override
    public void checkSavePermissions(AuthCtx authCtx, Insight previous) {
        // Nothing to do
    }

    @Override
    public void savePayload(String payload, InsightsDAO dao) {
        // No payload
        assert StringUtils.isBlank(payload);
    }

    @Override
    public String getPayload() throws IOException {
        return null;
    }
}

/*
 * Serves Jupyter notebook insights, whose state lies wholly in their params, so no payload is
 * stored. Read access on the notebook is needed only when a notebook name is set. Save checks add
 * nothing, saving writes nothing, and reading the payload gives null.
 */
package com.daltetra.dip.dashboards.insights.jupyter;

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

public class JupyterInsightHandler extends InsightHandler {

    private final JupyterInsightParams params;

    /**
     * An insight whose params are not JupyterInsightParams fails here with ClassCastException.
     */
    JupyterInsightHandler(Insight insight) {
        params = (JupyterInsightParams) insight.params;
    }

    @Override
    public List<RequiredPermission> getRequiredPermissions() {
        // A null, empty or whitespace-only name needs no permission.
        if (StringUtils.isBlank(params.notebookSmartName)) {
            return new ArrayList<>();
        } else {
            return Lists.newArrayList(
                    RequiredPermission.read(ITaggingService.TaggableType.JUPYTER_NOTEBOOK, params.notebookSmartName)
            );
        }
    }

    @Override
    public void checkSavePermissions(AuthCtx authCtx, Insight previous) {}

    @Override
    public void savePayload(String payload, InsightsDAO dao) {
        // Only enforced when the JVM runs with assertions on; without them any payload is accepted
        // and ignored.
        assert(StringUtils.isBlank(payload));
    }

    @Override
    public String getPayload() throws IOException {
        return null;
    }
}

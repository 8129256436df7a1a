/*
 * Handles a scenario-based insight whose only need is read access to its scenario, with no extra
 * save checks and no stored payload; the params cast in the constructor decide the permission
 * list.
 */
package com.daltetra.dip.dashboards.insights.scenario;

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

public class ScenarioLastRunsInsightHandler extends InsightHandler {
	private final ScenarioInsightParams params;

	ScenarioLastRunsInsightHandler(Insight insight) {
		this.params = (ScenarioInsightParams) insight.params;
	}

	@Override public List<RequiredPermission> getRequiredPermissions() {
		// A blank id yields an empty list, so no permission is required; otherwise the one
		// requirement is read access on the scenario with that smart id.
		if (StringUtils.isBlank(params.scenarioSmartId)) {
			return new ArrayList<>();
		} else {
			return Lists.newArrayList(
			    RequiredPermission.read(ITaggingService.TaggableType.SCENARIO, params.scenarioSmartId));
		}
	}

	@Override public void checkSavePermissions(AuthCtx ctx, Insight previous) {}

	@Override public void savePayload(String payload, InsightsDAO dao) {
		// Only checked when assertions are enabled; otherwise a non-blank payload is silently
		// dropped.
		assert StringUtils.isBlank(payload);
	}

	@Override public String getPayload() throws IOException {
		// Always null, since no payload is ever kept.
		return null;
	}
}

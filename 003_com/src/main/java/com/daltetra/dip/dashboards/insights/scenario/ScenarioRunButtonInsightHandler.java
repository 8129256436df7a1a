/*
 * Handles a scenario-based insight like the last-runs handler but demands run rather than read
 * access to its scenario, with no extra save checks and no stored payload.
 */
package com.daltetra.dip.dashboards.insights.scenario;

import com.daltetra.dip.dashboards.insights.InsightHandler;
import com.daltetra.dip.dashboards.insights.InsightsDAO;
import com.daltetra.dip.dashboards.model.Insight;
import com.daltetra.dip.exceptions.UnauthorizedException;
import com.daltetra.dip.security.AuthCtx;
import com.daltetra.dip.server.services.ITaggingService;
import com.google.common.collect.Lists;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang.StringUtils;

public class ScenarioRunButtonInsightHandler extends InsightHandler {
	private final ScenarioInsightParams params;

	ScenarioRunButtonInsightHandler(Insight insight) {
		this.params = (ScenarioInsightParams) insight.params;
	}

	@Override public List<RequiredPermission> getRequiredPermissions() {
		// A blank id yields an empty list, so no permission is required; otherwise the single
		// requirement is run access on the scenario with that smart id.
		if (StringUtils.isBlank(params.scenarioSmartId)) {
			return new ArrayList<>();
		} else {
			return Lists.newArrayList(
			    RequiredPermission.run(ITaggingService.TaggableType.SCENARIO, params.scenarioSmartId));
		}
	}

	/**
	 * Empty, so saving adds no checks of its own.
	 */
	@Override public void checkSavePermissions(AuthCtx ctx, Insight previous) throws UnauthorizedException {
	}

	@Override public void savePayload(String payload, InsightsDAO dao) {
		// Only checked when assertions are enabled; the payload is never stored.
		assert StringUtils.isBlank(payload);
	}

	@Override public String getPayload() throws IOException {
		return null;
	}
}

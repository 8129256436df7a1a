/*
 * Turns a chart insight's params into access rules: reading the chart needs read permission on the
 * dataset named by datasetSmartName, and a blank name needs nothing. Params are cast once in the
 * constructor, so an Insight with other params fails there with ClassCastException. The insight
 * keeps no payload of its own.
 */
package com.daltetra.dip.dashboards.insights.chart;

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

public class ChartInsightHandler extends InsightHandler {

	private final ChartInsightParams params;
	
	ChartInsightHandler(Insight insight) {
		this.params = (ChartInsightParams) insight.params;
	}

	@SuppressWarnings("unchecked")
	@Override
	public List<RequiredPermission> getRequiredPermissions() {
		if (StringUtils.isBlank(params.datasetSmartName)) {
			return new ArrayList<>();
		} else {
			return Lists.newArrayList(
					RequiredPermission.read(ITaggingService.TaggableType.DATASET, params.datasetSmartName)
			);
		}
	}
	
	@Override
	public void checkSavePermissions(AuthCtx authCtx, Insight previous) {
		
	}

	@Override
	public void savePayload(String json, InsightsDAO dao) {
		// This runs only when assertions are enabled; a non-blank json then throws AssertionError,
		// and otherwise the call does nothing.
		assert (StringUtils.isBlank(json));
	}

	@Override
	public String getPayload() throws IOException {
		return null;
	}

}

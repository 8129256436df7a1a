/*
 * Derives the permission to view a discussions insight from the object it refers to: read on
 * objectType and objectId, or none when the id is blank. Params are cast once at construction.
 * Nothing is stored as payload, and getPayload returns null.
 */
package com.daltetra.dip.dashboards.insights.discussions;

import com.daltetra.dip.dashboards.insights.InsightHandler;
import com.daltetra.dip.dashboards.insights.InsightsDAO;
import com.daltetra.dip.dashboards.model.Insight;
import com.daltetra.dip.security.AuthCtx;
import com.google.common.collect.Lists;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang.StringUtils;

public class DiscussionsInsightHandler  extends InsightHandler {
	private final DiscussionsInsightParams params;
	
	DiscussionsInsightHandler(Insight insight) {
		params = (DiscussionsInsightParams) insight.params;
	}
	
	@SuppressWarnings("unchecked")
	@Override
	public List<RequiredPermission> getRequiredPermissions() {
		// Only objectId decides the case; objectType is passed to read as it stands.
		if (StringUtils.isBlank(params.objectId)) {
			return new ArrayList<>();
		} else {
			return Lists.newArrayList(
					RequiredPermission.read(params.objectType, params.objectId)
			);
		}
	}
	
	@Override
	public void checkSavePermissions(AuthCtx authCtx, Insight previous) {
		
	}


	@Override
	public void savePayload(String json, InsightsDAO dao) {
		assert StringUtils.isBlank(json);
	}

	@Override
	public String getPayload() throws IOException {
		return null;
	}
}

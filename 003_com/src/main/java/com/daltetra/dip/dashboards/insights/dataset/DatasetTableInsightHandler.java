/*
 * Maps a dataset table insight to the permissions needed to view it: read on the dataset named in
 * its params, or none when that name is blank. The constructor casts the params once, and a null
 * params passes the cast and is handled in getRequiredPermissions. No payload is saved or served.
 */
package com.daltetra.dip.dashboards.insights.dataset;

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

public class DatasetTableInsightHandler  extends InsightHandler {
	private final DatasetTableInsightParams params;
	
	DatasetTableInsightHandler(Insight insight) {
		params = (DatasetTableInsightParams) insight.params;
	}
	
	@SuppressWarnings("unchecked")
	@Override
	public List<RequiredPermission> getRequiredPermissions() {
		// The null test comes first, so a missing params object gives an empty list instead of a
		// NullPointerException.
		if (params == null || StringUtils.isBlank(params.datasetSmartName)) {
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
		assert StringUtils.isBlank(json);
	}

	@Override
	public String getPayload() throws IOException {
		return null;
	}
}

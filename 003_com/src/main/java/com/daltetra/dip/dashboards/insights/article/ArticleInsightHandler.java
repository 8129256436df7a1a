/*
 * Builds an article insight's access rules from its params: viewing it needs read permission on
 * the article when an article id is set, and nothing otherwise. The params are cast once at
 * construction, so an Insight holding another params type fails there with ClassCastException. The
 * insight stores and returns no payload.
 */
package com.daltetra.dip.dashboards.insights.article;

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

public class ArticleInsightHandler  extends InsightHandler {
	private final ArticleInsightParams params;
	
	ArticleInsightHandler(Insight insight) {
		params = (ArticleInsightParams) insight.params;
	}
	
	@SuppressWarnings("unchecked")
	@Override
	public List<RequiredPermission> getRequiredPermissions() {
		// Blank covers null, empty and whitespace-only ids; for example, "  " yields an empty
		// list.
		if (StringUtils.isBlank(params.articleId)) {
			return new ArrayList<>();
		} else {
			return Lists.newArrayList(
					RequiredPermission.read(ITaggingService.TaggableType.ARTICLE, params.articleId)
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

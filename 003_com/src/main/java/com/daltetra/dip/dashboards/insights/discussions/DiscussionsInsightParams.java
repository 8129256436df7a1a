/*
 * Names the object a discussions insight covers: its taggable type plus its id.
 */
package com.daltetra.dip.dashboards.insights.discussions;

import com.daltetra.dip.dashboards.model.InsightParams;
import com.daltetra.dip.server.services.ITaggingService;

public class DiscussionsInsightParams implements InsightParams {
	public ITaggingService.TaggableType objectType;
	public String objectId;
}

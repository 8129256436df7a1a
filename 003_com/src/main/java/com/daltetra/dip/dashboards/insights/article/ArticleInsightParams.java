/*
 * Holds the id of the article that an article insight points to.
 */
package com.daltetra.dip.dashboards.insights.article;

import com.daltetra.dip.dashboards.model.InsightParams;

public class ArticleInsightParams implements InsightParams {
	public String articleId;
}

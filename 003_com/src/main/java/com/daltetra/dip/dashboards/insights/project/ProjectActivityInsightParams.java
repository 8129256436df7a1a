/*
 * Holds a project key for the insight, which may be null as annotated.
 */
package com.daltetra.dip.dashboards.insights.project;

import com.daltetra.dip.dashboards.model.InsightParams;

import org.jspecify.annotations.Nullable;

public class ProjectActivityInsightParams implements InsightParams {
    public @Nullable String projectKey;

}

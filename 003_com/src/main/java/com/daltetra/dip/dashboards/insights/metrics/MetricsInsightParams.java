/*
 * Holds what a metrics insight points at: which object, of which taggable type, and which metric.
 */
package com.daltetra.dip.dashboards.insights.metrics;

import com.daltetra.dip.dashboards.model.InsightParams;
import com.daltetra.dip.server.services.ITaggingService;

public class MetricsInsightParams implements InsightParams {

    public String objectSmartId;
    public ITaggingService.TaggableType objectType;
    public String metricId;

}

/*
 * Parameters of a data-quality insight: the object whose read permission the handler requires,
 * plus the chosen status type.
 */
package com.daltetra.dip.dashboards.insights.dataquality;

import com.daltetra.dip.dashboards.model.InsightParams;
import com.daltetra.dip.server.services.ITaggingService;

public class DataQualityInsightParams implements InsightParams {
    public ITaggingService.TaggableType objectType;
    public String objectSmartId;

    public StatusType statusType;
    public enum StatusType {
        CURRENT_STATUS, BREAKDOWN
    }
}

package com.daltetra.dip.dashboards.insights.chart;

import com.daltetra.dip.dashboards.model.InsightParams;

/**
 * Base insight parameters holding the dataset smart name as a public field.
 */
public class DatasetSourceParams implements InsightParams {
    public String datasetSmartName;
}

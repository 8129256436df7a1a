/*
 * Holds the model evaluation store id that the handler requires read access to.
 */
package com.daltetra.dip.dashboards.insights.modelevaluation;

import com.daltetra.dip.dashboards.model.InsightParams;

public class ModelEvaluationReportInsightParams implements InsightParams {
    
    public String mesSmartId;

}

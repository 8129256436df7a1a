/*
 * Names the scenario an insight points at by its smart id.
 */
package com.daltetra.dip.dashboards.insights.scenario;

import com.daltetra.dip.dashboards.model.InsightParams;

public class ScenarioInsightParams implements InsightParams {
    public String scenarioSmartId;
}

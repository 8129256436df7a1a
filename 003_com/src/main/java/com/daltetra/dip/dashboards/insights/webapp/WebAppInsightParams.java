/*
 * Holds the parameters of a web-app insight: web app id, type and API key.
 */
package com.daltetra.dip.dashboards.insights.webapp;

import com.daltetra.dip.dashboards.model.InsightParams;

public class WebAppInsightParams implements InsightParams {

    public String webAppSmartId;

    public String webAppType;

    public String apiKey;
}

/*
 * Extends a dashboard page with per-insight access states and insight data, held in two
 * string-keyed maps that start empty.
 */
package com.daltetra.dip.dashboards.model.ui;

import com.daltetra.dip.dashboards.model.DashboardPage;
import com.daltetra.dip.dashboards.model.Insight;

import java.util.HashMap;
import java.util.Map;

public class EnrichedDashboardPage extends DashboardPage {

    public Map<String, InsightAccessState> insightAccessData = new HashMap<>();
    
    public Map<String, Insight> insightsData = new HashMap<>();
    
    /**
     * Copies only the grid reference, so both pages share one grid object, and the new page's maps
     * stay empty.
     */
    public static EnrichedDashboardPage fromPage(DashboardPage page) {
    	EnrichedDashboardPage ret = new EnrichedDashboardPage();
    	ret.grid = page.grid;
    	return ret;
    }
    
    public static enum InsightAccessState{
    	DELETED,
    	NOT_EXPOSED,
    	ANALYST,
    	READER
    }

}

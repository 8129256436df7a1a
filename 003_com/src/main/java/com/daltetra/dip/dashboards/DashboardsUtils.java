/*
 * Builds comma-separated "projectKey.id" strings naming the dashboards or insights touched by a
 * multi-pin action.
 */
package com.daltetra.dip.dashboards;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class DashboardsUtils {
    public static class PinningOrder {
        public String dashboardId;
        public String pageId;
        public Boolean useInsightTheme;
    }

    public static String getMultiPinDashboardsId (String projectKey, PinningOrder [] pinningOrdersList, boolean setMode) {
        String displayableDashboardsIds = "";
        Set<String> dashboardIds = new HashSet<String>();
        for (final PinningOrder p : pinningOrdersList) {
            // Cannot pin to the same dashboard twice on the same action
            if (!setMode || !dashboardIds.contains(p.dashboardId)) {
                if (displayableDashboardsIds.length() > 0) {
                    displayableDashboardsIds += ", ";
                }
                displayableDashboardsIds += projectKey + "." + p.dashboardId;
                dashboardIds.add(p.dashboardId);
            }
        }
        return displayableDashboardsIds;
    }

    public static String getMultiPinInsightsId (String projectKey, String insightName, List<String> insightIds) {
        String displayableInsightsIds = "";
        for (final String insightId : insightIds) {
            if (displayableInsightsIds.length() > 0) {
                displayableInsightsIds += ", ";
            }
            displayableInsightsIds += projectKey + "." + insightId;
        }
        // Wraps the joined list after the insight name: "Sales" with ids a and b in project P
        // gives "Sales (P.a, P.b)", and an empty list gives "Sales ()".
        displayableInsightsIds = insightName + " (" + displayableInsightsIds + ")";
        return displayableInsightsIds;
    }
}

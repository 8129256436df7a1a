/*
 * A DSSEvent for scenario reports that keeps a variable lookup and project key in public fields
 * and reports a fixed name.
 */
package com.daltetra.dip.scheduler.reports;

import com.daltetra.dip.server.notifications.DSSEvent;
import com.daltetra.dip.server.notifications.VariableLookup;

/**
 * Event carrying a scenario report
 */
public class ScenarioReportEvent implements DSSEvent {
    public VariableLookup lookup;
    public String projectKey;

    @Override
    public String getName() {
        // Every instance returns this same name, whatever its fields hold.
        return "scenario-report";
    }
}

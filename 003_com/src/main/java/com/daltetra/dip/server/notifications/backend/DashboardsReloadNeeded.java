/*
 * Asks for a set of dashboards to be reloaded; the constructor wraps the given AnyLoc set in a
 * params object rather than storing it directly.
 */
package com.daltetra.dip.server.notifications.backend;

import com.daltetra.dip.util.AnyLoc;

import java.util.Set;

public class DashboardsReloadNeeded extends BackendEvent {
    public static final String NAME = "dashboards-reload-needed";

    /**
     * Package-private; the set is reached as params.dashboards and is stored as given, not copied.
     */
    DashboardsReloadNeededParams params;

    @Override
    public String getName() {
        return NAME;
    }

    public static class DashboardsReloadNeededParams {
        public Set<AnyLoc> dashboards;
        public DashboardsReloadNeededParams(Set<AnyLoc> dashboards) {
            this.dashboards = dashboards;
        }
    }

    public DashboardsReloadNeeded(Set<AnyLoc> dashboards) {
        this.params = new DashboardsReloadNeededParams(dashboards);
    }
}

/*
 * Describes where the user is in the UI: the current route name and parameters, an optional
 * project key, and an optional list of selected flow nodes, each with a type, id, name and
 * optional zone.
 */
package com.daltetra.dip.server.notifications.frontend.cobuild;

import com.daltetra.j2ts.annotations.UIModel;

import java.util.List;
import java.util.Map;

import org.jspecify.annotations.Nullable;

@UIModel
public class UiContext {
    public static class RouterState {
        public String routeName;
        public Map<String, Object> parameters;
    }

    public static class FlowNode {
        public String type;
        public String id;
        public String name;
        public @Nullable String zoneId;
    }

    public @Nullable String projectKey;
    public RouterState routerState;

    public @Nullable List<FlowNode> selectedFlowNodes;
}

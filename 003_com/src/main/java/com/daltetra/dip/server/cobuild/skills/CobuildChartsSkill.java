/*
 * Declares the chart skill as a Spring bean whose overrides of CobuildSkill return fixed values: a
 * name, a description, keyword and tool lists, and a READ_CONF requirement. The guidance text is
 * not written here; content() returns whatever the inherited readSkill call produces.
 */
package com.daltetra.dip.server.cobuild.skills;

import com.daltetra.dip.security.Privileges;

import java.util.List;

import org.springframework.stereotype.Component;

@Component
public class CobuildChartsSkill extends CobuildSkill {

    @Override
    public String skillName() {
        return "charts";
    }

    @Override
    public String description() {
        return "This skill explains how to render, create, inspect, display, edit, duplicate, delete, and publish charts. Always load it before displaying statistics, data visualizations or doing chart work on datasets, insights, and dashboards.";
    }

    @Override
    public String content() {
        return readSkill();
    }

    /**
     * Twenty-four lowercase words, with singular and plural forms both listed (chart/charts,
     * line/lines, bar/bars, graph/graphs); "pivot" also appears in the flow skill's list, so the
     * two lists share that word.
     */
    @Override
    public List<String> keywordsForAutoSelection() {
        // List.of returns an unmodifiable list, so a caller that tries to add to it gets
        // UnsupportedOperationException.
        return List.of(
                "chart",
                "charts",
                "show",
                "line",
                "lines",
                "boxplot",
                "histogram",
                "plot",
                "pie",
                "metrics",
                "table",
                "pivot",
                "donut",
                "kpi",
                "scatter",
                "bars",
                "bar",
                "graph",
                "graphs",
                "visualize",
                "visualization",
                "compare",
                "insight",
                "dashboard"
        );
    }

    @Override
    public List<Privileges.ProjectLevelPrivilegeType> requiredProjectPrivileges() {
        return List.of(Privileges.ProjectLevelPrivilegeType.READ_CONF);
    }

    @Override
    public List<String> getTools() {
        // Ten tool identifiers, sorted alphabetically, covering in-chat display, creating,
        // editing, duplicating and deleting dataset charts, editing insights, and dashboard
        // publishing.
        return List.of(
                "add_chart_insight_to_dashboard",
                "create_dataset_charts",
                "delete_dataset_charts",
                "display_chart_from_dataset_in_chat",
                "display_chart_from_values_in_chat",
                "duplicate_dataset_charts",
                "edit_chart_insights",
                "edit_dataset_charts",
                "get_dataset_charts",
                "publish_dataset_chart_to_dashboard"
        );
    }
}

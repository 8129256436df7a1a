/*
 * Declares the metrics skill component: a fixed name, plus a description, keyword list and
 * tool-name list that are returned as constants, and content built by rendering the static skill
 * markdown through the base class. It shares the kpi keyword and the global KPI definitions tool
 * with the metadata and agent settings skill.
 */
package com.daltetra.dip.server.cobuild.skills;

import java.util.List;

import org.springframework.stereotype.Component;

@Component
public class ComiraMetricsSkill extends CobuildSkill {

    public static final String SKILL_NAME = "agent-management-metrics";

    public ComiraMetricsSkill() {
        super(SKILL_NAME);
    }

    @Override
    public String description() {
        return "Discover available Agent Management metric IDs and read metric buckets, KPIs and estimated costs "
                + "with their population, pricing and time-window semantics.";
    }

    @Override
    public String content() {
        return renderReferenceContent(staticSkillMdContent());
    }

    @Override
    public List<String> keywordsForAutoSelection() {
        // Singular and plural forms are listed as separate literals (metric/metrics, cost/costs),
        // because this method does no stemming.
        return List.of(
                "metric",
                "metrics",
                "latency",
                "traffic",
                "errors",
                "tokens",
                "usage",
                "uptime",
                "kpi",
                "cost",
                "costs",
                "pricing",
                "spend"
        );
    }

    @Override
    public List<String> getToolNamesUnlockedByThisSkill() {
        return List.of(
                "am_list_metric_ids",
                "am_read_metric_series",
                "am_read_global_kpi_definitions",
                "am_read_portfolio_costs"
        );
    }
}

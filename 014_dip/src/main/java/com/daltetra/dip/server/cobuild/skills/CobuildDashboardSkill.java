/*
 * Defines the dashboards skill. content() returns the skill markdown unchanged, while
 * consumerContent() fills three placeholders in the consumer markdown with the read-only tool
 * names get_dashboard, list_dashboards and list_insights. The unlocked tool list adds the tools
 * for creating and editing dashboards to those three.
 */
package com.daltetra.dip.server.cobuild.skills;

import java.util.List;
import java.util.Map;

import org.apache.commons.text.StringSubstitutor;
import org.springframework.stereotype.Component;

@Component
public class CobuildDashboardSkill extends CobuildSkill {
	public static final String SKILL_NAME = "dashboards";

	public CobuildDashboardSkill() {
		super(SKILL_NAME);
	}

	@Override
	public String description() {
		return "This skill explains how to inspect, create, modify, and populate DSS dashboards. "
				+ "Always load it before working on dashboards, dashboard pages, tiles, layouts, or themes.";
	}

	@Override
	public String content() {
		return staticSkillMdContent();
	}

	@Override
	public String consumerDescription() {
		return "Inspect existing DSS dashboards and their insights without modifying them.";
	}

	@Override
	public String consumerContent() {
		// Map.of builds an immutable three-entry map, and a new substitutor is created on each
		// call. With the default delimiters, ${listInsightsTool} becomes list_insights, and any
		// other ${...} key is left as written.
		return new StringSubstitutor(Map.of(
				"getDashboardTool", "get_dashboard",
				"listDashboardsTool", "list_dashboards",
				"listInsightsTool", "list_insights"
		)).replace(staticConsumerSkillMdContent());
	}

	@Override
	public List<String> keywordsForAutoSelection() {
		return List.of("dashboard", "dashboards", "dashboard page", "dashboard pages",
				"dashboard tile", "dashboard tiles", "tile", "tiles",
				"layout", "layouts", "theme", "themes");
	}

	@Override
	public List<String> getToolNamesUnlockedByThisSkill() {
		return List.of(
				"create_dashboard",
				"instanciate_tile_for_insight",
				"get_dashboard",
				"list_dashboard_themes",
				"list_dashboards",
				"list_insights",
				"update_dashboard_page",
				"patch_dashboard"
		);
	}
}

/*
 * Registers with Spring the skill for dashboard work: it supplies its name, a description, the
 * skill text from readSkill as returned, keywords for auto-selection and the seven dashboard tools
 * it exposes. Unlike the other skills here it fills no placeholders in its text and does not
 * override requiredProjectPrivileges, so it keeps whatever the base class defines for that.
 */
package com.daltetra.dip.server.cobuild.skills;

import java.util.List;

import org.springframework.stereotype.Component;

@Component
public class CobuildDashboardSkill extends CobuildSkill {
    public static final String SKILL_NAME = "dashboards";

    @Override
    public String skillName() {
        return SKILL_NAME;
    }

    @Override
    public String description() {
        return "This skill explains how to inspect, create, modify, and populate DSS dashboards. Always load it before working on dashboards, dashboard pages, tiles, layouts, or themes.";
    }

    @Override
    public String content() {
        // The text is returned without substitution, so any ${...} placeholder in it stays as
        // written.
        return readSkill();
    }

    @Override
    public List<String> keywordsForAutoSelection() {
        return List.of(
                "dashboard",
                "dashboards",
                "dashboard page",
                "dashboard pages",
                "dashboard tile",
                "dashboard tiles",
                "tile",
                "tiles",
                "layout",
                "layouts",
                "theme",
                "themes");
    }

    @Override
    public List<String> getTools() {
        return List.of(
                "create_dashboard",
                "instanciate_tile_for_insight",
                "get_dashboard",
                "list_dashboard_themes",
                "list_dashboards",
                "list_insights",
                "patch_dashboard");
    }
}

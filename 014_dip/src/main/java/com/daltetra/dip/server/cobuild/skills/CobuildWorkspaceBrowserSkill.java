/*
 * Defines a read-only skill for discovering and inspecting workspaces, whose name is on the Coask
 * allowlist; it declares no categories, privileges or capabilities of its own. Activating it
 * unlocks list_workspace_content.
 */
package com.daltetra.dip.server.cobuild.skills;

import java.util.List;
import java.util.Map;

import org.apache.commons.text.StringSubstitutor;
import org.springframework.stereotype.Component;

@Component
public class CobuildWorkspaceBrowserSkill extends CobuildSkill {

    public static final String SKILL_NAME = "workspace-browser";

    protected CobuildWorkspaceBrowserSkill() {
        super(SKILL_NAME);
    }

    @Override
    public String description() {
        return "Inspect DSS workspaces in read-only mode. Load this skill when the user wants to discover accessible workspaces or inspect the content of a workspace.";
    }

    @Override
    public String content() {
        // The full markdown is returned unchanged, while the consumer markdown has its tool
        // placeholder filled.
        return staticSkillMdContent();
    }

    @Override
    public String consumerContent() {
        return new StringSubstitutor(Map.of(
                "listWorkspaceContentTool", "list_workspace_content"))
                .replace(staticConsumerSkillMdContent());
    }

    @Override
    public List<String> keywordsForAutoSelection() {
        return List.of("workspace", "workspaces");
    }

    @Override
    public List<String> getToolNamesUnlockedByThisSkill() {
        return List.of("list_workspace_content");
    }

}

/*
 * Defines the Spring-managed skill for prepare recipes: it requires WRITE_CONF, lists "prepare"
 * and "parse" as keywords, and unlocks only view_prepare_sample.
 */
package com.daltetra.dip.server.cobuild.skills;

import com.daltetra.dip.security.Privileges;

import java.util.List;
import java.util.Map;

import org.apache.commons.text.StringSubstitutor;
import org.springframework.stereotype.Component;

@Component
public class CobuildPrepareSkill extends CobuildSkill {

    public static final String SKILL_NAME = "prepare";

    public CobuildPrepareSkill() {
        super(SKILL_NAME);
    }

    @Override
    public String description() {
        return "This skill explains how to create and edit prepare recipes. Always read this before creating or patching any prepare recipe, or before parsing dates or changing a column's storage type or meaning.";
    }

    @Override
    public String content() {
        // flowSkill and formulaSkill hold the same strings as CobuildFlowSkill.SKILL_NAME and
        // CobuildFormulaSkill.SKILL_NAME, but as literals, so renaming either skill leaves this
        // text with the old name. The dataset and column tools named here are not unlocked by this
        // skill.
        return new StringSubstitutor(Map.of(
                "getSkillFileTool", "get_skill_reference_file",
                "viewPrepareSampleTool", "view_prepare_sample",
                "getDatasetSettingsTool", "get_dataset_settings",
                "getDatasetPreviewTool", "get_dataset_preview",
                "getDetailedColumnAnalysisTool", "get_detailed_column_analysis",
                "flowSkill", "dss-flow-manager",
                "formulaSkill", "formula"
        )).replace(staticSkillMdContent());
    }

    @Override
    public List<String> keywordsForAutoSelection() {
        return List.of("prepare", "parse");
    }

    @Override
    public List<Privileges.ProjectLevelPrivilegeType> requiredProjectPrivileges() {
        return List.of(Privileges.ProjectLevelPrivilegeType.WRITE_CONF);
    }

    @Override
    public List<String> getToolNamesUnlockedByThisSkill() {
        return List.of("view_prepare_sample");
    }

}

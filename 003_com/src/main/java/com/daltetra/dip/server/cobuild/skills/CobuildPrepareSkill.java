/*
 * Defines a Spring component for the "prepare" skill. It returns instruction text about prepare
 * recipes, with tool names filled in, along with its auto-selection keywords, the privilege it
 * needs, and its one tool.
 */
package com.daltetra.dip.server.cobuild.skills;

import com.daltetra.dip.security.Privileges;

import java.util.List;
import java.util.Map;

import org.apache.commons.text.StringSubstitutor;
import org.springframework.stereotype.Component;

@Component
public class CobuildPrepareSkill extends CobuildSkill {

    @Override
    public String skillName() {
        return "prepare";
    }

    @Override
    public String description() {
        return "This skill explains how to create and edit prepare recipes. Always read this before creating or patching any prepare recipe, or before parsing dates or changing " +
                "a column's storage type or meaning.";
    }

    @Override
    public String content() {
        // The StringSubstitutor replaces ${key} placeholders in the readSkill() text with the tool
        // names from the map, so ${viewPrepareSampleTool} becomes view_prepare_sample. Any
        // placeholder not in the map is left as written.
        return new StringSubstitutor(Map.of(
                "getSkillFileTool", "get_skill_reference_file",
                "viewPrepareSampleTool", "view_prepare_sample",
                "getDatasetMetadataTool", "get_dataset_metadata",
                "getDatasetPreviewTool", "get_dataset_preview",
                "getDetailedColumnAnalysisTool", "get_detailed_column_analysis")).replace(readSkill());
    }

    @Override
    public List<String> keywordsForAutoSelection() {
        return List.of("prepare", "parse");
    }

    @Override
    public List<Privileges.ProjectLevelPrivilegeType> requiredProjectPrivileges() {
        // Only the WRITE_CONF project privilege is listed.
        return List.of(Privileges.ProjectLevelPrivilegeType.WRITE_CONF);
    }

    @Override
    public List<String> getTools() {
        // This name must match the value that content() substitutes for viewPrepareSampleTool.
        return List.of("view_prepare_sample");
    }
}

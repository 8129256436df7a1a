/*
 * Defines the skill for editing project variables. Its SKILL.md is read from the bundled folder
 * named by SKILL_NAME, and placeholders in it are replaced with tool and skill names. The skill
 * service uses its WRITE_CONF privilege, its mayWriteProjectContent capability and its tool list
 * to decide whether the skill is available and which tools stay hidden until it is loaded.
 */
package com.daltetra.dip.server.cobuild.skills;

import com.daltetra.dip.security.Privileges;
import com.daltetra.dip.server.services.licensing.LimitsStatusComputer;

import java.util.List;
import java.util.Map;
import java.util.function.Predicate;

import org.apache.commons.text.StringSubstitutor;
import org.springframework.stereotype.Component;

@Component
public class CobuildProjectVariablesSkill extends CobuildSkill {

    public static final String SKILL_NAME = "project-variables";

    public CobuildProjectVariablesSkill() {
        super(SKILL_NAME);
    }

    @Override
    public String description() {
        return "Edit DSS project variables, global and local variables. Load this skill to unlock the project-variable editing tool.";
    }

    @Override
    public String content() {
        // Only ${...} placeholders with these four keys are replaced, and any other placeholder in
        // SKILL.md stays as written.
        return new StringSubstitutor(Map.of(
                "getSkillTool", "get_skill",
                "textPatchingSkill", "text-patching",
                "getProjectVariablesTool", "get_project_variables",
                "manageProjectVariablesTool", "manage_project_variables"
        )).replace(staticSkillMdContent());
    }

    @Override
    public List<String> keywordsForAutoSelection() {
        return List.of("project variable", "project variables", "projects variable", "projects variables");
    }

    @Override
    public List<Privileges.ProjectLevelPrivilegeType> requiredProjectPrivileges() {
        return List.of(Privileges.ProjectLevelPrivilegeType.WRITE_CONF);
    }

    @Override
    public List<Predicate<LimitsStatusComputer.LicensedProfile>> requiredUserProfileCapabilities() {
        return List.of(profile -> profile.mayWriteProjectContent);
    }

    @Override
    public List<String> getTools() {
        // Only manage_project_variables is hidden behind this skill; get_project_variables is
        // named in the text but not gated here.
        return List.of("manage_project_variables");
    }
}

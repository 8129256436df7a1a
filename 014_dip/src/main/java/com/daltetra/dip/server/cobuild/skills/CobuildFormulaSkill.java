/*
 * Defines the Spring-managed formula skill, whose main and consumer texts are both produced by
 * filling the same two tool placeholders; it requires WRITE_CONF and unlocks only
 * test_formula_expression.
 */
package com.daltetra.dip.server.cobuild.skills;

import com.daltetra.dip.security.Privileges;

import java.util.List;
import java.util.Map;

import org.apache.commons.text.StringSubstitutor;
import org.springframework.stereotype.Component;

@Component
public class CobuildFormulaSkill extends CobuildSkill {

    public static final String SKILL_NAME = "formula";

    public CobuildFormulaSkill() {
        super(SKILL_NAME);
    }

    @Override
    public String description() {
        return "This skill explains how DSS formulas work. Always read this before creating or editing DSS formulas.";
    }

    @Override
    public String content() {
        // consumerContent() builds an identical map. A placeholder added to either text needs an
        // entry in the matching map, or it stays as literal ${...} text.
        return new StringSubstitutor(Map.of(
                "getSkillFileTool", "get_skill_reference_file",
                "testFormulaTool", "test_formula_expression"
        )).replace(staticSkillMdContent());
    }

    @Override
    public String consumerContent() {
        return new StringSubstitutor(Map.of(
                "getSkillFileTool", "get_skill_reference_file",
                "testFormulaTool", "test_formula_expression"
        )).replace(staticConsumerSkillMdContent());
    }

    @Override
    public List<String> keywordsForAutoSelection() {
        // "custom aggregation" and its plural are listed as separate phrases.
        return List.of("formula", "custom aggregation", "custom aggregations");
    }

    @Override
    public List<Privileges.ProjectLevelPrivilegeType> requiredProjectPrivileges() {
        return List.of(Privileges.ProjectLevelPrivilegeType.WRITE_CONF);
    }

    @Override
    public String consumerDescription() {
        return "Understand and validate DSS formulas used by chart custom aggregations.";
    }

    @Override
    public List<String> getToolNamesUnlockedByThisSkill() {
        return List.of("test_formula_expression");
    }
}

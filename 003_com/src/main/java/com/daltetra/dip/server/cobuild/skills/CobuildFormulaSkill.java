/*
 * Registers the formula skill as a Spring bean that returns one keyword, one expression-testing
 * tool, a WRITE_CONF requirement, and guidance text from the inherited readSkill.
 */
package com.daltetra.dip.server.cobuild.skills;

import com.daltetra.dip.security.Privileges;

import java.util.List;

import org.springframework.stereotype.Component;

@Component
public class CobuildFormulaSkill extends CobuildSkill {

    @Override
    public String skillName() {
        return "formula";
    }

    @Override
    public String description() {
        return "This skill explains how DSS formulas work. Always read this before creating or editing DSS formulas.";
    }

    @Override
    public String content() {
        return readSkill();
    }

    @Override
    public List<String> keywordsForAutoSelection() {
        // A single keyword, which is the same as the skill's own name.
        return List.of("formula");
    }

    @Override
    public List<Privileges.ProjectLevelPrivilegeType> requiredProjectPrivileges() {
        // Returns WRITE_CONF, the same level as the flow skill, while the chart and data-quality
        // skills return only READ_CONF.
        return List.of(Privileges.ProjectLevelPrivilegeType.WRITE_CONF);
    }

    @Override
    public List<String> getTools() {
        return List.of("test_formula_expression");
    }
}

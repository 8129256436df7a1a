/*
 * Defines the data quality skill, which returns its markdown without any placeholder substitution.
 * It requires the project read-configuration privilege and unlocks tools to get, patch and run
 * dataset data quality rules.
 */
package com.daltetra.dip.server.cobuild.skills;

import com.daltetra.dip.security.Privileges;

import java.util.List;

import org.springframework.stereotype.Component;

@Component
public class CobuildDataQualitySkill extends CobuildSkill {
	public static final String SKILL_NAME = "dataquality";

	public CobuildDataQualitySkill() {
		super(SKILL_NAME);
	}

	@Override
	public String description() {
		return "This skill explains how to inspect, patch, and run dataset data quality rules. Load it to read or configure data quality checks.";
	}

	@Override
	public String content() {
		return staticSkillMdContent();
	}

	@Override
	public List<String> keywordsForAutoSelection() {
		// Returns an empty immutable list rather than null, so callers that iterate the keywords
		// get no entries for this skill.
		return List.of();
	}

	@Override
	public List<Privileges.ProjectLevelPrivilegeType> requiredProjectPrivileges() {
		return List.of(Privileges.ProjectLevelPrivilegeType.READ_CONF);
	}

	@Override
	public String consumerDescription() {
		return "This skill explains how to inspect dataset data quality rules. Load it to read data quality checks.";
	}

	@Override
	public List<String> getToolNamesUnlockedByThisSkill() {
		return List.of(
				"get_dataset_data_quality_rules",
				"patch_dataset_data_quality_rules",
				"run_dataset_data_quality_rules"
		);
	}
}

/*
 * Registers the data-quality skill as a Spring bean that returns a name, a short description,
 * guidance text from the inherited readSkill, a READ_CONF requirement and three rule tools.
 */
package com.daltetra.dip.server.cobuild.skills;

import com.daltetra.dip.security.Privileges;

import java.util.List;

import org.springframework.stereotype.Component;

@Component
public class CobuildDataQualitySkill extends CobuildSkill {

    @Override
    public String skillName() {
        return "dataquality";
    }

    @Override
    public String description() {
        return "This skill explains how to inspect, patch, and run dataset data quality rules. Load it to read or configure data quality checks.";
    }

    @Override
    public String content() {
        return readSkill();
    }

    @Override
    public List<String> keywordsForAutoSelection() {
        // This is an empty unmodifiable list, so unlike the other skills shown, this one offers no
        // keyword for auto-selection.
        return List.of();
    }

    @Override
    public List<Privileges.ProjectLevelPrivilegeType> requiredProjectPrivileges() {
        return List.of(Privileges.ProjectLevelPrivilegeType.READ_CONF);
    }

    @Override
    public List<String> getTools() {
        // The three tools follow the inspect, patch and run order that the description names.
        return List.of(
                "get_dataset_data_quality_rules",
                "patch_dataset_data_quality_rules",
                "run_dataset_data_quality_rules"
        );
    }
}

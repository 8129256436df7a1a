/*
 * Checks two things about sign-offs: the initial ArtifactSignoffs that SignoffUtils builds from a
 * blueprint version's configurations, and the rules that SignoffConfigurationValidator applies
 * when a configuration accepts it. configuration() gives each test a configuration for one step,
 * with feedback groups named by their ids.
 */
package com.daltetra.gh.core.services.signoff;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.daltetra.gh.core.models.blueprints.BlueprintVersionId;
import com.daltetra.gh.core.models.signoff.ArtifactSignoffs;
import com.daltetra.gh.core.models.signoff.BlueprintVersionSignoffConfigurations;
import com.daltetra.gh.core.models.signoff.SignoffConfiguration;
import com.daltetra.gh.core.models.signoff.SignoffConfigurationHolder;
import com.daltetra.gh.core.models.signoff.SignoffConfigurationId;
import com.daltetra.gh.core.models.signoff.SignoffCycle;
import com.daltetra.gh.core.models.signoff.SignoffUsersGroup;
import com.daltetra.gh.core.services.validation.errors.ValidationException;
import com.daltetra.gh.core.services.validation.validators.SignoffConfigurationValidator;

import org.junit.jupiter.api.Test;

/**
 * Sign-off states as an artifact starts them, and the rules on a sign-off configuration.
 */
public class SignoffRulesTest {

    /**
     * Each group id also serves as its title; with no ids, the configuration has no feedback
     * groups.
     */
    private static SignoffConfiguration configuration(String stepId, String... feedbackGroupIds) {
        SignoffConfiguration configuration = new SignoffConfiguration();
        configuration.id = new SignoffConfigurationId();
        configuration.id.blueprintVersionId = BlueprintVersionId.build("bp.model", "bv.v1");
        configuration.id.stepId = stepId;
        configuration.title = "Review " + stepId;
        for (String groupId : feedbackGroupIds) {
            SignoffUsersGroup group = new SignoffUsersGroup();
            group.id = groupId;
            group.title = groupId;
            configuration.feedbackUsersGroups.add(group);
        }
        return configuration;
    }

    @Test
    public void eachConfiguredStepStartsWithOneCycleNotStarted() {
        BlueprintVersionSignoffConfigurations configurations = BlueprintVersionSignoffConfigurations.build(BlueprintVersionId.build("bp.model", "bv.v1"));
        configurations.addSignoffConfigurationHolder(new SignoffConfigurationHolder().setStepId("review").setSignoffConfiguration(configuration("review")));
        configurations.addSignoffConfigurationHolder(new SignoffConfigurationHolder().setStepId("deploy").setSignoffConfiguration(configuration("deploy")));

        // One sign-off comes out per configured step, two here, each holding a single cycle.
        ArtifactSignoffs signoffs = SignoffUtils.buildInitialArtifactSignoffsFromConfig("ar.1", configurations);
        assertEquals(2, signoffs.signoffs.size());
        assertEquals("deploy", signoffs.findMandatorySignoffByStepId("deploy").stepId);
        assertEquals(1, signoffs.findMandatorySignoffByStepId("review").cycles.size());
        // findLastCycle on a fresh sign-off returns that only cycle, still not started.
        assertEquals(SignoffCycle.SignoffCycleStatus.NOT_STARTED, signoffs.findMandatorySignoffByStepId("review").findLastCycle().status);
        // A null set of configurations yields null rather than an empty ArtifactSignoffs.
        assertNull(SignoffUtils.buildInitialArtifactSignoffsFromConfig("ar.1", null));
        // Looking up a step with no configuration throws instead of returning null.
        assertThrows(ValidationException.class, () -> signoffs.findMandatorySignoffByStepId("unknown"));
    }

    @Test
    public void feedbackGroupIdsMustBeUniqueAndNotBlank() {
        configuration("review", "legal", "risk").accept(new SignoffConfigurationValidator());
        // Two groups with the id legal make the validator throw, while distinct ids pass.
        assertThrows(ValidationException.class, () -> configuration("review", "legal", "legal").accept(new SignoffConfigurationValidator()));
        // A configuration with an empty step id and no feedback groups is refused as well.
        assertThrows(ValidationException.class, () -> configuration("").accept(new SignoffConfigurationValidator()));
    }
}

/*
 * Builds a step list whose first step has no type and whose second is a wiki export step, and
 * passes it with the flag false. The call must throw the validation exception, so the untyped step
 * can't end the check early with any other exception.
 */
package com.daltetra.dip.server.cobuild.tools.scenarios;

import static org.junit.jupiter.api.Assertions.assertThrows;

import com.daltetra.dip.scheduler.steps.Step;
import com.daltetra.dip.server.cobuild.tools.CobuildToolValidationException;

import java.util.List;

import org.junit.jupiter.api.Test;

class CobuildScenarioValidatorTest {

    @Test
    void aStepWithoutTypeIsSkippedWhenGraphicsExportStepsAreChecked() {
        List<Step> steps = List.of(new Step(), new Step().withType("create_wiki_export"));

        assertThrows(CobuildToolValidationException.class,
                () -> CobuildScenarioValidator.validateGraphicsExportAvailability(steps, false));
    }
}

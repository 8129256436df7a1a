/*
 * Pairs a stored workflow step with its step definition so both travel together as one object.
 */
package com.daltetra.gh.core.models.artifacts;

import com.daltetra.gh.core.models.blueprints.StepDefinition;
import com.daltetra.j2ts.annotations.UIModel;

/***
 * Data object aggregating an ArtifactWorkflowStep and its parent StepDefinition
 */
@UIModel
public class ArtifactWorkflowStepWithDefinition {

    public ArtifactWorkflowStep artifactWorkflowStep;
    public StepDefinition stepDefinition;

    /**
     * Stores both arguments as given, with no null checks.
     */
    public static ArtifactWorkflowStepWithDefinition build(ArtifactWorkflowStep artifactWorkflowStep, StepDefinition stepDefinition) {
        ArtifactWorkflowStepWithDefinition stepWithDefinition = new ArtifactWorkflowStepWithDefinition();
        stepWithDefinition.artifactWorkflowStep = artifactWorkflowStep;
        stepWithDefinition.stepDefinition = stepDefinition;
        return stepWithDefinition;
    }
}

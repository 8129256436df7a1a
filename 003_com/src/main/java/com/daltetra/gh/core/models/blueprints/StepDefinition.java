/*
 * Describes one workflow step: its id, name, an optional analysis definition, a sign-off display
 * flag and an optional visibility condition, which WorkflowDefinition.hasConditions checks for.
 * build sets only id and name, leaving the flag false and the optional parts null.
 */
package com.daltetra.gh.core.models.blueprints;

import com.daltetra.gh.core.models.analysis.AnalysisDefinition;
import com.daltetra.gh.core.models.search.ArtifactFilter;
import com.daltetra.gh.core.visitors.IBlueprintVersionVisitor;

import java.util.Objects;

import org.jspecify.annotations.Nullable;

public class StepDefinition {
    public String id;
    public String name;
    public @Nullable AnalysisDefinition analysisDefinition;

    public boolean displaySignoffAfterView;

    public @Nullable ArtifactFilter visibilityCondition;

    /**
     * Visits only the step itself; the analysis definition and visibility condition are not passed
     * to the visitor here.
     */
    public void accept(IBlueprintVersionVisitor blueprintVersionVisitor) {
        blueprintVersionVisitor.visit(this);
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        StepDefinition that = (StepDefinition) o;
        // Objects.equals on the boolean fields boxes both values and gives the same result as ==.
        return Objects.equals(id, that.id) && Objects.equals(name, that.name) && Objects.equals(analysisDefinition, that.analysisDefinition) && Objects.equals(displaySignoffAfterView, that.displaySignoffAfterView) && Objects.equals(visibilityCondition, that.visibilityCondition);
    }

    @Override
    public int hashCode() {
        return Objects.hash(id, name, analysisDefinition, displaySignoffAfterView, visibilityCondition);
    }

    public static StepDefinition build(String id, String name) {
        StepDefinition step = new StepDefinition();
        step.id = id;
        step.name = name;
        return step;
    }
}

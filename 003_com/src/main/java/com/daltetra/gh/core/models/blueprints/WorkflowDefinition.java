/*
 * Holds the ordered steps of a blueprint version's workflow and offers lookups by step id, where
 * the first match in list order wins if ids repeat. accept visits each step in order and then the
 * workflow itself. Equality depends on step order as well as contents, because it compares the
 * lists.
 */
package com.daltetra.gh.core.models.blueprints;

import com.daltetra.gh.core.visitors.IBlueprintVersionVisitor;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.Optional;

import org.apache.commons.lang3.StringUtils;
import org.jspecify.annotations.Nullable;

public class WorkflowDefinition {
    public List<StepDefinition> stepDefinitions = new ArrayList<>();

    public void accept(IBlueprintVersionVisitor blueprintVersionVisitor) {
        stepDefinitions.forEach(stepDefinition -> {
            stepDefinition.accept(blueprintVersionVisitor);
        });
        blueprintVersionVisitor.visit(this);
    }

    public Optional<StepDefinition> findStepDefinitionById(String stepId) {
        // StringUtils.equals treats two nulls as equal, so a null stepId matches the first step
        // whose id is null.
        return stepDefinitions.stream().filter(stepDefinition -> StringUtils.equals(stepDefinition.id, stepId)).findFirst();
    }

    /**
     * The position of the first step with this id, or -1 when there is none.
     */
    public int indexOfStepDefinitionById(String stepId) {
        // For steps with ids a, b, b, asking for b returns 1, the first match.
        for (int i = 0; i < stepDefinitions.size(); i++) {
            if (StringUtils.equals(stepDefinitions.get(i).id, stepId)) {
                return i;
            }
        }
        return -1;
    }

    /**
     * True when at least one step has a visibility condition; false for an empty list.
     */
    public boolean hasConditions() {
        return stepDefinitions.stream().anyMatch(sd -> sd.visibilityCondition != null);
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        WorkflowDefinition that = (WorkflowDefinition) o;
        return Objects.equals(stepDefinitions, that.stepDefinitions);
    }

    @Override
    public int hashCode() {
        return Objects.hash(stepDefinitions);
    }

    /**
     * A null list keeps the empty default; otherwise the list is copied, so later changes to the
     * caller's list do not reach this definition, though the step objects themselves are shared.
     */
    public static WorkflowDefinition build(@Nullable List<StepDefinition> stepDefinitions) {
        WorkflowDefinition def = new WorkflowDefinition();
        if(stepDefinitions != null) {
            def.stepDefinitions = new ArrayList<>(stepDefinitions);
        }
        return def;
    }
}

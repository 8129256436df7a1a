/*
 * Holds the view id for a UI step, hands itself and the caller's step id to a blueprint version
 * visitor, and equals another step only when both view ids match, two nulls included.
 */
package com.daltetra.gh.core.models.blueprints.ui;

import com.daltetra.gh.core.visitors.IBlueprintVersionVisitor;

import java.util.Objects;

public class UIStepDefinition {
    public String viewId;

    public void accept(IBlueprintVersionVisitor blueprintVersionVisitor, String stepId) {
        blueprintVersionVisitor.visit(this, stepId);
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (!(o instanceof UIStepDefinition)) return false;
        UIStepDefinition that = (UIStepDefinition) o;
        return Objects.equals(viewId, that.viewId);
    }

    @Override
    public int hashCode() {
        return Objects.hash(viewId);
    }
}

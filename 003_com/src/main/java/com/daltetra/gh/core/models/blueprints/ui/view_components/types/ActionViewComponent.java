/*
 * Describes a button view component that holds the id of the action to run and the label shown on
 * the button. Visiting dispatches to the visitor's overload for this type. Equality and hashing
 * extend the superclass's with both fields.
 */
package com.daltetra.gh.core.models.blueprints.ui.view_components.types;

import com.daltetra.gh.core.models.blueprints.ui.view_components.ViewComponent;
import com.daltetra.gh.core.visitors.IBlueprintVersionVisitor;

import java.util.Objects;

/**
 * A button that runs one of the blueprint version's actions, named by actionId, on the artifact.
 */
public class ActionViewComponent extends ViewComponent {
    public static final String TYPE = "action";

    public String actionId;
    public String actionButtonLabel;

    @Override
    public void accept(IBlueprintVersionVisitor blueprintVersionVisitor) {
        blueprintVersionVisitor.visit(this);
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        // Superclass equality is checked first, so the view component fields shared with other
        // types must match as well.
        if (!super.equals(o)) return false;
        ActionViewComponent that = (ActionViewComponent) o;
        return Objects.equals(this.actionId, that.actionId)
                && Objects.equals(this.actionButtonLabel, that.actionButtonLabel);
    }

    @Override
    public int hashCode() {
        // The superclass hash is folded in, so this stays consistent with the equals above.
        return Objects.hash(super.hashCode(), this.actionId, this.actionButtonLabel);
    }
}

/*
 * A view tagged "card" that holds at most one view component, alongside the label and description
 * inherited from View.
 */
package com.daltetra.gh.core.models.blueprints.ui.views;

import com.daltetra.gh.core.models.blueprints.ui.view_components.ViewComponent;
import com.daltetra.gh.core.visitors.IBlueprintVersionVisitor;
import com.daltetra.j2ts.annotations.UINullable;

import java.util.Objects;

public class CardView extends View {
    public static final String TYPE = "card";

    /**
     * Marked UINullable; accept skips it when null, and equals treats two null components as
     * equal.
     */
    @UINullable
    public ViewComponent viewComponent;

    @Override
    public void accept(IBlueprintVersionVisitor visitor, String viewId) {
        // The component tree is visited before the card itself, and the caller's view id goes only
        // to the card's own visit call.
        if (this.viewComponent != null) {
            this.viewComponent.accept(visitor);
        }
        visitor.visit(this, viewId);
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (!(o instanceof CardView)) return false;
        // The label and description checked by View must match before the components are compared.
        if (!super.equals(o)) return false;
        CardView cardView = (CardView) o;
        return Objects.equals(viewComponent, cardView.viewComponent);
    }

    @Override
    public int hashCode() {
        return Objects.hash(super.hashCode(), viewComponent);
    }
}

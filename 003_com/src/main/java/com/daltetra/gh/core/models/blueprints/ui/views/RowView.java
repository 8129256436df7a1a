/*
 * A view tagged "row" holding an ordered list of view components, starting empty, alongside the
 * label and description inherited from View.
 */
package com.daltetra.gh.core.models.blueprints.ui.views;

import com.daltetra.gh.core.models.blueprints.ui.view_components.ViewComponent;
import com.daltetra.gh.core.visitors.IBlueprintVersionVisitor;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

public class RowView extends View {
    public static final String TYPE = "row";

    public List<ViewComponent> viewComponents = new ArrayList<>();

    @Override
    public void accept(IBlueprintVersionVisitor visitor, String viewId) {
        // Each component is visited in list order before the row itself, so an empty list visits
        // only the row, with viewId passed just to that call.
        this.viewComponents.forEach(viewComponent -> viewComponent.accept(visitor));
        visitor.visit(this, viewId);
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (!(o instanceof RowView)) return false;
        if (!super.equals(o)) return false;
        RowView that = (RowView) o;
        // List equality is order-sensitive, so rows with the same components in a different order
        // are not equal.
        return viewComponents.equals(that.viewComponents);
    }

    @Override
    public int hashCode() {
        // Hashes the inherited View hash together with the list, the same fields that equals
        // compares.
        return Objects.hash(super.hashCode(), viewComponents);
    }
}

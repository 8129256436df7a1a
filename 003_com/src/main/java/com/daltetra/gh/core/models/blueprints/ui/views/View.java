/*
 * Abstract base for views, carrying a label and description and defining equality and hashing over
 * just those two fields.
 */
package com.daltetra.gh.core.models.blueprints.ui.views;

import com.daltetra.dip.utils.polyjson.Mapping;
import com.daltetra.dip.utils.polyjson.PolyJSON;
import com.daltetra.gh.core.visitors.IBlueprintVersionVisitor;

import java.util.Objects;

/**
 * Registers RowView and CardView under their TYPE strings in the PolyJSON mapping.
 */
@PolyJSON({
            @Mapping(value = RowView.class, type = RowView.TYPE),
            @Mapping(value = CardView.class, type = CardView.TYPE),
    }
)
public abstract class View {
    public String label;
    public String description;

    // RowView and CardView each visit their components first and pass viewId only to their own
    // visit call.
    public abstract void accept(IBlueprintVersionVisitor visitor, String viewId);

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        // The instanceof check admits any View subclass here; the subclasses add their own type
        // checks and fields on top of this comparison.
        if (!(o instanceof View)) return false;
        View view = (View) o;
        return Objects.equals(label, view.label) && Objects.equals(description, view.description);
    }

    @Override
    public int hashCode() {
        return Objects.hash(label, description);
    }
}

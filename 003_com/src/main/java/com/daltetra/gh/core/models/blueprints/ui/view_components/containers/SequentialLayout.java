/*
 * A layout tagged "sequential" that holds an ordered list of view components, starting empty.
 */
package com.daltetra.gh.core.models.blueprints.ui.view_components.containers;

import com.daltetra.gh.core.models.blueprints.ui.view_components.ViewComponent;
import com.daltetra.gh.core.visitors.IBlueprintVersionVisitor;

import java.util.ArrayList;
import java.util.List;

public class SequentialLayout extends Layout {
    public static final String TYPE = "sequential";

    public List<ViewComponent> viewComponents = new ArrayList<>();

    @Override
    public void accept(IBlueprintVersionVisitor visitor) {
        // Children are visited first, in list order, so the visitor sees every nested component
        // before this layout itself; an empty list visits only the layout.
        this.viewComponents.forEach(vc -> vc.accept(visitor));
        visitor.visit(this);
    }
}

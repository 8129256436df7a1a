/*
 * A view component that wraps one optional layout, so containers can nest through layouts into a
 * tree of components.
 */
package com.daltetra.gh.core.models.blueprints.ui.view_components.containers;

import com.daltetra.gh.core.models.blueprints.ui.view_components.ViewComponent;
import com.daltetra.gh.core.visitors.IBlueprintVersionVisitor;

public class ViewComponentContainer extends ViewComponent {
    public static final String TYPE = "container";

    public Layout layout;

    @Override
    public void accept(IBlueprintVersionVisitor visitor) {
        // A null layout is skipped, and the container is still visited after whatever its layout
        // holds, giving depth-first post-order.
        if (this.layout != null) {
            this.layout.accept(visitor);
        }
        visitor.visit(this);
    }
}

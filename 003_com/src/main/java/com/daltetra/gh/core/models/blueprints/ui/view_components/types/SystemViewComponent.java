/*
 * Base for system components that add no fields. Each is sent to the visitor's SystemViewComponent
 * overload unless the subclass overrides `accept`.
 */
package com.daltetra.gh.core.models.blueprints.ui.view_components.types;

import com.daltetra.gh.core.models.blueprints.ui.view_components.ViewComponent;
import com.daltetra.gh.core.visitors.IBlueprintVersionVisitor;

public abstract class SystemViewComponent extends ViewComponent {

    @Override
    public void accept(IBlueprintVersionVisitor blueprintVersionVisitor) {
        blueprintVersionVisitor.visit(this);
    }
}

/*
 * Base for components bound to a field, identified by `fieldId`, with a `readOnly` flag that
 * starts false. Every subclass is visited through the same FieldViewComponent visitor overload
 * unless it overrides `accept`.
 */
package com.daltetra.gh.core.models.blueprints.ui.view_components.types;

import com.daltetra.gh.core.models.blueprints.ui.view_components.ViewComponent;
import com.daltetra.gh.core.visitors.IBlueprintVersionVisitor;

import java.util.Objects;

public abstract class FieldViewComponent extends ViewComponent {
    public String fieldId;
    public boolean readOnly = false;

    @Override
    public void accept(IBlueprintVersionVisitor blueprintVersionVisitor) {
        blueprintVersionVisitor.visit(this);
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        // The shared ViewComponent fields must match before `fieldId` and `readOnly` are compared.
        // `hashCode` mirrors this by folding in `super.hashCode()`.
        if (!super.equals(o)) return false;
        FieldViewComponent that = (FieldViewComponent) o;
        return Objects.equals(this.fieldId, that.fieldId)
                && this.readOnly == that.readOnly;
    }

    @Override
    public int hashCode() {
        return Objects.hash(super.hashCode(), this.fieldId, this.readOnly);
    }
}

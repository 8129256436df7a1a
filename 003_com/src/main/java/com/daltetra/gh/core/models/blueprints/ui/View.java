/*
 * Describes a single view: a label, a description, an optional root component and an optional
 * analysis definition. It is visited under the id it is stored with in the owning map.
 */
package com.daltetra.gh.core.models.blueprints.ui;

import com.daltetra.gh.core.models.analysis.AnalysisDefinition;
import com.daltetra.gh.core.models.blueprints.ui.view_components.ViewComponent;
import com.daltetra.gh.core.visitors.IBlueprintVersionVisitor;

import java.util.Objects;

import org.jspecify.annotations.Nullable;

public class View {
    public String label;
    public String description;
    public @Nullable ViewComponent viewComponent;
    public @Nullable AnalysisDefinition analysisDefinition;

    /**
     * The view itself does not store `viewId`; the caller supplies it, for example from the map
     * key. When the component is null it is skipped and only the view is visited.
     */
    public void accept(IBlueprintVersionVisitor visitor, String viewId) {
        if (this.viewComponent != null)
            this.viewComponent.accept(visitor);
        visitor.visit(this, viewId);
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        View view = (View) o;
        // Includes the nullable component and the analysis definition, so two views with the same
        // label and text but different components are not equal.
        return Objects.equals(this.label, view.label) &&
                Objects.equals(this.description, view.description) &&
                Objects.equals(this.viewComponent, view.viewComponent) &&
                Objects.equals(this.analysisDefinition, view.analysisDefinition);

    }

    @Override
    public int hashCode() {
        return Objects.hash(this.label, this.description, this.viewComponent, this.analysisDefinition);
    }
}

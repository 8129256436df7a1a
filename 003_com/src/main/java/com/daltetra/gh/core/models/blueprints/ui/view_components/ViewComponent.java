/*
 * Abstract base for the components that make up a view. The `@PolyJSON` list pairs each concrete
 * subclass with a type name. Common fields are a label, optional description and documentation, an
 * identity value and an optional visibility filter. Each subclass supplies `accept` to route
 * itself to the matching visitor overload. Equality requires the exact same runtime class, and
 * subclasses chain to this `equals`.
 */
package com.daltetra.gh.core.models.blueprints.ui.view_components;

import com.daltetra.dip.utils.JSON;
import com.daltetra.dip.utils.polyjson.Mapping;
import com.daltetra.dip.utils.polyjson.PolyJSON;
import com.daltetra.gh.core.models.blueprints.ui.view_components.containers.ViewComponentContainer;
import com.daltetra.gh.core.models.blueprints.ui.view_components.types.ActionViewComponent;
import com.daltetra.gh.core.models.blueprints.ui.view_components.types.field.BooleanFieldViewComponent;
import com.daltetra.gh.core.models.blueprints.ui.view_components.types.field.CategoryFieldViewComponent;
import com.daltetra.gh.core.models.blueprints.ui.view_components.types.field.DateFieldViewComponent;
import com.daltetra.gh.core.models.blueprints.ui.view_components.types.field.JsonFieldViewComponent;
import com.daltetra.gh.core.models.blueprints.ui.view_components.types.field.NumberFieldViewComponent;
import com.daltetra.gh.core.models.blueprints.ui.view_components.types.field.TextFieldViewComponent;
import com.daltetra.gh.core.models.blueprints.ui.view_components.types.field.TimeSeriesFieldViewComponent;
import com.daltetra.gh.core.models.blueprints.ui.view_components.types.field.UploadedFileFieldViewComponent;
import com.daltetra.gh.core.models.blueprints.ui.view_components.types.field.reference.CardReferenceFieldViewComponent;
import com.daltetra.gh.core.models.blueprints.ui.view_components.types.field.reference.TableReferenceFieldViewComponent;
import com.daltetra.gh.core.models.blueprints.ui.view_components.types.system.AttachmentsViewComponent;
import com.daltetra.gh.core.models.blueprints.ui.view_components.types.system.DeploymentsViewComponent;
import com.daltetra.gh.core.models.blueprints.ui.view_components.types.system.GovernanceSettingsViewComponent;
import com.daltetra.gh.core.models.blueprints.ui.view_components.types.system.ModelMetricsViewComponent;
import com.daltetra.gh.core.models.blueprints.ui.view_components.types.system.SourceObjectsViewComponent;
import com.daltetra.gh.core.models.search.ArtifactFilter;
import com.daltetra.gh.core.visitors.IBlueprintVersionVisitor;

import java.util.Objects;

import org.jspecify.annotations.Nullable;

/**
 * Each entry ties one concrete subclass to one type string, for example "text-field" to
 * TextFieldViewComponent. A new subclass needs its own entry here to get a type name.
 */
@PolyJSON({
        @Mapping(value = ViewComponentContainer.class, type = "container"),
        @Mapping(value = BooleanFieldViewComponent.class, type = "boolean-field"),
        @Mapping(value = CategoryFieldViewComponent.class, type = "category-field"),
        @Mapping(value = DateFieldViewComponent.class, type = "date-field"),
        @Mapping(value = UploadedFileFieldViewComponent.class, type = "uploaded-file-field"),
        @Mapping(value = NumberFieldViewComponent.class, type = "number-field"),
        @Mapping(value = TimeSeriesFieldViewComponent.class, type = "time-series-field"),
        @Mapping(value = CardReferenceFieldViewComponent.class, type = "card-reference-field"),
        @Mapping(value = TableReferenceFieldViewComponent.class, type = "table-reference-field"),
        @Mapping(value = TextFieldViewComponent.class, type = "text-field"),
        @Mapping(value = JsonFieldViewComponent.class, type = "json-field"),
        @Mapping(value = ActionViewComponent.class, type = "action"),
        @Mapping(value = AttachmentsViewComponent.class, type = "attachments"),
        @Mapping(value = DeploymentsViewComponent.class, type = "deployments"),
        @Mapping(value = SourceObjectsViewComponent.class, type = "source-objects"),
        @Mapping(value = ModelMetricsViewComponent.class, type = "model-metrics"),
        @Mapping(value = GovernanceSettingsViewComponent.class, type = "governance-settings"),
})
public abstract class ViewComponent {
    // Although it is marked `@JSON.FileTransient`, it is still compared in `equals` and hashed.
    // Two components differing only in this value are therefore unequal.
    @JSON.FileTransient
    public String viewComponentIdentity;
    public String label;
    public @Nullable String description;
    public @Nullable String documentation;

    // When non-null, the component counts as conditional (see `hasConditionalView`).
    // `UIDefinition.hasConditionalViews` builds on this check.
    public @Nullable ArtifactFilter visibilityCondition;

    // Each implementation must call the visitor overload for its own kind. FieldViewComponent and
    // SystemViewComponent, for instance, each call `visit(this)` with their own type.
    public abstract void accept(IBlueprintVersionVisitor blueprintVersionVisitor);

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        // `getClass()` rather than `instanceof` means, for example, a text field and a number
        // field with identical shared fields are never equal.
        if (o == null || getClass() != o.getClass()) return false;
        ViewComponent that = (ViewComponent) o;
        return Objects.equals(this.label, that.label)
                && Objects.equals(this.viewComponentIdentity, that.viewComponentIdentity)
                && Objects.equals(this.description, that.description)
                && Objects.equals(this.documentation, that.documentation)
                && Objects.equals(this.visibilityCondition, that.visibilityCondition);
    }

    @Override
    public int hashCode() {
        // Hashes the same five fields `equals` compares. Any field added to one must be added to
        // the other.
        return Objects.hash(this.label, this.viewComponentIdentity, this.description, this.documentation, this.visibilityCondition);
    }

    // Subclasses may override this. The base answer depends only on whether a visibility condition
    // is set.
    public boolean hasConditionalView() {
        return this.visibilityCondition != null;
    }

    // Afterwards `hasConditionalView` returns false here. Because `visibilityCondition` is part of
    // `equals` and `hashCode`, a component already stored in a hash-based set or map can no longer
    // be found after this call.
    public void cleanVisibilityCondition() {
        this.visibilityCondition = null;
    }
}

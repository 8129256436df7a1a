/*
 * Builds a copy of a view component tree that keeps only what the given permissions allow to be
 * read. The list overload passes each component to the single-component overload, which runs a
 * ViewComponentPermissionFilter visitor on it and returns whatever that visitor stored. The
 * visitor keeps action components unchanged and keeps field components only when they are
 * readable. It rebuilds containers, handing their layout to LayoutPermissionFilter. For a
 * SequentialLayout, that filter calls the list overload again on its children. The two visitors
 * therefore recurse together through nested containers to any depth.
 */
package com.daltetra.gh.core.services.roles.helpers;

import com.daltetra.gh.core.models.blueprints.ui.view_components.ViewComponent;
import com.daltetra.gh.core.models.blueprints.ui.view_components.containers.Layout;
import com.daltetra.gh.core.models.blueprints.ui.view_components.containers.SequentialLayout;
import com.daltetra.gh.core.models.blueprints.ui.view_components.containers.ViewComponentContainer;
import com.daltetra.gh.core.models.blueprints.ui.view_components.types.ActionViewComponent;
import com.daltetra.gh.core.models.blueprints.ui.view_components.types.FieldViewComponent;
import com.daltetra.gh.core.models.roles.permissions.EffectivePermissionsItem;
import com.daltetra.gh.core.visitors.IBlueprintVersionVisitor;

import java.util.List;
import java.util.Objects;
import java.util.stream.Collectors;

public class ViewComponentFilter {

    public static List<ViewComponent> filterReadable(List<ViewComponent> viewComponents, EffectivePermissionsItem effectivePermissionsItem) {
        // Components whose filter result is null are dropped, and the remaining order is
        // preserved. An empty input gives an empty list.
        return viewComponents.stream().map(vc -> ViewComponentFilter.filterReadable(vc, effectivePermissionsItem)).filter(Objects::nonNull).collect(Collectors.toList());
    }

    public static ViewComponent filterReadable(ViewComponent viewComponent, EffectivePermissionsItem effectivePermissionsItem) {
        // A new visitor is made for each component, so its result starts as null. A component type
        // that no visit method assigns comes back as null and is dropped by the list overload.
        ViewComponentPermissionFilter viewComponentPermissionFilter = new ViewComponentPermissionFilter(effectivePermissionsItem);
        viewComponent.accept(viewComponentPermissionFilter);
        return viewComponentPermissionFilter.viewComponent;
    }

    private static class ViewComponentPermissionFilter implements IBlueprintVersionVisitor {

        private final EffectivePermissionsItem effectivePermissionsItem;
        /**
         * Result slot written by the visit methods. It stays null when the component is filtered
         * out.
         */
        public ViewComponent viewComponent;

        public ViewComponentPermissionFilter(EffectivePermissionsItem effectivePermissionsItem) {
            this.effectivePermissionsItem = effectivePermissionsItem;
        }

        /**
         * Actions need no permission here and are kept as the same instance.
         */
        public void visit(ActionViewComponent actionViewComponent) {
            viewComponent = actionViewComponent;
        }

        public void visit(FieldViewComponent fieldViewComponent) {
            // All four checks must pass: artifact read permission, a key for the field, a non-null
            // entry for it, and read permission on that entry. For example, a field whose ID maps
            // to null is dropped even when the artifact is readable. A kept field is the original
            // instance, not a copy.
            if (effectivePermissionsItem.artifactPermissionsItem.hasReadPermission() &&
                effectivePermissionsItem.fieldPermissionsItems.containsKey(fieldViewComponent.fieldId) &&
                effectivePermissionsItem.fieldPermissionsItems.get(fieldViewComponent.fieldId) != null &&
                effectivePermissionsItem.fieldPermissionsItems.get(fieldViewComponent.fieldId).hasReadPermission()) {
                this.viewComponent = fieldViewComponent;
            }
        }

        public void visit(ViewComponentContainer viewComponentContainer) {
            // A fresh container is built, carrying over only label, description, documentation and
            // the filtered layout. The container is kept even when none of its children are
            // readable, leaving it with an empty child list.
            ViewComponentContainer vcc = new ViewComponentContainer();
            vcc.label = viewComponentContainer.label;
            vcc.description = viewComponentContainer.description;
            vcc.documentation = viewComponentContainer.documentation;

            // A container without a layout keeps a null layout.
            if (viewComponentContainer.layout != null) {
                LayoutPermissionFilter layoutPermissionFilter = new LayoutPermissionFilter(effectivePermissionsItem);
                viewComponentContainer.layout.accept(layoutPermissionFilter);
                // If the layout type has no matching visit method, the filter's layout stays null
                // and so does the copy's.
                vcc.layout = layoutPermissionFilter.layout;
            }

            this.viewComponent = vcc;
        }
    }

    private static class LayoutPermissionFilter implements IBlueprintVersionVisitor {

        private final EffectivePermissionsItem effectivePermissionsItem;
        public Layout layout;

        public LayoutPermissionFilter(EffectivePermissionsItem effectivePermissionsItem) {
            this.effectivePermissionsItem = effectivePermissionsItem;
        }

        public void visit(SequentialLayout sequentialLayout) {
            // The new layout carries only the filtered child list, produced through the recursive
            // call.
            SequentialLayout newLayout = new SequentialLayout();
            newLayout.viewComponents = ViewComponentFilter.filterReadable(sequentialLayout.viewComponents, effectivePermissionsItem);
            this.layout = newLayout;
        }
    }
}

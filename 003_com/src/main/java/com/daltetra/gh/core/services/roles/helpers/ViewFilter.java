package com.daltetra.gh.core.services.roles.helpers;

import com.daltetra.gh.core.models.blueprints.ui.View;
import com.daltetra.gh.core.models.blueprints.ui.view_components.ViewComponent;
import com.daltetra.gh.core.models.roles.permissions.EffectivePermissionsItem;
import com.daltetra.gh.core.visitors.IBlueprintVersionVisitor;

import java.util.Collections;
import java.util.List;

/**
 * Produces a permission-filtered copy of a view. Only label, description, analysis and component
 * are carried over.
 */
public class ViewFilter {

    public static View filterReadable(View view, String viewId, EffectivePermissionsItem effectivePermissionsItem) {
        ViewPermissionFilter viewPermissionFilter = new ViewPermissionFilter(effectivePermissionsItem);
        // viewId is passed through to accept, but the visit method here does not use it.
        view.accept(viewPermissionFilter, viewId);
        return viewPermissionFilter.view;
    }

    private static class ViewPermissionFilter implements IBlueprintVersionVisitor {

        private final EffectivePermissionsItem effectivePermissionsItem;
        public View view;

        public ViewPermissionFilter(EffectivePermissionsItem effectivePermissionsItem) {
            this.effectivePermissionsItem = effectivePermissionsItem;
        }

        @Override
        public void visit(View view, String viewId) {
            View newView = new View();
            newView.label = view.label;
            newView.description = view.description;
            newView.analysisDefinition = view.analysisDefinition;
            // A view holds one component. If that component is filtered out, the view is still
            // returned, with a null viewComponent.
            if (view.viewComponent != null) {
                List<ViewComponent> viewComponents = ViewComponentFilter.filterReadable(Collections.singletonList(view.viewComponent), effectivePermissionsItem);
                if (viewComponents.size() == 1) {
                    newView.viewComponent = viewComponents.get(0);
                }
            }
            this.view = newView;
        }
    }
}

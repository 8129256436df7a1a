package com.daltetra.gh.core.services.roles.helpers;

import com.daltetra.gh.core.models.blueprints.ui.view_components.ViewComponent;
import com.daltetra.gh.core.models.blueprints.ui.views.CardView;
import com.daltetra.gh.core.models.blueprints.ui.views.RowView;
import com.daltetra.gh.core.models.blueprints.ui.views.View;
import com.daltetra.gh.core.models.roles.permissions.EffectivePermissionsItem;
import com.daltetra.gh.core.visitors.IBlueprintVersionVisitor;

import java.util.Collections;
import java.util.List;

/**
 * Produces a permission-filtered copy of a view. Only label, description and components are
 * carried over.
 */
public class ViewFilter {

    public static View filterReadable(View view, String viewId, EffectivePermissionsItem effectivePermissionsItem) {
        ViewPermissionFilter viewPermissionFilter = new ViewPermissionFilter(effectivePermissionsItem);
        // viewId is passed through to accept, but neither visit method here uses it.
        view.accept(viewPermissionFilter, viewId);
        return viewPermissionFilter.view;
    }

    private static class ViewPermissionFilter implements IBlueprintVersionVisitor {

        private final EffectivePermissionsItem effectivePermissionsItem;
        public View view;

        public ViewPermissionFilter(EffectivePermissionsItem effectivePermissionsItem) {
            this.effectivePermissionsItem = effectivePermissionsItem;
        }

        public void visit(RowView rowView, String viewId) {
            RowView newView = new RowView();
            newView.label = rowView.label;
            newView.description = rowView.description;
            newView.viewComponents = ViewComponentFilter.filterReadable(rowView.viewComponents, effectivePermissionsItem);
            this.view = newView;
        }

        public void visit(CardView cardView, String viewId) {
            CardView newView = new CardView();
            newView.label = cardView.label;
            newView.description = cardView.description;
            // A card holds one component. If that component is filtered out, the card is still
            // returned, with a null viewComponent.
            if (cardView.viewComponent != null) {
                List<ViewComponent> viewComponents = ViewComponentFilter.filterReadable(Collections.singletonList(cardView.viewComponent), effectivePermissionsItem);
                if (viewComponents.size() == 1) {
                    newView.viewComponent = viewComponents.get(0);
                }
            }
            this.view = newView;
        }
    }
}

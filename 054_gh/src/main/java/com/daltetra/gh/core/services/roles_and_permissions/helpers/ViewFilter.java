/*
 * Builds a copy of a view that keeps only the view components readable under the given effective
 * permissions. filterReadable hands a fresh visitor to the view's accept method, lets it dispatch
 * to the matching visit overload, and then reads the copy back from the visitor's view field. Each
 * overload copies label, description and analysis definition unchanged and passes the components
 * through ViewComponentFilter.
 */
package com.daltetra.gh.core.services.roles_and_permissions.helpers;

import com.daltetra.gh.core.models.blueprints.ui.view_components.ViewComponent;
import com.daltetra.gh.core.models.blueprints.ui.views.CardView;
import com.daltetra.gh.core.models.blueprints.ui.views.RowView;
import com.daltetra.gh.core.models.blueprints.ui.views.View;
import com.daltetra.gh.core.models.roles.permissions.EffectivePermissionsItem;
import com.daltetra.gh.core.visitors.IBlueprintVersionVisitor;

import java.util.Collections;
import java.util.List;

public class ViewFilter {

  // region PUBLIC

  public static View filterReadable(View view,
      String viewId,
      EffectivePermissionsItem effectivePermissionsItem) {
    ViewPermissionFilter viewPermissionFilter = new ViewPermissionFilter(effectivePermissionsItem);
    view.accept(viewPermissionFilter, viewId);
    // The field is set only by the two visit methods, so the result is null unless accept invoked
    // one of them.
    return viewPermissionFilter.view;
  }

  // endregion

  // region PRIVATE

  private static class ViewPermissionFilter implements IBlueprintVersionVisitor {

    private final EffectivePermissionsItem effectivePermissionsItem;

    /**
     * Result slot filled by a visit call; it is public so filterReadable can read it once accept
     * returns.
     */
    public View view;

    public ViewPermissionFilter(EffectivePermissionsItem effectivePermissionsItem) {
      this.effectivePermissionsItem = effectivePermissionsItem;
    }

    @Override
    public void visit(RowView rowView, String viewId) {
      RowView newView = new RowView();
      newView.label = rowView.label;
      newView.description = rowView.description;
      // The row's component list is replaced by the filtered list, so unreadable components are
      // absent from the copy and the source row is not modified.
      newView.viewComponents = ViewComponentFilter.filterReadable(rowView.viewComponents, effectivePermissionsItem);
      newView.analysisDefinition = rowView.analysisDefinition;
      this.view = newView;
    }

    @Override
    public void visit(CardView cardView, String viewId) {
      CardView newView = new CardView();
      newView.label = cardView.label;
      newView.description = cardView.description;
      if (cardView.viewComponent != null) {
        // A card holds a single component, so it is wrapped in a singleton list to reuse the list
        // filter.
        List<ViewComponent> viewComponents = ViewComponentFilter
            .filterReadable(Collections.singletonList(cardView.viewComponent), effectivePermissionsItem);
        // If the filter dropped the component, the list is empty and the copy receives no
        // component from the source card.
        if (viewComponents.size() == 1) {
          newView.viewComponent = viewComponents.get(0);
        }
      }
      newView.analysisDefinition = cardView.analysisDefinition;
      this.view = newView;
    }
  }

  // endregion

}

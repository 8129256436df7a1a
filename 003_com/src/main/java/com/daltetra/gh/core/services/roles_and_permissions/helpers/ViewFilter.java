/*
 * Applies the component filters to a whole View, returning a new View that keeps label,
 * description and analysis definition and replaces the root component with its filtered copy.
 * filterReadable applies permissions, filterConditional applies visibility conditions against an
 * artifact, and filterReadableAndConditional chains the two in that order. Each call builds a
 * fresh visitor, passes it to the view's accept with the view id, and reads the visitor's view
 * field afterwards.
 */
package com.daltetra.gh.core.services.roles_and_permissions.helpers;

import com.daltetra.gh.core.models.blueprints.ui.View;
import com.daltetra.gh.core.models.enriched.EnrichedArtifactWithoutPermissions;
import com.daltetra.gh.core.models.roles.permissions.EffectivePermissionsItem;
import com.daltetra.gh.core.services.artifacts.IArtifactsDataService;
import com.daltetra.gh.core.visitors.IBlueprintVersionVisitor;

import org.jspecify.annotations.Nullable;

public class ViewFilter {

	/**
	 * The result is a new View; the view passed in is not changed.
	 */
	public static View filterReadable(View view, String viewId, EffectivePermissionsItem effectivePermissionsItem) {
		ViewPermissionFilter viewPermissionFilter = new ViewPermissionFilter(effectivePermissionsItem);
		view.accept(viewPermissionFilter, viewId);
		return viewPermissionFilter.view;
	}

	public static View filterConditional(
			View view, String viewId,
			EnrichedArtifactWithoutPermissions enrichedArtifact,
			IArtifactsDataService artifactsDataService
	) {
		ViewConditionFilter viewConditionFilter = new ViewConditionFilter(enrichedArtifact, artifactsDataService);
		view.accept(viewConditionFilter, viewId);
		return viewConditionFilter.view;
	}

	// Visibility conditions are only evaluated when an artifact is given and something readable remains.
	public static View filterReadableAndConditional(
			View view,
			String viewId,
			EffectivePermissionsItem effectivePermissionsItem,
			@Nullable EnrichedArtifactWithoutPermissions enrichedArtifact,
			IArtifactsDataService artifactsDataService
	) {
		View readable = filterReadable(view, viewId, effectivePermissionsItem);

		// A null root here means the view had none or its root was not readable, so there is
		// nothing left for conditions to act on.
		if (readable.viewComponent == null || enrichedArtifact == null) {
			return readable;
		}
		// Conditions run on the permission-filtered copy, so components removed for lack of read
		// permission never have their conditions evaluated.
		return filterConditional(readable, viewId, enrichedArtifact, artifactsDataService);
	}

	private static class ViewPermissionFilter implements IBlueprintVersionVisitor {

		private final EffectivePermissionsItem effectivePermissionsItem;
		public View view;

		public ViewPermissionFilter(EffectivePermissionsItem effectivePermissionsItem) {
			this.effectivePermissionsItem = effectivePermissionsItem;
		}

		@Override
		public void visit(View view, String viewId) {
			// Fields not copied here stay at their defaults in the result.
			View newView = new View();
			newView.label = view.label;
			newView.description = view.description;

			if (view.viewComponent != null) {
				// The root becomes null when it is not readable, while the view's own label and
				// description are kept.
				newView.viewComponent = ViewComponentFilter.filterReadable(view.viewComponent, effectivePermissionsItem);
			}

			newView.analysisDefinition = view.analysisDefinition;

			this.view = newView;
		}
	}

	private static class ViewConditionFilter implements IBlueprintVersionVisitor {

		private final EnrichedArtifactWithoutPermissions enrichedArtifact;
		private final IArtifactsDataService artifactsDataService;
		public View view;

		public ViewConditionFilter(
				EnrichedArtifactWithoutPermissions enrichedArtifact,
				IArtifactsDataService artifactsDataService
		) {
			this.enrichedArtifact = enrichedArtifact;
			this.artifactsDataService = artifactsDataService;
		}

		@Override
		public void visit(View view, String viewId) {
			View newView = new View();
			newView.label = view.label;
			newView.description = view.description;

			if (view.viewComponent != null) {
				// The root becomes null when its own visibility condition fails for the artifact.
				newView.viewComponent = ViewComponentFilter.filterCondition(view.viewComponent, enrichedArtifact, artifactsDataService);
			}

			newView.analysisDefinition = view.analysisDefinition;

			this.view = newView;
		}
	}
}

/*
 * Builds filtered copies of view-component trees in two independent passes: one keeps what the
 * effective permissions allow to be read, the other keeps what passes visibility conditions
 * evaluated against one artifact. Each public method creates a fresh visitor, lets the component
 * choose its visit method through accept, and reads the visitor's viewComponent field afterwards,
 * where null means the component is dropped. Containers are rebuilt as new ViewComponentContainer
 * objects whose sequential layout is filtered by a layout visitor that calls back into the list
 * methods, so recursion alternates between component and layout visitors. Leaf components are
 * returned as the same objects rather than copies.
 */
package com.daltetra.gh.core.services.roles_and_permissions.helpers;

import com.daltetra.gh.core.models.blueprints.ui.view_components.ViewComponent;
import com.daltetra.gh.core.models.blueprints.ui.view_components.containers.Layout;
import com.daltetra.gh.core.models.blueprints.ui.view_components.containers.SequentialLayout;
import com.daltetra.gh.core.models.blueprints.ui.view_components.containers.ViewComponentContainer;
import com.daltetra.gh.core.models.blueprints.ui.view_components.types.ActionViewComponent;
import com.daltetra.gh.core.models.blueprints.ui.view_components.types.FieldViewComponent;
import com.daltetra.gh.core.models.blueprints.ui.view_components.types.SystemViewComponent;
import com.daltetra.gh.core.models.enriched.EnrichedArtifactWithoutPermissions;
import com.daltetra.gh.core.models.roles.permissions.EffectivePermissionsItem;
import com.daltetra.gh.core.models.search.ArtifactFilterArtifactVisitor;
import com.daltetra.gh.core.services.artifacts.IArtifactsDataService;
import com.daltetra.gh.core.visitors.IBlueprintVersionVisitor;

import java.util.List;
import java.util.Objects;
import java.util.stream.Collectors;

import org.jspecify.annotations.Nullable;

public class ViewComponentFilter {

	/**
	 * Order is kept and dropped components are removed rather than left as nulls; an empty list
	 * gives an empty list.
	 */
	public static List<ViewComponent> filterReadable(List<ViewComponent> viewComponents, EffectivePermissionsItem effectivePermissionsItem) {
		return viewComponents.stream()
				.map(vc -> filterReadable(vc, effectivePermissionsItem))
				.filter(Objects::nonNull)
				.collect(Collectors.toList());
	}

	/**
	 * A new visitor is needed per call because it carries the result; the result stays null if
	 * accept runs none of the overridden visit methods.
	 */
	public static @Nullable ViewComponent filterReadable(ViewComponent viewComponent, EffectivePermissionsItem effectivePermissionsItem) {
		ViewComponentPermissionFilter viewComponentPermissionFilter = new ViewComponentPermissionFilter(
				effectivePermissionsItem
		);

		viewComponent.accept(viewComponentPermissionFilter);

		return viewComponentPermissionFilter.viewComponent;
	}

	public static List<ViewComponent> filterCondition(List<ViewComponent> viewComponents,
					EnrichedArtifactWithoutPermissions enrichedArtifact, IArtifactsDataService artifactsDataService) {

		return viewComponents.stream()
				.map(vc -> filterCondition(vc, enrichedArtifact, artifactsDataService))
				.filter(Objects::nonNull)
				.collect(Collectors.toList());
	}

	/**
	 * Same shape as the permission pass, but each component is judged by its own visibility
	 * condition against the given artifact.
	 */
	public static @Nullable ViewComponent filterCondition(ViewComponent viewComponent ,
		EnrichedArtifactWithoutPermissions
		enrichedArtifact, IArtifactsDataService artifactsDataService) {
		ViewComponentConditionFilter viewComponentConditionFilter = new ViewComponentConditionFilter(enrichedArtifact,
				artifactsDataService
		);

		viewComponent.accept(viewComponentConditionFilter);

		return viewComponentConditionFilter.viewComponent;
	}

	/**
	 * Decides per component type whether it survives the permission check and rebuilds containers
	 * around their surviving children.
	 */
	private static class ViewComponentPermissionFilter implements IBlueprintVersionVisitor {

		private final EffectivePermissionsItem effectivePermissionsItem;
		public ViewComponent viewComponent;

		public ViewComponentPermissionFilter(EffectivePermissionsItem effectivePermissionsItem) {
			this.effectivePermissionsItem = effectivePermissionsItem;
		}

		/**
		 * Actions pass without any permission check.
		 */
		@Override
		public void visit(ActionViewComponent actionViewComponent) {
			viewComponent = actionViewComponent;
		}

		@Override
		public void visit(FieldViewComponent fieldViewComponent) {
			// A field survives only when the artifact itself is readable and the field has its own
			// entry that is readable; a field with no entry, for example fieldId "f1" absent from
			// fieldPermissionsItems, is hidden even if the artifact is readable.
			if (
						effectivePermissionsItem.artifactPermissionsItem.hasReadPermission()
						&& effectivePermissionsItem.fieldPermissionsItems.get(fieldViewComponent.fieldId) != null
						&& effectivePermissionsItem.fieldPermissionsItems.get(fieldViewComponent.fieldId).hasReadPermission()
			) {
				viewComponent = fieldViewComponent;
			} else {
				viewComponent = null;
			}
		}

		@Override
		public void visit(ViewComponentContainer viewComponentContainer) {
			// A copy is built so the caller's container keeps its original layout; the copy
			// survives even when no child remains readable, carrying an empty layout.
			ViewComponentContainer newVcc = new ViewComponentContainer();
			newVcc.label = viewComponentContainer.label;
			newVcc.description = viewComponentContainer.description;
			newVcc.documentation = viewComponentContainer.documentation;
			newVcc.visibilityCondition = viewComponentContainer.visibilityCondition;
			newVcc.viewComponentIdentity = viewComponentContainer.viewComponentIdentity;

			if (viewComponentContainer.layout != null) {
				LayoutPermissionFilter layoutPermissionFilter = new LayoutPermissionFilter(effectivePermissionsItem);
				// Only a SequentialLayout fills the layout visitor's result; for any other layout
				// kind that result stays null, so the copy ends up with no layout.
				viewComponentContainer.layout.accept(layoutPermissionFilter);
				newVcc.layout = layoutPermissionFilter.layout;
			}

			viewComponent = newVcc;
		}

		/**
		 * System components pass without any permission check.
		 */
		@Override
		public void visit(SystemViewComponent systemViewComponent) {
			viewComponent = systemViewComponent;
		}
	}

	private static class ViewComponentConditionFilter implements IBlueprintVersionVisitor {

		private final EnrichedArtifactWithoutPermissions enrichedArtifact;
		private final IArtifactsDataService artifactsDataService;
		/**
		 * Starts null and the leaf visit methods assign it only on a match, so a failed condition
		 * leaves null and the component is dropped.
		 */
		private ViewComponent viewComponent;

		public ViewComponentConditionFilter(
				EnrichedArtifactWithoutPermissions enrichedArtifact,
				IArtifactsDataService artifactsDataService

		) {
			this.enrichedArtifact = enrichedArtifact;
			this.artifactsDataService = artifactsDataService;

		}

		@Override
		public void visit(ViewComponentContainer viewComponentContainer) {
			ViewComponentContainer newVcc = new ViewComponentContainer();
			newVcc.label = viewComponentContainer.label;
			newVcc.description = viewComponentContainer.description;
			newVcc.documentation = viewComponentContainer.documentation;
			newVcc.visibilityCondition = viewComponentContainer.visibilityCondition;
			newVcc.viewComponentIdentity = viewComponentContainer.viewComponentIdentity;

			// A container without a condition is always kept, but its children are still filtered
			// by their own conditions.
			if (newVcc.visibilityCondition == null) {
				viewComponent = newVcc;

				setViewComponentContainerLayout(viewComponentContainer, newVcc);
			} else {
				// The condition's queryable artifact filter is evaluated against the artifact, and
				// artifactMatches carries the verdict.
				ArtifactFilterArtifactVisitor visitor = new ArtifactFilterArtifactVisitor(enrichedArtifact, artifactsDataService);
				newVcc.visibilityCondition.getQueryableArtifactFilter().accept(visitor);

				if (visitor.artifactMatches) {
					viewComponent = newVcc;

					setViewComponentContainerLayout(viewComponentContainer, newVcc);
				} else {
					// A hidden container drops its whole subtree; its children's conditions are
					// never evaluated.
					viewComponent = null;
				}
			}
		}

		/**
		 * Filters the original's layout into the copy; a null layout leaves the copy without one.
		 */
		private void setViewComponentContainerLayout(ViewComponentContainer viewComponentContainer, ViewComponentContainer vcc) {
			if (viewComponentContainer.layout != null) {
				LayoutConditionFilter layoutPermissionFilter = new LayoutConditionFilter(enrichedArtifact,
						artifactsDataService
				);

				viewComponentContainer.layout.accept(layoutPermissionFilter);
				vcc.layout = layoutPermissionFilter.layout;
			}
		}

		@Override
		public void visit(FieldViewComponent fieldViewComponent) {
			// Fields, actions and system components share this rule: no condition means visible,
			// otherwise visible only if the artifact matches.
			if (fieldViewComponent.visibilityCondition == null) {
				viewComponent = fieldViewComponent;
			} else {
				ArtifactFilterArtifactVisitor visitor = new ArtifactFilterArtifactVisitor(enrichedArtifact, artifactsDataService);
				fieldViewComponent.visibilityCondition.getQueryableArtifactFilter().accept(visitor);

				if (visitor.artifactMatches) {
					viewComponent = fieldViewComponent;
				}
			}
		}

		@Override
		public void visit(ActionViewComponent actionViewComponent) {
			if (actionViewComponent.visibilityCondition == null) {
				viewComponent = actionViewComponent;
			} else {
				ArtifactFilterArtifactVisitor visitor = new ArtifactFilterArtifactVisitor(enrichedArtifact, artifactsDataService);
				actionViewComponent.visibilityCondition.getQueryableArtifactFilter().accept(visitor);

				if (visitor.artifactMatches) {
					viewComponent = actionViewComponent;
				}
			}
		}

		@Override
		public void visit(SystemViewComponent systemViewComponent) {
			if (systemViewComponent.visibilityCondition == null) {
				viewComponent = systemViewComponent;
			} else {
				ArtifactFilterArtifactVisitor visitor = new ArtifactFilterArtifactVisitor(enrichedArtifact, artifactsDataService);
				systemViewComponent.visibilityCondition.getQueryableArtifactFilter().accept(visitor);

				if (visitor.artifactMatches) {
					viewComponent = systemViewComponent;
				}
			}
		}
	}

	/**
	 * Rebuilds a sequential layout holding only readable children, recursing through the list form
	 * of filterReadable.
	 */
	private static class LayoutPermissionFilter implements IBlueprintVersionVisitor {

		private final EffectivePermissionsItem effectivePermissionsItem;
		public Layout layout;

		public LayoutPermissionFilter(EffectivePermissionsItem effectivePermissionsItem) {
			this.effectivePermissionsItem = effectivePermissionsItem;
		}

		@Override
		public void visit(SequentialLayout sequentialLayout) {
			SequentialLayout newLayout = new SequentialLayout();
			newLayout.viewComponents = ViewComponentFilter.filterReadable(sequentialLayout.viewComponents, effectivePermissionsItem);
			layout = newLayout;
		}
	}

	/**
	 * Rebuilds a sequential layout holding only children whose conditions pass, recursing through
	 * the list form of filterCondition.
	 */
	private static class LayoutConditionFilter implements IBlueprintVersionVisitor {

		private final EnrichedArtifactWithoutPermissions enrichedArtifact;
		private final IArtifactsDataService artifactsDataService;
		public Layout layout;

		public LayoutConditionFilter(
				EnrichedArtifactWithoutPermissions enrichedArtifact,
				IArtifactsDataService artifactsDataService
		) {
			this.enrichedArtifact = enrichedArtifact;
			this.artifactsDataService = artifactsDataService;
		}

		@Override
		public void visit(SequentialLayout sequentialLayout) {
			SequentialLayout newLayout = new SequentialLayout();
			// Surviving children close up in the new list, so a child's index can differ from its
			// original one; identity strings are not recomputed here.
			newLayout.viewComponents = ViewComponentFilter.filterCondition(
					sequentialLayout.viewComponents,
					enrichedArtifact,
					artifactsDataService
			);
			layout = newLayout;
		}
	}
}

/*
 * Assigns every view component reachable through sequential layouts an identity string made of the
 * blueprint id, the version id and a slash-separated position path rooted at the view id, with the
 * field id appended for field components. visit starts at the view's root component and recursion
 * descends through containers, using each child's list index as the next path segment. Components
 * are changed in place, so the identities stay on the view model after the walk.
 */
package com.daltetra.gh.core.services.roles_and_permissions.helpers;

import com.daltetra.gh.core.models.blueprints.BlueprintVersionId;
import com.daltetra.gh.core.models.blueprints.ui.View;
import com.daltetra.gh.core.models.blueprints.ui.view_components.ViewComponent;
import com.daltetra.gh.core.models.blueprints.ui.view_components.containers.Layout;
import com.daltetra.gh.core.models.blueprints.ui.view_components.containers.SequentialLayout;
import com.daltetra.gh.core.models.blueprints.ui.view_components.containers.ViewComponentContainer;
import com.daltetra.gh.core.models.blueprints.ui.view_components.types.FieldViewComponent;
import com.daltetra.gh.core.visitors.IBlueprintVersionVisitor;

import java.util.stream.IntStream;

public class UiIndexer implements IBlueprintVersionVisitor {

	private final String blueprintId;
	private final String versionId;

	public UiIndexer (BlueprintVersionId bpvId) {
		this.blueprintId = bpvId.blueprintId;
		this.versionId = bpvId.versionId;
	}

	@Override
	public void visit(View view, String viewId) {
		// A view without a root component gets no identities at all.
		if (view.viewComponent != null) {
			setViewComponentMetadata(view.viewComponent, viewId);
		}
	}

	private void setViewComponentMetadata(ViewComponent viewComponent, String path) {
		// The identity is set before descending, so a parent always holds its identity before any
		// of its children do.
		viewComponent.viewComponentIdentity = buildViewComponentIdentity(viewComponent, path);

		if (viewComponent instanceof ViewComponentContainer) {
			Layout layout = ((ViewComponentContainer)viewComponent).layout;

			// Only sequential layouts are descended; children of any other layout kind keep
			// whatever identity they had.
			if (layout instanceof SequentialLayout sequentialLayout) {
				// The child's list index becomes the next path segment: with view id "main", the
				// third child of the root gets path "main/2", and its first child "main/2/0".
				IntStream.range(0,  sequentialLayout.viewComponents.size())
						.forEach(i -> setViewComponentMetadata(sequentialLayout.viewComponents.get(i), path + "/" + i)
					);
			}
		}
	}

	private String buildViewComponentIdentity(ViewComponent viewComponent, String path) {
		String viewComponentIdentity = blueprintId + "|" + versionId + "|" + path;

		// A field component with fieldId "f1" at path "main/0" gets "bp|v1|main/0|f1" for
		// blueprint "bp" and version "v1"; without a fieldId the identity ends at the path.
		if (viewComponent instanceof FieldViewComponent && ((FieldViewComponent)viewComponent).fieldId != null) {
			viewComponentIdentity = viewComponentIdentity + "|" + ((FieldViewComponent)viewComponent).fieldId;
		}

		return viewComponentIdentity;
	}
}

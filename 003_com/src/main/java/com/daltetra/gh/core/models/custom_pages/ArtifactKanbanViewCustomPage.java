/*
 * Custom page of type artifact-kanban-view storing a search, step definitions and their mapping,
 * instance actions, parent field ids and a Grouped or Labeled view type. Its accept walks the
 * actions and search settings before reporting the page. Equality compares every page-specific
 * field on top of the common ones checked in CustomPage.
 */
package com.daltetra.gh.core.models.custom_pages;

import com.daltetra.gh.core.models.blueprints.StepDefinition;
import com.daltetra.gh.core.visitors.ICustomPageVisitor;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

public class ArtifactKanbanViewCustomPage extends CustomPage {

	public static final String TYPE = "artifact-kanban-view";

	public Map<String, Map<String, String>> stepMapping = new HashMap<>();
	public List<StepDefinition> steps = new ArrayList<>();
	public List<InstanceActionPageComponent> actions = new ArrayList<>();
	public Map<String, String> parentFieldIds = new HashMap<>();
	public ArtifactSearchSettings artifactSearchSettings = new ArtifactSearchSettings();
	/**
	 * A new page defaults to Labeled, and orphanGroupLabel to "No parents".
	 */
	public KanbanViewType viewType = KanbanViewType.Labeled;
	public String orphanGroupLabel = "No parents";

	public enum KanbanViewType {
		Grouped, Labeled
	}

	@Override
	public String getType() {
		return TYPE;
	}

	@Override
	public void accept(ICustomPageVisitor customPageVisitor) {
		for (InstanceActionPageComponent action : actions) {
			action.accept(customPageVisitor);
		}
		artifactSearchSettings.accept(customPageVisitor);
		customPageVisitor.visit(this);
	}

	@Override
	protected boolean isEquivalent(CustomPage o) {
		// Runs from CustomPage.equalsExceptVisible after the class check has passed, so the
		// pattern match here only binds the cast; it compares the seven kanban fields.
		return o instanceof ArtifactKanbanViewCustomPage that && (Objects.equals(stepMapping, that.stepMapping) && Objects.equals(steps, that.steps) && Objects.equals(actions, that.actions) && Objects.equals(parentFieldIds, that.parentFieldIds) && Objects.equals(artifactSearchSettings, that.artifactSearchSettings) && viewType == that.viewType && Objects.equals(orphanGroupLabel, that.orphanGroupLabel));
	}

	@Override
	public int hashCode() {
		// Folds in the common fields' hash, visibility included, so pages that are equal also hash
		// alike.
		return Objects.hash(super.hashCode(), stepMapping, steps, actions, parentFieldIds, artifactSearchSettings, viewType, orphanGroupLabel);
	}
}

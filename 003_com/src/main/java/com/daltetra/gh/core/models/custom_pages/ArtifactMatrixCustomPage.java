/*
 * Custom page of type artifact-matrix combining search settings, table settings, matrix settings
 * and instance actions. Its accept walks these in declaration order before reporting the page.
 * Equality adds the four fields to the common ones checked in CustomPage.
 */
package com.daltetra.gh.core.models.custom_pages;

import com.daltetra.gh.core.models.commons.ArtifactMatrixSettings;
import com.daltetra.gh.core.models.commons.ArtifactTableSettings;
import com.daltetra.gh.core.visitors.ICustomPageVisitor;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

public class ArtifactMatrixCustomPage extends CustomPage {
	public static final String TYPE = "artifact-matrix";
	public ArtifactSearchSettings artifactSearchSettings = new ArtifactSearchSettings();
	public ArtifactTableSettings artifactTableSettings = new ArtifactTableSettings();
	public ArtifactMatrixSettings artifactMatrixSettings = new ArtifactMatrixSettings();
	public List<InstanceActionPageComponent> actions = new ArrayList<>();

	@Override
	public String getType() {
		return TYPE;
	}

	@Override
	public void accept(ICustomPageVisitor customPageVisitor) {
		artifactSearchSettings.accept(customPageVisitor);
		artifactTableSettings.accept(customPageVisitor);
		artifactMatrixSettings.accept(customPageVisitor);
		for (InstanceActionPageComponent action : actions) {
			action.accept(customPageVisitor);
		}
		customPageVisitor.visit(this);
	}

	@Override
	protected boolean isEquivalent(CustomPage o) {
		// Runs only after id, name, description and icon already matched; visibility is handled
		// separately by CustomPage.equals.
		return o instanceof ArtifactMatrixCustomPage that && (Objects.equals(artifactSearchSettings, that.artifactSearchSettings) && Objects.equals(artifactTableSettings, that.artifactTableSettings) && Objects.equals(artifactMatrixSettings, that.artifactMatrixSettings) && Objects.equals(actions, that.actions));
	}

	@Override
	public int hashCode() {
		// Hashes the common fields through super.hashCode, visibility included, plus the four
		// page-specific fields.
		return Objects.hash(super.hashCode(), artifactSearchSettings, artifactTableSettings, artifactMatrixSettings, actions);
	}
}

/*
 * Custom page of type artifact-table combining search settings, table settings and instance
 * actions. Its accept visits these before the page. Equality and hashing add them to the common
 * CustomPage fields.
 */
package com.daltetra.gh.core.models.custom_pages;

import com.daltetra.gh.core.models.commons.ArtifactTableSettings;
import com.daltetra.gh.core.visitors.ICustomPageVisitor;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

public class ArtifactTableCustomPage extends CustomPage {

	public static final String TYPE = "artifact-table";

	public ArtifactSearchSettings artifactSearchSettings = new ArtifactSearchSettings();
	public ArtifactTableSettings artifactTableSettings = new ArtifactTableSettings();

	public List<InstanceActionPageComponent> actions = new ArrayList<>();

	@Override
	public String getType() {
		return TYPE;
	}

	@Override
	public void accept(ICustomPageVisitor customPageVisitor) {
		artifactSearchSettings.accept(customPageVisitor);
		artifactTableSettings.accept(customPageVisitor);
		for (InstanceActionPageComponent action : actions) {
			action.accept(customPageVisitor);
		}
		customPageVisitor.visit(this);
	}

	@Override
	public boolean isEquivalent(CustomPage o) {
		return o instanceof ArtifactTableCustomPage that && (Objects.equals(artifactSearchSettings, that.artifactSearchSettings) && Objects.equals(artifactTableSettings, that.artifactTableSettings) && Objects.equals(actions, that.actions));
	}

	@Override
	public int hashCode() {
		return Objects.hash(super.hashCode(), artifactSearchSettings, artifactTableSettings, actions);
	}
}

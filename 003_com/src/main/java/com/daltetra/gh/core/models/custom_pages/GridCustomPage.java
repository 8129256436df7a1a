/*
 * Custom page of type grid holding search settings, three boolean switches, instance actions and a
 * list of grid tabs. Its accept visits the search settings, the actions and each tab in turn, then
 * the page. Equality and hashing add these fields to the common CustomPage ones.
 */
package com.daltetra.gh.core.models.custom_pages;

import com.daltetra.gh.core.models.custom_pages.grid.GridTab;
import com.daltetra.gh.core.visitors.ICustomPageVisitor;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

public class GridCustomPage extends CustomPage {

	public static final String TYPE = "grid";

	public ArtifactSearchSettings artifactSearchSettings = new ArtifactSearchSettings();

	public boolean showSearchBar;
	public boolean showCreateButton;
	public boolean authorizeExport;

	public List<InstanceActionPageComponent> actions = new ArrayList<>();

	public List<GridTab> gridTabs = new ArrayList<>();

	@Override
	public String getType() {
		return TYPE;
	}

	@Override
	public void accept(ICustomPageVisitor customPageVisitor) {
		artifactSearchSettings.accept(customPageVisitor);
		actions.forEach(action -> action.accept(customPageVisitor));
		// Each tab receives the page's own search settings along with the visitor, so tabs are
		// visited against the search this page defines.
		gridTabs.forEach(tab -> tab.accept(customPageVisitor, artifactSearchSettings));
		customPageVisitor.visit(this);
	}

	@Override
	public boolean isEquivalent(CustomPage o) {
		// Compares the search settings, the three switches, actions and tabs; list order counts,
		// so reordered tabs make two pages differ.
		return o instanceof GridCustomPage that && (Objects.equals(artifactSearchSettings, that.artifactSearchSettings) && showSearchBar == that.showSearchBar && showCreateButton == that.showCreateButton && authorizeExport == that.authorizeExport && Objects.equals(actions, that.actions) && Objects.equals(gridTabs, that.gridTabs));
	}

	@Override
	public int hashCode() {
		return Objects.hash(super.hashCode(), artifactSearchSettings, showSearchBar, showCreateButton, authorizeExport, actions, gridTabs);
	}
}

/*
 * Describes an artifact search: its source, the filters and post-filters applied, the projections
 * keyed by id and the breakdowns keyed by id. A fresh instance uses AllArtifactSearchSource and
 * empty collections. accept walks the parts for a visitor, and equality compares all five fields.
 */
package com.daltetra.gh.core.models.custom_pages;

import com.daltetra.gh.core.models.charts.Breakdown;
import com.daltetra.gh.core.models.search.ArtifactFilter;
import com.daltetra.gh.core.models.search.ArtifactPostFilter;
import com.daltetra.gh.core.models.search.ArtifactProjection;
import com.daltetra.gh.core.models.search.ArtifactSearchSourceConfig;
import com.daltetra.gh.core.visitors.IArtifactSearchSettingsVisitor;
import com.daltetra.j2ts.annotations.UIModel;
import com.daltetra.j2ts.annotations.UINotRequired;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

@UIModel
public class ArtifactSearchSettings {
	public ArtifactSearchSourceConfig.ArtifactSearchSource artifactSearchSource = new ArtifactSearchSourceConfig.AllArtifactSearchSource();
	public List<ArtifactFilter> artifactFilters = new ArrayList<>();
	@UINotRequired
	public List<ArtifactPostFilter> artifactPostFilters = new ArrayList<>();
	@UINotRequired
	public Map<String, ArtifactProjection> artifactProjectionSettings = new HashMap<>();
	@UINotRequired
	public Map<String, Breakdown> breakdownSettings = new HashMap<>();
	
	/**
	 * Visits the source, then each filter, then each projection and each breakdown with its map
	 * key passed as its id, and finally the settings themselves.
	 */
	public void accept(IArtifactSearchSettingsVisitor artifactSearchSettingsVisitor) {
		artifactSearchSource.accept(artifactSearchSettingsVisitor);
		artifactFilters.forEach(filter -> filter.accept(artifactSearchSettingsVisitor));
		// The maps are HashMaps, so the order in which projections and breakdowns are visited is
		// not defined; a visitor should not depend on it.
		artifactProjectionSettings.forEach((projectionId, projection) -> projection.accept(artifactSearchSettingsVisitor, projectionId));
		// Breakdown.accept expects an IBreakdownVisitor, so the search-settings visitor must be
		// one too.
		breakdownSettings.forEach((breakdownId, breakdown) -> breakdown.accept(artifactSearchSettingsVisitor, breakdownId));
		artifactSearchSettingsVisitor.visit(this);
	}
	
	@Override
	public boolean equals(Object o) {
		if (this == o) {
			return true;
		}
		if (o == null || getClass() != o.getClass()) {
			return false;
		}
		ArtifactSearchSettings that = (ArtifactSearchSettings) o;
		// Map and list equality are by content: maps with the same entries inserted in a different
		// order are equal, but filter lists holding the same filters in a different order are not.
		return Objects.equals(artifactSearchSource, that.artifactSearchSource) && Objects.equals(artifactFilters, that.artifactFilters) && Objects.equals(artifactPostFilters, that.artifactPostFilters) && Objects.equals(artifactProjectionSettings, that.artifactProjectionSettings) && Objects.equals(breakdownSettings, that.breakdownSettings);
	}
	
	@Override
	public int hashCode() {
		// Hashes the same five fields that equals compares, so equal settings hash alike.
		return Objects.hash(artifactSearchSource, artifactFilters, artifactPostFilters, artifactProjectionSettings, breakdownSettings);
	}
}

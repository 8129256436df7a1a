/*
 * Holds the optional axis field ids, label and chart settings of an artifact matrix, with a
 * visitor hook and value-based equality over all four fields.
 */
package com.daltetra.gh.core.models.commons;

import com.daltetra.gh.core.models.search.ArtifactMatrixChartSettings;
import com.daltetra.gh.core.visitors.IArtifactMatrixSettingsVisitor;
import com.daltetra.j2ts.annotations.UIModel;

import java.util.Objects;

import org.jspecify.annotations.Nullable;

@UIModel
public class ArtifactMatrixSettings {
	
	public @Nullable String xAxisFieldId;
	public @Nullable String yAxisFieldId;
	public @Nullable String matrixLabel;
	public @Nullable ArtifactMatrixChartSettings artifactMatrixChartSettings;
	
	/**
	 * The nested chart settings are visited first and only when present; the matrix settings
	 * themselves are reported last, even when every field is null.
	 */
	public void accept(IArtifactMatrixSettingsVisitor customPageVisitor) {
		if (artifactMatrixChartSettings != null) {
			artifactMatrixChartSettings.accept(customPageVisitor);
		}
		customPageVisitor.visit(this);
	}
	
	@Override
	public boolean equals(Object o) {
		if (this == o) {
			return true;
		}
		if (o == null || getClass() != o.getClass()) {
			return false;
		}
		ArtifactMatrixSettings that = (ArtifactMatrixSettings) o;
		// Objects.equals treats two null fields as equal, so two fresh instances compare equal.
		return Objects.equals(xAxisFieldId, that.xAxisFieldId) && Objects.equals(yAxisFieldId, that.yAxisFieldId) && Objects.equals(matrixLabel, that.matrixLabel) && Objects.equals(artifactMatrixChartSettings, that.artifactMatrixChartSettings);
	}
	
	@Override
	public int hashCode() {
		// Hashes the same four fields equals compares, so equal instances get equal hashes.
		return Objects.hash(xAxisFieldId, yAxisFieldId, matrixLabel, artifactMatrixChartSettings);
	}
	
	
}

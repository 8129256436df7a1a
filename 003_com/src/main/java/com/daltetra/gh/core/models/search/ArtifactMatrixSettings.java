/*
 * Holds the settings for a matrix view: the search settings that select the artifacts, the field
 * ids plotted on the x and y axes, a label and the chart display settings. equals and hashCode use
 * all five fields, so two instances are equal only when every field matches under its own equals.
 */
package com.daltetra.gh.core.models.search;

import com.daltetra.gh.core.models.custom_pages.ArtifactSearchSettings;
import com.daltetra.j2ts.annotations.UIModel;

import java.util.Objects;

@UIModel
public class ArtifactMatrixSettings {
    public ArtifactSearchSettings artifactSearchSettings;
    /**
     * Field ids are plain strings. Nothing here checks that they differ or that they are non-null.
     */
    public String xAxisFieldId;
    public String yAxisFieldId;
    public String matrixLabel;

    public ArtifactMatrixChartSettings artifactMatrixChartSettings;

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (!(o instanceof ArtifactMatrixSettings)) return false;
        ArtifactMatrixSettings that = (ArtifactMatrixSettings) o;
        // Objects.equals is null-safe, so two new instances with every field null are equal.
        return Objects.equals(artifactSearchSettings, that.artifactSearchSettings)
                && Objects.equals(xAxisFieldId, that.xAxisFieldId)
                && Objects.equals(yAxisFieldId, that.yAxisFieldId)
                && Objects.equals(matrixLabel, that.matrixLabel)
                && Objects.equals(artifactMatrixChartSettings, that.artifactMatrixChartSettings)
                ;
    }

    @Override
    public int hashCode() {
        // Hashes the same five fields that equals compares, so equal instances get equal hash
        // codes.
        return Objects.hash(artifactSearchSettings, xAxisFieldId, yAxisFieldId, matrixLabel, artifactMatrixChartSettings);
    }
}

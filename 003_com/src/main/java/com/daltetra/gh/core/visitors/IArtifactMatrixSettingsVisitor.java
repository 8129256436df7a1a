/*
 * Both callbacks are no-op defaults, so an implementer overrides only the table-matrix or chart
 * settings it inspects.
 */
package com.daltetra.gh.core.visitors;

import com.daltetra.gh.core.models.commons.ArtifactMatrixSettings;
import com.daltetra.gh.core.models.search.ArtifactMatrixChartSettings;

public interface IArtifactMatrixSettingsVisitor {
    default void visit(ArtifactMatrixSettings artifactMatrixSettings) {}
    default void visit(ArtifactMatrixChartSettings artifactMatrixChartSettings) {}
}

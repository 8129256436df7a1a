/*
 * No-op callbacks, one per chart settings type (custom, bar, line, pie, area, matrix), each
 * receiving an ArtifactSearchSettings next to the chart settings.
 */
package com.daltetra.gh.core.visitors;

import com.daltetra.gh.core.models.custom_pages.ArtifactSearchSettings;
import com.daltetra.gh.core.models.custom_pages.grid.ChartSettings;

public interface IChartSettingsVisitor {
    // By type
    default void visit(ArtifactSearchSettings rootId, ChartSettings.CustomChartSettings chartSettings) {}
    default void visit(ArtifactSearchSettings rootId, ChartSettings.BarChartSettings chartSettings) {}
    default void visit(ArtifactSearchSettings rootId, ChartSettings.LineChartSettings chartSettings) {}
    default void visit(ArtifactSearchSettings rootId, ChartSettings.PieChartSettings chartSettings) {}
    default void visit(ArtifactSearchSettings rootId, ChartSettings.AreaChartSettings chartSettings) {}
    default void visit(ArtifactSearchSettings rootId, ChartSettings.MatrixChartSettings chartSettings) {}
}

/*
 * Display settings for a model evaluation report tile: a mode string, "summary" by default, plus a
 * map of advanced options.
 */
package com.daltetra.dip.dashboards.insights.modelevaluation;

import com.daltetra.dip.dashboards.model.TileParams;

import java.util.HashMap;
import java.util.Map;
import java.util.Objects;

public final class ModelEvaluationReportInsightTileParams implements TileParams {
    public final String displayMode;
    public final Map<String, Object> advancedOptions;

    public ModelEvaluationReportInsightTileParams() {
        this("summary", new HashMap<>());
    }

    public ModelEvaluationReportInsightTileParams(String displayMode, Map<String, Object> advancedOptions) {
        this.displayMode = Objects.requireNonNull(displayMode, "displayMode");
        // Copies the caller's map, so later changes to it don't alter this instance; a null mode
        // or map throws NullPointerException naming the argument.
        this.advancedOptions = new HashMap<>(Objects.requireNonNull(advancedOptions, "advancedOptions"));
    }
}

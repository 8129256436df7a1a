package com.daltetra.dip.analysis.model.prediction;

import java.util.List;

/**
 * Importance of each input column of a model, as read from its column_importance.json: the
 * columns and, at the same positions, their importances.
 */
public class ColumnImportance {
    public List<String> columns;
    public double[] importances;
}

/*
 * Turns dataset columns and custom measures into one descriptor shape for the AI model service: a
 * name, an axis type, an optional semantic type or formula, and a flag marking custom measures.
 */
package com.daltetra.dip.charts.ai;

import com.daltetra.dip.pivot.backend.dss.TensorType;
import com.daltetra.dip.pivot.backend.model.AxisDef;
import com.daltetra.dip.pivot.backend.model.ColumnSummary;
import com.daltetra.dip.pivot.frontend.model.CustomMeasure;

import javax.annotation.Nullable;

public record ChartColumnDescriptor(String name, ChartColumnDescriptor.ChartColumnType type, @Nullable String semanticType, boolean isCustomMeasure, @Nullable String customFormula) {
    public record ChartColumnType(AxisDef.Type axisType, @Nullable TensorType inferredType) {}

    /**
     * column.type must exactly match an AxisDef.Type constant name, or valueOf throws.
     * inferredType is always null here.
     */
    public static ChartColumnDescriptor fromUsableColumn(ColumnSummary.UsableColumn column) {
        return new ChartColumnDescriptor(column.column, new ChartColumnType(AxisDef.Type.valueOf(column.type), null), column.meaningInfo == null ? null : column.meaningInfo.id, false, null);
    }

    /**
     * Always uses the CUSTOM axis type and keeps the measure's own inferred type and formula.
     */
    public static ChartColumnDescriptor fromCustomMeasure(CustomMeasure customMeasure) {
        return new ChartColumnDescriptor(customMeasure.name, new ChartColumnType(AxisDef.Type.CUSTOM, customMeasure.inferredType), null, true, customMeasure.formula);
    }
}

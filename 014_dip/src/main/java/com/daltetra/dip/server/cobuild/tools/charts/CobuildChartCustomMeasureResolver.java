/*
 * Fills in chart measures that point at a custom measure by name with that measure's formula and
 * inferred type. resolve indexes the custom measures by name, then walks each measure slot of the
 * ChartDef: generic, color, size, x, y and tooltip measures, stacked-total extras, color groups,
 * reference lines and gauge bounds, targets and ranges. The ChartDef is edited in place and
 * nothing is returned. References with no matching custom measure are left as they are.
 */
package com.daltetra.dip.server.cobuild.tools.charts;

import com.daltetra.dip.pivot.backend.model.Aggregation;
import com.daltetra.dip.pivot.backend.model.AxisDef;
import com.daltetra.dip.pivot.frontend.model.ChartDef;
import com.daltetra.dip.pivot.frontend.model.CustomMeasure;
import com.daltetra.dip.pivot.frontend.model.MeasureDef;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.annotation.Nullable;

import org.apache.commons.lang.StringUtils;

final class CobuildChartCustomMeasureResolver {
    private CobuildChartCustomMeasureResolver() {
    }

    static void resolve(ChartDef chartDef, @Nullable List<CustomMeasure> customMeasures) {
        if (customMeasures == null || customMeasures.isEmpty()) {
            return;
        }
        // Entries without a name or a formula are never indexed, so charts cannot pick them up.
        // With duplicate names, putIfAbsent keeps the first one in list order.
        Map<String, CustomMeasure> customMeasuresByName = new HashMap<>();
        for (CustomMeasure customMeasure : customMeasures) {
            if (customMeasure == null || StringUtils.isBlank(customMeasure.name) || StringUtils.isBlank(customMeasure.formula)) {
                continue;
            }
            customMeasuresByName.putIfAbsent(customMeasure.name, customMeasure);
        }

        resolveMeasures(chartDef.genericMeasures, customMeasuresByName);
        resolveMeasures(chartDef.colorMeasure, customMeasuresByName);
        resolveMeasures(chartDef.sizeMeasure, customMeasuresByName);
        resolveMeasures(chartDef.xMeasure, customMeasuresByName);
        resolveMeasures(chartDef.yMeasure, customMeasuresByName);
        resolveMeasures(chartDef.tooltipMeasures, customMeasuresByName);

        // Each nested container may be absent, so the null guards stop at the first missing level.
        if (chartDef.stackedColumnsOptions != null && chartDef.stackedColumnsOptions.totalsInChartDisplayOptions != null) {
            resolveMeasures(chartDef.stackedColumnsOptions.totalsInChartDisplayOptions.additionalMeasures, customMeasuresByName);
        }
        if (chartDef.colorGroups != null) {
            for (ChartDef.ColorGroup colorGroup : chartDef.colorGroups) {
                resolveMeasures(colorGroup.colorMeasure, customMeasuresByName);
            }
        }

        resolveDynamicMeasures(chartDef.referenceLines, customMeasuresByName);
        if (chartDef.gaugeOptions != null) {
            resolveDynamicMeasure(chartDef.gaugeOptions.min, customMeasuresByName);
            resolveDynamicMeasure(chartDef.gaugeOptions.max, customMeasuresByName);
            resolveDynamicMeasures(chartDef.gaugeOptions.targets, customMeasuresByName);
            resolveDynamicMeasures(chartDef.gaugeOptions.ranges, customMeasuresByName);
        }
    }

    /**
     * Walks the list and recurses into each measure's values-in-chart additional measures, which
     * may nest to any depth.
     */
    private static void resolveMeasures(@Nullable List<MeasureDef> measures, Map<String, CustomMeasure> customMeasuresByName) {
        if (measures == null) {
            return;
        }
        for (MeasureDef measure : measures) {
            if (measure == null) {
                continue;
            }
            resolveMeasure(measure, customMeasuresByName);
            if (measure.valuesInChartDisplayOptions != null) {
                resolveMeasures(measure.valuesInChartDisplayOptions.additionalMeasures, customMeasuresByName);
            }
        }
    }

    private static void resolveMeasure(MeasureDef measure, Map<String, CustomMeasure> customMeasuresByName) {
        // Only measures already marked CUSTOM by function or by type are touched. A match then
        // sets both fields, so a measure marked one way ends with both. Lookup uses measure.column
        // as the custom measure name.
        if (measure.function != Aggregation.Function.CUSTOM && measure.type != AxisDef.Type.CUSTOM) {
            return;
        }
        CustomMeasure customMeasure = customMeasuresByName.get(measure.column);
        if (customMeasure == null) {
            return;
        }
        measure.function = Aggregation.Function.CUSTOM;
        measure.type = AxisDef.Type.CUSTOM;
        measure.customFunction = customMeasure.formula;
        measure.inferredType = customMeasure.inferredType;
    }

    private static void resolveDynamicMeasures(@Nullable ChartDef.DynamicMeasure[] dynamicMeasures, Map<String, CustomMeasure> customMeasuresByName) {
        if (dynamicMeasures == null) {
            return;
        }
        for (ChartDef.DynamicMeasure dynamicMeasure : dynamicMeasures) {
            resolveDynamicMeasure(dynamicMeasure, customMeasuresByName);
        }
    }

    /**
     * Dynamic values are filled only when their source is CustomAggregation. Only the formula and
     * inferred type are copied; sourceType and column stay unchanged.
     */
    private static void resolveDynamicMeasure(@Nullable ChartDef.DynamicMeasure dynamicMeasure, Map<String, CustomMeasure> customMeasuresByName) {
        if (dynamicMeasure == null
                || dynamicMeasure.sourceType != ChartDef.ValueType.CustomAggregation
                || dynamicMeasure.customAggregation == null) {
            return;
        }
        ChartDef.DynamicValue customValue = dynamicMeasure.customAggregation;
        CustomMeasure customMeasure = customMeasuresByName.get(customValue.column);
        if (customMeasure == null) {
            return;
        }
        customValue.customFunction = customMeasure.formula;
        customValue.inferredType = customMeasure.inferredType;
    }
}

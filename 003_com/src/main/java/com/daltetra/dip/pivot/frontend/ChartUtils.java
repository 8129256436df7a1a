/*
 * Turns measure and dimension definitions into readable labels for charts. A non-blank display
 * label wins when the caller allows it. Otherwise, a measure gets a phrase built from its
 * aggregation function and column, and a dimension falls back to its column name. The one-argument
 * public methods allow display labels by default.
 */
package com.daltetra.dip.pivot.frontend;

import com.daltetra.dip.pivot.UnsupportedOperation;
import com.daltetra.dip.pivot.frontend.model.DimensionDef;
import com.daltetra.dip.pivot.frontend.model.MeasureDef;

import org.apache.commons.lang3.StringUtils;

public class ChartUtils {

    private static String computeMeasureName(MeasureDef measureDef, boolean canUseDisplayLabel) {
        if (canUseDisplayLabel && StringUtils.isNotBlank(measureDef.displayLabel)) {
            return measureDef.displayLabel;
        }

        // Example: a SUM measure on column price with a blank display label yields "Sum of price",
        // and a COUNT with a null column yields "Count of records".
        switch (measureDef.function) {
            case COUNT:
                return "Count of " + (measureDef.column != null ? measureDef.column : "records");
            case COUNTD:
                return "Count distinct of " + measureDef.column;
            case SUM:
                return "Sum of " + measureDef.column;
            case AVG:
                return "Average of " + measureDef.column;
            case MEDIAN:
                return "Median of " + measureDef.column;
            case PERCENTILE:
                // The percentile field is placed in parentheses before the column name.
                return "Percentile (" + measureDef.percentile +  ") of " + measureDef.column;
            // OBJECT_MAX and OBJECT_MIN share the labels of MAX and MIN.
            case OBJECT_MAX:
            case MAX:
                return "Maximum of " + measureDef.column;
            case OBJECT_MIN:
            case MIN:
                return "Minimum of " + measureDef.column;
            case STDEV:
                return "Standard deviation of " + measureDef.column;
            case STDEV_POPULATION:
                return "Standard deviation (pop.) of " + measureDef.column;
            case VARIANCE:
                return "Variance of " + measureDef.column;
            case VARIANCE_POPULATION:
                return "Variance (pop.) of " + measureDef.column;
            // A CUSTOM measure uses its column text as the whole label, with no function phrase.
            case CUSTOM:
                return measureDef.column;
            // Any function not listed above raises UnsupportedOperation, whose message names Excel
            // chart export.
            default:
                throw new UnsupportedOperation("Excel chart export doesn't support aggregation function " + measureDef.function);
        }
    }

    private static String computeDimensionName(DimensionDef dimensionDef, boolean canUseDisplayLabel) {
        if (canUseDisplayLabel && StringUtils.isNotBlank(dimensionDef.displayLabel)) {
            return dimensionDef.displayLabel;
        }
        return dimensionDef.column;
    }

    public static String getNiceMeasureName(MeasureDef measureDef, boolean canUseDisplayLabel) {
        return computeMeasureName(measureDef, canUseDisplayLabel);
    }

    public static String getNiceMeasureName(MeasureDef measureDef) {
        return computeMeasureName(measureDef, true);
    }

    public static String getNiceDimensionName(DimensionDef dimensionDef, boolean canUseDisplayLabel) {
        return computeDimensionName(dimensionDef, canUseDisplayLabel);
    }

    public static String getNiceDimensionName(DimensionDef dimensionDef) {
        return computeDimensionName(dimensionDef, true);
    }

}

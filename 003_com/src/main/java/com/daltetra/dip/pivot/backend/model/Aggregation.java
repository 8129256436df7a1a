/*
 * Describes one measure: the column and type from ColumnWithType, the function applied, how
 * results are post-processed (computeMode), and how raw values are kept when unaggregated.
 */
package com.daltetra.dip.pivot.backend.model;

import com.daltetra.j2ts.annotations.UIModel;

import org.jspecify.annotations.Nullable;

@UIModel
public class Aggregation extends ColumnWithType {
    /**
     * Sentinel for computeModeDim.
     */
    public static final int GRAND_TOTAL_COMPUTE_MODE_DIM = -1;

    public enum Function {
        COUNT,
        COUNTD,
        SUM,
        AVG,
        MAX,
        MIN,
        STDEV,
        STDEV_POPULATION,
        VARIANCE,
        VARIANCE_POPULATION,
        DISTINCT,
        CUSTOM,
        OBJECT_MIN,
        OBJECT_MAX,
        MEDIAN,
        PERCENTILE;
    }

    public enum ComputeMode {
        NORMAL,
        PERCENTAGE,
        AVG_RATIO,
        CUMULATIVE,
        CUMULATIVE_PERCENTAGE,
        DIFFERENCE;
    }

    public enum UnaggregatedComputeMode {
        KEEP_FIRST,
        KEEP_LAST,
        STACK,
        OVERLAY;
    }

    /**
     * Leaves function, column and type null.
     */
    public Aggregation() {
    }

    /**
     * The shorter constructors chain to the three-argument one and pass null for the column and
     * type they omit.
     */
    public Aggregation(Function function) {
        this(function, null, null);
    }

    public Aggregation(Function function, String column) {
        this(function, column, null);
    }

    public Aggregation(Function function, String column, AxisDef.Type type) {
        this.function = function;
        this.column = column;
        this.type = type;
    }

    public String id;

    public Function function;

    /**
     * May be null; nothing here ties it to the CUSTOM function.
     */
    public @Nullable String customFunction;

    public ComputeMode computeMode = ComputeMode.NORMAL;

    public UnaggregatedComputeMode uaComputeMode = UnaggregatedComputeMode.STACK;

    public boolean isUnaggregated = false;

    /**
     * Defaults to keeping at most 1000 unaggregated values per tensor element.
     */
    public int maxUAValuesPerTensorElement = 1000;

    /**
     * Defaults to 0, not to GRAND_TOTAL_COMPUTE_MODE_DIM, unless set explicitly.
     */
    public int computeModeDim; // if != GRAND_TOTAL_COMPUTE_MODE_DIM, then compute percentage (/AVG_RATIO/cumulative/diff) on not grand total

    public double percentile;
}

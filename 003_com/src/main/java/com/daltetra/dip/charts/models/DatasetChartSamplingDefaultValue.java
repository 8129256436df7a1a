/*
 * Produces default sampling selections for dataset charts. Each factory method builds a fresh
 * RefreshableStreamableSelection around a new StreamableDatasetSelection, setting the sampling
 * method and its default parameter: 10,000 records or a 0.02 ratio. Column-based methods also
 * store the given column. The two forSamplingMethod overloads dispatch a sampling method to those
 * factories, and the overload without a column rejects methods that need one.
 * toRefreshableSelection returns JSON.deepCopy of the stored selection rather than the field
 * itself.
 */
package com.daltetra.dip.charts.models;

import com.daltetra.dip.datasets.SamplingParam.SamplingMethod;
import com.daltetra.dip.datasets.StreamableDatasetSelection;
import com.daltetra.dip.shaker.model.SerializedShakerScript;
import com.daltetra.dip.utils.JSON;

import java.util.List;
import java.util.Objects;

public final class DatasetChartSamplingDefaultValue {

    /**
     * Record cap set by the count-based factories: head sequential, random fixed number, column
     * based, class rebalance by number and column ordered.
     */
    private static final int DEFAULT_MAX_RECORDS = 10_000;
    /**
     * Ratio set by the ratio-based factories, random fixed ratio and class rebalance by ratio;
     * 0.02 is two percent.
     */
    private static final double DEFAULT_TARGET_RATIO = 0.02;

    /**
     * Methods that cannot be built without a column; the column-free overload rejects them, and
     * the column overload has one case for each.
     */
    public static final List<SamplingMethod> COLUMN_BASED_SAMPLING_METHODS = List.of(
            SamplingMethod.COLUMN_BASED, SamplingMethod.CLASS_REBALANCE_TARGET_NB_APPROX,
            SamplingMethod.CLASS_REBALANCE_TARGET_RATIO_APPROX, SamplingMethod.COLUMN_ORDERED);

    /**
     * Non-null, as checked by the constructor, and never returned directly.
     */
    private final SerializedShakerScript.RefreshableStreamableSelection selection;

    private DatasetChartSamplingDefaultValue(SerializedShakerScript.RefreshableStreamableSelection selection) {
        this.selection = Objects.requireNonNull(selection);
    }

    public static DatasetChartSamplingDefaultValue forSamplingMethod(SamplingMethod samplingMethod) {
        Objects.requireNonNull(samplingMethod);
        // Checked before the switch, so for example COLUMN_BASED gets the "column is required"
        // message rather than the generic unsupported one.
        if (COLUMN_BASED_SAMPLING_METHODS.contains(samplingMethod)) {
            throw new IllegalArgumentException("A column is required for sampling method: " + samplingMethod);
        }
        return switch (samplingMethod) {
            case FULL -> full();

            // Both sequential methods return a selection whose method is HEAD_SEQUENTIAL with the
            // 10,000-record cap.
            case HEAD_SEQUENTIAL, TAIL_SEQUENTIAL -> headSequential();

            // All three ratio variants return a selection with method RANDOM_FIXED_RATIO and ratio
            // 0.02.
            case RANDOM_FIXED_RATIO, RANDOM_FIXED_RATIO_EXACT, STRATIFIED_TARGET_RATIO_EXACT -> randomFixedRatio();

            // All three count variants return a selection with method RANDOM_FIXED_NB and a
            // 10,000-record cap.
            case RANDOM_FIXED_NB, RANDOM_FIXED_NB_EXACT, STRATIFIED_TARGET_NB_EXACT -> randomFixedNb();

            // Any other sampling method reaches this case and is rejected.
            default -> throw new IllegalArgumentException(
                    "Sampling method is not supported by dataset charts: " + samplingMethod);
        };
    }

    /**
     * The column is read only by the four column-based cases, and each of those throws
     * NullPointerException if it is null.
     */
    public static DatasetChartSamplingDefaultValue forSamplingMethod(SamplingMethod samplingMethod,
            String column) {
        return switch (Objects.requireNonNull(samplingMethod)) {
            case COLUMN_BASED -> columnBased(column);
            case CLASS_REBALANCE_TARGET_NB_APPROX -> classRebalanceTargetNbApprox(column);
            case CLASS_REBALANCE_TARGET_RATIO_APPROX -> classRebalanceTargetRatioApprox(column);
            case COLUMN_ORDERED -> columnOrdered(column);
            // Other methods ignore the column: FULL with column "x" returns the same result as
            // full(), with no column set.
            default -> forSamplingMethod(samplingMethod);
        };
    }

    /**
     * Sets only the method; maxRecords, targetRatio and column keep whatever defaults
     * StreamableDatasetSelection gives them.
     */
    public static DatasetChartSamplingDefaultValue full() {
        SerializedShakerScript.RefreshableStreamableSelection selection = new SerializedShakerScript.RefreshableStreamableSelection();
        selection.selection = new StreamableDatasetSelection();
        selection.selection.samplingMethod = SamplingMethod.FULL;
        return new DatasetChartSamplingDefaultValue(selection);
    }

    public static DatasetChartSamplingDefaultValue headSequential() {
        SerializedShakerScript.RefreshableStreamableSelection selection = new SerializedShakerScript.RefreshableStreamableSelection();
        selection.selection = new StreamableDatasetSelection();
        selection.selection.samplingMethod = SamplingMethod.HEAD_SEQUENTIAL;
        selection.selection.maxRecords = DEFAULT_MAX_RECORDS;
        return new DatasetChartSamplingDefaultValue(selection);
    }

    public static DatasetChartSamplingDefaultValue randomFixedRatio() {
        SerializedShakerScript.RefreshableStreamableSelection selection = new SerializedShakerScript.RefreshableStreamableSelection();
        selection.selection = new StreamableDatasetSelection();
        selection.selection.samplingMethod = SamplingMethod.RANDOM_FIXED_RATIO;
        selection.selection.targetRatio = DEFAULT_TARGET_RATIO;
        return new DatasetChartSamplingDefaultValue(selection);
    }

    public static DatasetChartSamplingDefaultValue randomFixedNb() {
        SerializedShakerScript.RefreshableStreamableSelection selection = new SerializedShakerScript.RefreshableStreamableSelection();
        selection.selection = new StreamableDatasetSelection();
        selection.selection.samplingMethod = SamplingMethod.RANDOM_FIXED_NB;
        selection.selection.maxRecords = DEFAULT_MAX_RECORDS;
        return new DatasetChartSamplingDefaultValue(selection);
    }

    public static DatasetChartSamplingDefaultValue columnBased(String column) {
        SerializedShakerScript.RefreshableStreamableSelection selection = new SerializedShakerScript.RefreshableStreamableSelection();
        selection.selection = new StreamableDatasetSelection();
        selection.selection.samplingMethod = SamplingMethod.COLUMN_BASED;
        selection.selection.maxRecords = DEFAULT_MAX_RECORDS;
        // The null check runs before the wrapper is constructed, so a null column throws and no
        // partly filled value is returned.
        selection.selection.column = Objects.requireNonNull(column);
        return new DatasetChartSamplingDefaultValue(selection);
    }

    public static DatasetChartSamplingDefaultValue classRebalanceTargetNbApprox(String column) {
        SerializedShakerScript.RefreshableStreamableSelection selection = new SerializedShakerScript.RefreshableStreamableSelection();
        selection.selection = new StreamableDatasetSelection();
        selection.selection.samplingMethod = SamplingMethod.CLASS_REBALANCE_TARGET_NB_APPROX;
        selection.selection.maxRecords = DEFAULT_MAX_RECORDS;
        selection.selection.column = Objects.requireNonNull(column);
        return new DatasetChartSamplingDefaultValue(selection);
    }

    public static DatasetChartSamplingDefaultValue classRebalanceTargetRatioApprox(String column) {
        SerializedShakerScript.RefreshableStreamableSelection selection = new SerializedShakerScript.RefreshableStreamableSelection();
        selection.selection = new StreamableDatasetSelection();
        selection.selection.samplingMethod = SamplingMethod.CLASS_REBALANCE_TARGET_RATIO_APPROX;
        selection.selection.targetRatio = DEFAULT_TARGET_RATIO;
        selection.selection.column = Objects.requireNonNull(column);
        return new DatasetChartSamplingDefaultValue(selection);
    }

    public static DatasetChartSamplingDefaultValue columnOrdered(String column) {
        SerializedShakerScript.RefreshableStreamableSelection selection = new SerializedShakerScript.RefreshableStreamableSelection();
        selection.selection = new StreamableDatasetSelection();
        selection.selection.samplingMethod = SamplingMethod.COLUMN_ORDERED;
        selection.selection.maxRecords = DEFAULT_MAX_RECORDS;
        selection.selection.column = Objects.requireNonNull(column);
        // The only factory that sets a sort direction; ordering is ascending on the given column.
        selection.selection.ascending = true;
        return new DatasetChartSamplingDefaultValue(selection);
    }

    /**
     * Returning a copy means edits made by a caller do not reach the stored default, so one
     * instance can be reused.
     */
    public SerializedShakerScript.RefreshableStreamableSelection toRefreshableSelection() {
        return JSON.deepCopy(selection);
    }

}

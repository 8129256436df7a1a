/*
 * Builds mock pivot query responses as Gson JSON objects. The single-measure overload assembles
 * the JSON by hand from a list of labelled points. The multi-axis overload fills a typed
 * PivotTableTensorResponse and serializes it with JSON.toJsonObject. It runs in a fixed order:
 * collect the distinct values of each axis in first-seen order, give them indexes, size the
 * tensors, build axis defs and labels, then walk the rows to fill counts and measure values. All
 * helpers are static and share no state; each call builds its result from its arguments alone.
 */
package com.daltetra.dip.server.cobuild.tools.common;

import com.daltetra.dip.pivot.backend.dss.DataTensor;
import com.daltetra.dip.pivot.backend.dss.DoubleDataTensor;
import com.daltetra.dip.pivot.backend.dss.GenericDataTensor;
import com.daltetra.dip.pivot.backend.dss.LongDataTensor;
import com.daltetra.dip.pivot.backend.model.AxisDef;
import com.daltetra.dip.pivot.backend.model.AxisElt;
import com.daltetra.dip.pivot.backend.model.AxisSortPrune;
import com.daltetra.dip.pivot.backend.model.DateAxisElt;
import com.daltetra.dip.pivot.backend.model.DateAxisParams;
import com.daltetra.dip.pivot.backend.model.NumericalAxisElt;
import com.daltetra.dip.pivot.backend.model.PivotTableResponse;
import com.daltetra.dip.pivot.backend.model.PivotTableTensorResponse;
import com.daltetra.dip.pivot.backend.model.SideResponseKey;
import com.daltetra.dip.pivot.frontend.model.DimensionDef;
import com.daltetra.dip.pivot.frontend.model.MeasureDef;
import com.daltetra.dip.utils.JSON;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import jakarta.validation.constraints.NotBlank;
import jakarta.validation.constraints.NotNull;

import java.util.ArrayList;
import java.util.EnumMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.annotation.Nullable;

/**
 * Builds synthetic pivot query responses for cobuild tool output.
 */
public final class MockPivotResponseBuilder {
    private MockPivotResponseBuilder() {}

    /**
     * One-dimensional point: a label and its value.
     */
    public record Point(@NotBlank String label, @NotNull Double value) {
    }

    /**
     * One value on one axis: the key decides which bin a row falls into, the label is what gets
     * shown, and sortValue or tsValue are only used for NUMERICAL or DATE axes respectively.
     */
    public record AxisValue(String key, String label, @Nullable Double sortValue, @Nullable Long tsValue) {
        public AxisValue {
            // Null key or label is replaced by a fixed sentinel string, so every key can serve as
            // a map key and rows with null keys share one bin.
            key = key == null ? "___dku_no_value___" : key;
            label = label == null ? "___dku_no_value___" : label;
        }
    }

    /**
     * Positional row: dimensionValues holds one entry per axis index and measureValues one entry
     * per measure index; validateRowShape enforces both sizes before any row is read.
     */
    public record Row(List<AxisValue> dimensionValues, List<?> measureValues) {
    }

    /**
     * Builds a response with one label dimension and a single measure.
     * The values are passed through unchanged.
     */
    public static JsonObject buildPivotResponse(List<Point> points) {
        // n drives every length in the output, so the label array, tensor, counts and axes all
        // have exactly one slot per point, in list order; duplicate labels are not merged and each
        // gets its own slot.
        int n = points.size();
        JsonObject root = new JsonObject();

        JsonArray axisLabels = new JsonArray();
        JsonArray firstAxisLabels = new JsonArray();
        for (Point point : points) {
            JsonObject axisLabel = new JsonObject();
            axisLabel.addProperty("label", point.label());
            firstAxisLabels.add(axisLabel);
        }
        axisLabels.add(firstAxisLabels);
        root.add("axisLabels", axisLabels);

        JsonArray axisDefs = new JsonArray();
        JsonObject axisDef = new JsonObject();
        axisDef.addProperty("column", "label");
        axisDef.addProperty("type", "ALPHANUM");
        JsonObject sortPrune = new JsonObject();
        sortPrune.addProperty("sortType", "NATURAL");
        sortPrune.addProperty("sortAscending", true);
        sortPrune.addProperty("generateOthersCategory", true);
        sortPrune.addProperty("forceLastPositionOthers", true);
        sortPrune.add("filters", new JsonArray());
        // The limit never drops below 20, e.g. 5 points give 20 and 30 points give 30, so no point
        // is cut by it.
        sortPrune.addProperty("maxValues", Math.max(20, n));
        axisDef.add("sortPrune", sortPrune);
        axisDefs.add(axisDef);
        root.add("axisDefs", axisDefs);

        root.addProperty("sequenceId", 0);
        // Aggregations and counts are built from the same n, so tensor slot i in both lines up
        // with label i.
        root.add("aggregations", buildSimpleAggregationArray(points));
        root.add("counts", buildSimpleCounts(n));
        root.add("filterFacets", new JsonArray());
        root.addProperty("beforeFilterRecords", n);
        root.addProperty("afterFilterRecords", n);
        root.addProperty("engine", "LINO");

        JsonObject sideResponses = new JsonObject();
        sideResponses.add("REFERENCE_LINES", new JsonArray());
        sideResponses.add("GAUGE_MAX", new JsonArray());
        sideResponses.add("GAUGE_MIN", new JsonArray());
        sideResponses.add("GAUGE_TARGETS", new JsonArray());
        sideResponses.add("GAUGE_RANGES", new JsonArray());
        root.add("sideResponses", sideResponses);

        return root;
    }

    /**
     * Emits a one-axis aggregation whose tensor is the point values in order; each point's value
     * is passed through as given.
     */
    private static JsonArray buildSimpleAggregationArray(List<Point> points) {
        JsonArray aggregations = new JsonArray();
        JsonObject aggregation = new JsonObject();
        int n = points.size();
        aggregation.addProperty("numAxes", 1);
        JsonArray axisLengths = new JsonArray();
        // axisLengths holds one entry per axis, here one axis of length n.
        axisLengths.add(n);
        aggregation.add("axisLengths", axisLengths);
        JsonArray tensor = new JsonArray();
        for (Point point : points) {
            tensor.add(point.value());
        }
        aggregation.add("tensor", tensor);
        JsonArray axes = new JsonArray();
        JsonArray axis = new JsonArray();
        // The per-axis array holds a zero for each of the n bins.
        for (int i = 0; i < n; i++) {
            axis.add(0);
        }
        axes.add(axis);
        aggregation.add("axes", axes);
        // With a single axis the multiplier is 1, so bin i maps straight to tensor slot i.
        JsonArray multipliers = new JsonArray();
        multipliers.add(1);
        aggregation.add("multipliers", multipliers);
        aggregations.add(aggregation);
        return aggregations;
    }

    /**
     * Mirrors buildSimpleAggregationArray in shape, but every tensor cell is a count of 1, since
     * each point stands for one record.
     */
    private static JsonObject buildSimpleCounts(int n) {
        JsonObject counts = new JsonObject();
        counts.addProperty("numAxes", 1);
        JsonArray axisLengths = new JsonArray();
        axisLengths.add(n);
        counts.add("axisLengths", axisLengths);
        JsonArray tensor = new JsonArray();
        for (int i = 0; i < n; i++) {
            // One record per bin, which matches beforeFilterRecords and afterFilterRecords both
            // being n.
            tensor.add(1);
        }
        counts.add("tensor", tensor);
        JsonArray axes = new JsonArray();
        JsonArray axis = new JsonArray();
        for (int i = 0; i < n; i++) {
            axis.add(0);
        }
        axes.add(axis);
        counts.add("axes", axes);
        JsonArray multipliers = new JsonArray();
        multipliers.add(1);
        counts.add("multipliers", multipliers);
        return counts;
    }

    /**
     * Builds a pivot response tensor with one axis per frontend dimension and one aggregation
     * tensor per measure. Duplicate dimension keys on the same axis are merged into one axis value.
     * When a subtotal axis is given, an extra total bin is appended to that axis.
     */
    public static JsonObject buildPivotResponse(List<DimensionDef> axisDimensions, List<MeasureDef> measures, List<Row> rows, @Nullable Integer subtotalAxisIndex) {
        // All four checks run before any work, so an empty or mismatched input fails fast with
        // IllegalArgumentException instead of yielding a zero-sized tensor.
        if (axisDimensions == null || axisDimensions.isEmpty()) {
            throw new IllegalArgumentException("Missing axis dimensions");
        }
        if (measures == null || measures.isEmpty()) {
            throw new IllegalArgumentException("Missing measures");
        }
        if (rows == null || rows.isEmpty()) {
            throw new IllegalArgumentException("Missing rows");
        }
        // The index must name an existing axis, e.g. with 3 dimensions only 0, 1 or 2 pass.
        if (subtotalAxisIndex != null && (subtotalAxisIndex < 0 || subtotalAxisIndex >= axisDimensions.size())) {
            throw new IllegalArgumentException("Invalid subtotal axis index: " + subtotalAxisIndex);
        }

        // Also validates each row's shape, so every later loop over rows can index dimension and
        // measure lists without checks.
        List<LinkedHashMap<String, AxisValue>> axisValuesByKey = collectAxisValues(axisDimensions.size(), measures.size(), rows);
        int[] axisLengths = new int[axisValuesByKey.size()];
        for (int axisIndex = 0; axisIndex < axisValuesByKey.size(); axisIndex++) {
            // The subtotal axis gets one extra bin at its end, e.g. 2 distinct keys on axis 0 with
            // subtotalAxisIndex 0 give length 3 and the total bin at index 2.
            axisLengths[axisIndex] = axisValuesByKey.get(axisIndex).size() + (isSubtotalAxis(axisIndex, subtotalAxisIndex) ? 1 : 0);
        }
        // Indexes follow the same first-seen order as the labels built from axisValuesByKey, so
        // bin i and label i always refer to the same key.
        List<Map<String, Integer>> axisIndexesByKey = buildAxisIndexes(axisValuesByKey);

        PivotTableTensorResponse response = new PivotTableTensorResponse();
        response.axisDefs = buildAxisDefs(axisDimensions, axisLengths, subtotalAxisIndex);
        response.axisLabels = buildAxisLabels(axisDimensions, axisValuesByKey, subtotalAxisIndex);
        response.sequenceId = 0;
        // Counts and aggregations share axisLengths, so one coordinate array addresses the same
        // cell in every tensor.
        response.counts = new LongDataTensor(axisLengths);
        response.aggregations = buildAggregations(axisLengths, measures);
        response.filterFacets = new ArrayList<>();
        response.beforeFilterRecords = rows.size();
        response.afterFilterRecords = rows.size();
        response.engine = PivotTableResponse.PivotEngine.LINO;
        response.sideResponses = emptySideResponses();

        // Tracks which cells already hold a value, per measure; sized from the first aggregation,
        // and every aggregation is built from the same axisLengths.
        boolean[][] aggregationValuesInitialized = new boolean[measures.size()][response.aggregations.get(0).tensorSize];
        for (Row row : rows) {
            // Every key was collected from these same rows, so each lookup finds its bin.
            int[] leafCoords = toCoords(row.dimensionValues(), axisIndexesByKey);
            // Yields the row's own cell and, when a subtotal axis is set, a second cell with that
            // axis moved to the total bin, e.g. leaf [1,0] on axis 0 of length 3 also gives [2,0].
            for (int[] coords : coordsWithOptionalAxisSubtotal(leafCoords, axisLengths, subtotalAxisIndex)) {
                response.counts.increment(coords);
                for (int axisIndex = 0; axisIndex < coords.length; axisIndex++) {
                    // Besides the cell count, each axis keeps a per-bin tally; a row with a
                    // subtotal adds to both its own bin and the total bin of the subtotal axis.
                    response.counts.axes[axisIndex][coords[axisIndex]] += 1;
                }

                // The leaf coordinate on the subtotal axis is always below the last bin, so the
                // second cell always differs from the leaf and this is true only for it.
                boolean isSubtotalCoord = !sameCoords(coords, leafCoords);
                for (int measureIndex = 0; measureIndex < measures.size(); measureIndex++) {
                    int loc = response.aggregations.get(measureIndex).loc(coords);
                    // A subtotal bin keeps the first measure value that lands on it; later rows
                    // on the same subtotal bin do not overwrite it.
                    if (!isSubtotalCoord || !aggregationValuesInitialized[measureIndex][loc]) {
                        // Leaf cells are always written, so when two rows share the same keys on
                        // every axis the later row's values replace the earlier ones.
                        setAggregationValue(response.aggregations.get(measureIndex), loc, row.measureValues().get(measureIndex));
                        aggregationValuesInitialized[measureIndex][loc] = true;
                    }
                }
            }
        }

        return JSON.toJsonObject(response);
    }

    /**
     * Builds, per axis, an insertion-ordered map from key to the first AxisValue seen with that
     * key.
     */
    private static List<LinkedHashMap<String, AxisValue>> collectAxisValues(int axisCount, int measureCount, List<Row> rows) {
        List<LinkedHashMap<String, AxisValue>> axisValuesByKey = new ArrayList<>(axisCount);
        for (int axisIndex = 0; axisIndex < axisCount; axisIndex++) {
            axisValuesByKey.add(new LinkedHashMap<>());
        }
        for (Row row : rows) {
            validateRowShape(row, axisCount, measureCount);
            for (int axisIndex = 0; axisIndex < axisCount; axisIndex++) {
                AxisValue axisValue = row.dimensionValues().get(axisIndex);
                // putIfAbsent keeps the first label and sort values for a key, so later rows with
                // the same key but other labels do not change the axis.
                axisValuesByKey.get(axisIndex).putIfAbsent(axisValue.key(), axisValue);
            }
        }
        return axisValuesByKey;
    }

    /**
     * A null row or lists of the wrong size throw IllegalArgumentException, which names which part
     * of the row is wrong.
     */
    private static void validateRowShape(Row row, int axisCount, int measureCount) {
        if (row == null || row.dimensionValues() == null || row.measureValues() == null) {
            throw new IllegalArgumentException("Invalid row: missing dimension or measure values");
        }
        if (row.dimensionValues().size() != axisCount) {
            throw new IllegalArgumentException("Invalid row: unexpected number of dimension values");
        }
        if (row.measureValues().size() != measureCount) {
            throw new IllegalArgumentException("Invalid row: unexpected number of measure values");
        }
    }

    /**
     * Numbers each axis's keys 0, 1, 2 in the map's insertion order, i.e. the order the keys first
     * appeared in the rows.
     */
    private static List<Map<String, Integer>> buildAxisIndexes(List<LinkedHashMap<String, AxisValue>> axisValuesByKey) {
        List<Map<String, Integer>> axisIndexesByKey = new ArrayList<>(axisValuesByKey.size());
        for (LinkedHashMap<String, AxisValue> axisValues : axisValuesByKey) {
            Map<String, Integer> indexes = new LinkedHashMap<>();
            int index = 0;
            for (String key : axisValues.keySet()) {
                indexes.put(key, index++);
            }
            axisIndexesByKey.add(indexes);
        }
        return axisIndexesByKey;
    }

    /**
     * One AxisDef per dimension, copying column, type and numeric params; the sort and prune
     * settings are the same for every axis except maxValues.
     */
    private static List<AxisDef> buildAxisDefs(List<DimensionDef> axisDimensions, int[] axisLengths, @Nullable Integer subtotalAxisIndex) {
        List<AxisDef> axisDefs = new ArrayList<>(axisDimensions.size());
        for (int axisIndex = 0; axisIndex < axisDimensions.size(); axisIndex++) {
            DimensionDef dimension = axisDimensions.get(axisIndex);
            AxisDef axisDef = new AxisDef();
            axisDef.column = dimension.column;
            axisDef.type = dimension.type;
            // Falls back to the column when no display label is set.
            axisDef.name = dimension.displayLabel != null ? dimension.displayLabel : dimension.column;
            axisDef.numParams = dimension.numParams;
            // DATE axes get a default DateAxisParams object; other types leave dateParams unset.
            if (dimension.type == AxisDef.Type.DATE) {
                axisDef.dateParams = new DateAxisParams();
            }

            AxisSortPrune sortPrune = new AxisSortPrune();
            sortPrune.sortType = AxisSortPrune.SortType.NATURAL;
            sortPrune.sortAscending = true;
            sortPrune.generateOthersCategory = false;
            sortPrune.filters = new ArrayList<>();
            // The total bin is removed before the floor of 20 is applied, e.g. length 26 on the
            // subtotal axis gives max(20, 25) = 25.
            sortPrune.maxValues = Math.max(20, axisLengths[axisIndex] - (isSubtotalAxis(axisIndex, subtotalAxisIndex) ? 1 : 0));
            axisDef.sortPrune = sortPrune;
            axisDefs.add(axisDef);
        }
        return axisDefs;
    }

    /**
     * Labels are emitted in the same order as the bin indexes, with the total label last on the
     * subtotal axis.
     */
    private static List<AxisElt>[] buildAxisLabels(List<DimensionDef> axisDimensions, List<LinkedHashMap<String, AxisValue>> axisValuesByKey, @Nullable Integer subtotalAxisIndex) {
        List<AxisElt>[] axisLabels = new List[axisDimensions.size()];
        for (int axisIndex = 0; axisIndex < axisDimensions.size(); axisIndex++) {
            DimensionDef dimension = axisDimensions.get(axisIndex);
            List<AxisElt> labels = new ArrayList<>(axisValuesByKey.get(axisIndex).size());
            for (AxisValue axisValue : axisValuesByKey.get(axisIndex).values()) {
                labels.add(toAxisElt(dimension, axisValue));
            }
            // Appended after all real labels, so its position equals the total bin index
            // axisLengths - 1.
            if (isSubtotalAxis(axisIndex, subtotalAxisIndex)) {
                labels.add(toTotalAxisElt(dimension, labels.size()));
            }
            axisLabels[axisIndex] = labels;
        }
        return axisLabels;
    }

    /**
     * Picks the element type from the dimension type, but only when the matching sort field is
     * present; otherwise it degrades to a plain label element.
     */
    private static AxisElt toAxisElt(DimensionDef dimension, AxisValue axisValue) {
        if (dimension.type == AxisDef.Type.DATE && axisValue.tsValue() != null) {
            DateAxisElt axisElt = new DateAxisElt();
            axisElt.label = axisValue.label();
            axisElt.tsValue = axisValue.tsValue();
            // A date element sorts by its timestamp, and min and max both equal that single value.
            axisElt.sortValue = axisValue.tsValue();
            axisElt.min = axisElt.sortValue;
            axisElt.max = axisElt.sortValue;
            return axisElt;
        }
        // Numerical element whose range collapses to the one sortValue.
        if (dimension.type == AxisDef.Type.NUMERICAL && axisValue.sortValue() != null) {
            NumericalAxisElt axisElt = new NumericalAxisElt();
            axisElt.label = axisValue.label();
            axisElt.sortValue = axisValue.sortValue();
            axisElt.min = axisElt.sortValue;
            axisElt.max = axisElt.sortValue;
            return axisElt;
        }
        // ALPHANUM axes, and DATE or NUMERICAL values without their sort field, end up here with
        // only a label.
        AxisElt axisElt = new AxisElt();
        axisElt.label = axisValue.label();
        return axisElt;
    }

    /**
     * Builds the extra total bin's label element, with a fixed sentinel label and the given
     * binIndex.
     */
    private static AxisElt toTotalAxisElt(DimensionDef dimension, int binIndex) {
        AxisElt axisElt;
        if (dimension.type == AxisDef.Type.DATE) {
            DateAxisElt dateAxisElt = new DateAxisElt();
            // The largest long and double are used as sort values, so the total bin's values
            // exceed any real value on the axis.
            dateAxisElt.tsValue = Long.MAX_VALUE;
            dateAxisElt.sortValue = Double.MAX_VALUE;
            axisElt = dateAxisElt;
        } else if (dimension.type == AxisDef.Type.NUMERICAL) {
            NumericalAxisElt numericalAxisElt = new NumericalAxisElt();
            numericalAxisElt.sortValue = Double.MAX_VALUE;
            axisElt = numericalAxisElt;
        } else {
            axisElt = new AxisElt();
        }
        axisElt.label = "___dku_total_value___";
        // binIndex equals the number of real labels on the axis, which is the index the tensors
        // use for the total bin.
        axisElt.binIndex = binIndex;
        axisElt.cutoffed = false;
        return axisElt;
    }

    /**
     * One tensor per measure, in measure order, all shaped by the same axisLengths.
     */
    private static List<DataTensor<?>> buildAggregations(int[] axisLengths, List<MeasureDef> measures) {
        List<DataTensor<?>> aggregations = new ArrayList<>(measures.size());
        for (MeasureDef measure : measures) {
            // ALPHANUM measures get a tensor of plain objects so text values can be stored; every
            // other type gets a double tensor.
            aggregations.add(measure.type == AxisDef.Type.ALPHANUM
                    ? new GenericDataTensor.Builder().clazz(Object.class).axisLengths(axisLengths).build()
                    : new DoubleDataTensor.Builder().axisLengths(axisLengths).build());
        }
        return aggregations;
    }

    @SuppressWarnings("unchecked")
    private static void setAggregationValue(DataTensor<?> aggregation, int location, Object value) {
        // Double tensors need numeric values: a non-Number value throws ClassCastException and a
        // null throws NullPointerException.
        if (aggregation instanceof DoubleDataTensor) {
            aggregation.setAsDouble(location, ((Number) value).doubleValue());
        } else {
            ((DataTensor<Object>) aggregation).set(location, value, true);
        }
    }

    /**
     * Maps each of a row's axis keys to its bin index, producing one coordinate per axis.
     */
    private static int[] toCoords(List<AxisValue> dimensionValues, List<Map<String, Integer>> axisIndexesByKey) {
        int[] coords = new int[dimensionValues.size()];
        for (int axisIndex = 0; axisIndex < dimensionValues.size(); axisIndex++) {
            Integer coord = axisIndexesByKey.get(axisIndex).get(dimensionValues.get(axisIndex).key());
            // A key that is not indexed falls back to bin 0.
            coords[axisIndex] = coord == null ? 0 : coord;
        }
        return coords;
    }

    /**
     * Returns one coordinate array without a subtotal axis, two with one; the leaf array comes
     * first and is shared, not copied.
     */
    private static List<int[]> coordsWithOptionalAxisSubtotal(int[] leafCoords, int[] axisLengths, @Nullable Integer subtotalAxisIndex) {
        if (subtotalAxisIndex == null) {
            return List.of(leafCoords);
        }
        int[] subtotalCoords = leafCoords.clone();
        // The subtotal copy points at the last bin of its axis, the one reserved for the total.
        subtotalCoords[subtotalAxisIndex] = axisLengths[subtotalAxisIndex] - 1;
        return List.of(leafCoords, subtotalCoords);
    }

    /**
     * Element-wise comparison of two coordinate arrays; arrays of different length never match.
     */
    private static boolean sameCoords(int[] left, int[] right) {
        if (left.length != right.length) {
            return false;
        }
        for (int index = 0; index < left.length; index++) {
            if (left[index] != right[index]) {
                return false;
            }
        }
        return true;
    }

    /**
     * False whenever no subtotal axis was requested.
     */
    private static boolean isSubtotalAxis(int axisIndex, @Nullable Integer subtotalAxisIndex) {
        return subtotalAxisIndex != null && axisIndex == subtotalAxisIndex;
    }

    /**
     * Creates empty side responses for the reference line and gauge keys.
     */
    private static Map<SideResponseKey, List<PivotTableResponse>> emptySideResponses() {
        // EnumMap keeps the five keys in enum order, each mapped to an empty immutable list.
        Map<SideResponseKey, List<PivotTableResponse>> sideResponses = new EnumMap<>(SideResponseKey.class);
        sideResponses.put(SideResponseKey.REFERENCE_LINES, List.of());
        sideResponses.put(SideResponseKey.GAUGE_MAX, List.of());
        sideResponses.put(SideResponseKey.GAUGE_MIN, List.of());
        sideResponses.put(SideResponseKey.GAUGE_TARGETS, List.of());
        sideResponses.put(SideResponseKey.GAUGE_RANGES, List.of());
        return sideResponses;
    }
}

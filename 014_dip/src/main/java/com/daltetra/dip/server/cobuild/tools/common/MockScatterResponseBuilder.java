/*
 * Builds a complete scatter-chart response as a JSON object from a small list of typed points, so
 * callers can produce a realistic response without running a query. The public builder first
 * validates every point against the x, y and extra-column types, then merges identical points into
 * buckets that keep the first-seen order and a count of duplicates. Each axis is then built from
 * the unique points in that same order, so position i in every axis lines up with position i in
 * the counts array. Payload assembly and the common response fields are delegated to
 * ScatterResponseUtils before the response is serialized.
 */
package com.daltetra.dip.server.cobuild.tools.common;

import com.daltetra.dip.pivot.backend.common.scatter.ScatterResponseUtils;
import com.daltetra.dip.pivot.backend.dss.DoubleDataList;
import com.daltetra.dip.pivot.backend.dss.IndexedDataListBuilder;
import com.daltetra.dip.pivot.backend.dss.LongDataList;
import com.daltetra.dip.pivot.backend.model.AxisDef;
import com.daltetra.dip.pivot.backend.model.AxisSortPrune;
import com.daltetra.dip.pivot.backend.model.PivotTableResponse;
import com.daltetra.dip.pivot.backend.model.SideResponseKey;
import com.daltetra.dip.pivot.backend.model.Unaggregated;
import com.daltetra.dip.pivot.backend.model.scatter.PTCommonScatterResponse;
import com.daltetra.dip.pivot.backend.model.scatter.PTScatterResponse;
import com.daltetra.dip.utils.JSON;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.EnumMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.annotation.Nullable;

public final class MockScatterResponseBuilder {

    private MockScatterResponseBuilder() {
    }

    /**
     * Exactly one of the three fields must be set, matching the axis type; validate rejects any
     * value that fills more than one.
     */
    public record AxisValue(@Nullable String stringValue, @Nullable Double numericValue, @Nullable Long timestampValue) { }

    /**
     * extraValues must have the same length and order as the extraColumns list given to the
     * builder.
     */
    public record Point(AxisValue xValue, AxisValue yValue, List<AxisValue> extraValues) { }

    /**
     * Record equality compares the whole list of per-axis keys, so two points match only when x, y
     * and every extra value match.
     */
    private record PointKey(List<String> values) { }

    // A distinct point together with the number of identical input points merged into it
    private static final class PointBucket {
        private final Point point;
        private int count = 1;

        private PointBucket(Point point) {
            this.point = point;
        }
    }

    /**
     * Fails fast with IllegalArgumentException on the first bad type, point or value, so no
     * partial response is ever built. For example, points (1.0, 2.0), (1.0, 2.0) and (3.0, 2.0)
     * give two buckets with counts [2, 1] and record counts of 3 total and 2 unique.
     */
    public static JsonObject buildScatterResponse(
            AxisDef.Type xType,
            AxisDef.Type yType,
            List<Unaggregated> extraColumns,
            List<Point> points
    ) {
        if (!isSupported(xType) || !isSupported(yType)) {
            throw new IllegalArgumentException("Unsupported scatter axis type");
        }
        if (points == null || points.isEmpty()) {
            throw new IllegalArgumentException("Missing scatter points");
        }
        if (extraColumns == null) {
            throw new IllegalArgumentException("Missing scatter extra columns");
        }

        // Group identical points, keeping first-seen order
        LinkedHashMap<PointKey, PointBucket> buckets = new LinkedHashMap<>();
        for (Point point : points) {
            if (point == null) {
                throw new IllegalArgumentException("Invalid scatter point: point cannot be null");
            }
            validate(xType, point.xValue(), "x");
            validate(yType, point.yValue(), "y");
            if (point.extraValues() == null || point.extraValues().size() != extraColumns.size()) {
                throw new IllegalArgumentException("Invalid scatter point: unexpected number of extra values");
            }
            // Holds x key, then y key, then one key per extra column, which mirrors the axis index
            // order used by value().
            List<String> values = new ArrayList<>(extraColumns.size() + 2);
            values.add(key(xType, point.xValue()));
            values.add(key(yType, point.yValue()));
            for (int i = 0; i < extraColumns.size(); i++) {
                AxisValue value = point.extraValues().get(i);
                validate(extraColumns.get(i).type, value, extraColumns.get(i).id);
                values.add(key(extraColumns.get(i).type, value));
            }
            // A new PointKey is enough for the lookup because record equality depends only on the
            // values list.
            PointBucket bucket = buckets.get(new PointKey(values));
            if (bucket == null) {
                buckets.put(new PointKey(values), new PointBucket(point));
            } else {
                bucket.count++;
            }
        }

        List<PointBucket> uniquePoints = new ArrayList<>(buckets.values());
        PTCommonScatterResponse.ScatterAxis xAxis = buildAxis(xType, uniquePoints, 0);
        PTCommonScatterResponse.ScatterAxis yAxis = buildAxis(yType, uniquePoints, 1);
        // Counts are taken in bucket order, which is the same order buildAxis walks, so they stay
        // aligned with the axis data.
        int[] counts = uniquePoints.stream().mapToInt(bucket -> bucket.count).toArray();
        ScatterResponseUtils.ScatterPairPayload payload = ScatterResponseUtils.buildPairPayload(
                axisDef("x", xType),
                axisDef("y", yType),
                extraColumns,
                axisIndex -> axisIndex == 0 ? xAxis : axisIndex == 1 ? yAxis : buildAxis(extraColumns.get(axisIndex - 2).type, uniquePoints, axisIndex),
                counts,
                uniquePoints.size(),
                points.size());

        PTScatterResponse response = new PTScatterResponse();
        ScatterResponseUtils.populateSingleResponse(response, payload, false);
        response.scatterEffectiveMode = PTCommonScatterResponse.ScatterEffectiveMode.DETAIL;
        response.engine = PivotTableResponse.PivotEngine.LINO;
        response.filterFacets = new ArrayList<>();
        response.sideResponses = emptySideResponses();
        // Total points first, then distinct points, matching the two sizes passed to
        // buildPairPayload.
        response.setRecordCounts(points.size(), uniquePoints.size());
        return JSON.toJsonObject(response);
    }

    private static boolean isSupported(AxisDef.Type type) {
        return type == AxisDef.Type.ALPHANUM || type == AxisDef.Type.NUMERICAL || type == AxisDef.Type.DATE;
    }

    /**
     * The name only shapes the error message: "x", "y", or the extra column id.
     */
    private static void validate(AxisDef.Type type, @Nullable AxisValue value, String name) {
        if (value == null) {
            throw new IllegalArgumentException("Scatter " + name + "Value must be provided");
        }
        switch (type) {
            case ALPHANUM -> {
                if (value.stringValue() == null || value.stringValue().isBlank() || value.numericValue() != null || value.timestampValue() != null) {
                    throw new IllegalArgumentException("Scatter ALPHANUM points must provide only a non-empty " + name + " string value");
                }
            }
            case NUMERICAL -> {
                // Double.isFinite rejects NaN and both infinities, so every numeric key comes from
                // a finite double.
                if (value.numericValue() == null || !Double.isFinite(value.numericValue()) || value.stringValue() != null || value.timestampValue() != null) {
                    throw new IllegalArgumentException("Scatter NUMERICAL points must provide only a finite " + name + "NumericValue");
                }
            }
            case DATE -> {
                if (value.timestampValue() == null || value.stringValue() != null || value.numericValue() != null) {
                    throw new IllegalArgumentException("Scatter DATE points must provide only " + name + "TimestampValue");
                }
            }
            default -> throw new IllegalArgumentException("Unsupported scatter axis type: " + type);
        }
    }

    // Exact string form of a value, used to detect identical points
    private static String key(AxisDef.Type type, AxisValue value) {
        return switch (type) {
            case ALPHANUM -> value.stringValue();
            // Raw bit patterns make the key exact; for example 0.0 and -0.0 produce different bits
            // and so stay separate points.
            case NUMERICAL -> Long.toString(Double.doubleToLongBits(value.numericValue()));
            case DATE -> Long.toString(value.timestampValue());
            default -> throw new IllegalArgumentException("Unsupported scatter axis type: " + type);
        };
    }

    /**
     * Reads one axis from each bucket's stored first point; min and max are updated with every
     * value as the data array is filled.
     */
    private static PTCommonScatterResponse.ScatterAxis buildAxis(AxisDef.Type type, List<PointBucket> points, int axisIndex) {
        PTCommonScatterResponse.ScatterAxis axis = new PTCommonScatterResponse.ScatterAxis();
        axis.type = type;
        switch (type) {
            case ALPHANUM -> {
                IndexedDataListBuilder values = new IndexedDataListBuilder(points.size());
                for (PointBucket point : points) {
                    values.addData(value(point.point, axisIndex).stringValue());
                }
                axis.str = values.build();
            }
            case NUMERICAL -> {
                DoubleDataList values = new DoubleDataList(points.size());
                for (int i = 0; i < points.size(); i++) {
                    double value = value(points.get(i).point, axisIndex).numericValue();
                    values.data[i] = value;
                    values.min = Math.min(values.min, value);
                    values.max = Math.max(values.max, value);
                }
                axis.num = values;
            }
            case DATE -> {
                LongDataList values = new LongDataList(points.size());
                for (int i = 0; i < points.size(); i++) {
                    long value = value(points.get(i).point, axisIndex).timestampValue();
                    values.data[i] = value;
                    values.min = Math.min(values.min, value);
                    values.max = Math.max(values.max, value);
                }
                axis.ts = values;
            }
            default -> throw new IllegalArgumentException("Unsupported scatter axis type: " + type);
        }
        return axis;
    }

    // Axis 0 is x, axis 1 is y, further axes are the extra columns
    private static AxisValue value(Point point, int axisIndex) {
        return axisIndex == 0 ? point.xValue() : axisIndex == 1 ? point.yValue() : point.extraValues().get(axisIndex - 2);
    }

    /**
     * Date axes are marked as RANGE date mode; every axis gets NATURAL sort order.
     */
    private static AxisDef axisDef(String column, AxisDef.Type type) {
        AxisDef axisDef = new AxisDef();
        axisDef.column = column;
        axisDef.type = type;
        if (type == AxisDef.Type.DATE) {
            axisDef.dateMode = Unaggregated.DateMode.RANGE;
        }
        axisDef.sortPrune.sortType = AxisSortPrune.SortType.NATURAL;
        return axisDef;
    }

    /**
     * All five side-response keys are present, each with an empty immutable list.
     */
    private static Map<SideResponseKey, List<PivotTableResponse>> emptySideResponses() {
        Map<SideResponseKey, List<PivotTableResponse>> responses = new EnumMap<>(SideResponseKey.class);
        responses.put(SideResponseKey.REFERENCE_LINES, List.of());
        responses.put(SideResponseKey.GAUGE_MAX, List.of());
        responses.put(SideResponseKey.GAUGE_MIN, List.of());
        responses.put(SideResponseKey.GAUGE_TARGETS, List.of());
        responses.put(SideResponseKey.GAUGE_RANGES, List.of());
        return responses;
    }
}

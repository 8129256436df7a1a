/*
 * Turns an explicit-values table into the JSON pivot or scatter response a chat chart expects,
 * using only static, stateless methods. The build entry point rejects unsupported chart types,
 * then sends pivot-like charts and scatter charts down separate paths. Each path reads chartDef to
 * find the table columns it needs, looks up each cell by column id in rawDataColumns, and converts
 * values by axis type: numbers become doubles and dates become epoch milliseconds.
 * unusedTableColumns reads the same chartDef fields as the builders, so it reports exactly the
 * columns the built chart leaves out.
 */
package com.daltetra.dip.server.cobuild.tools.charts;

import com.daltetra.dip.pivot.backend.model.AxisDef;
import com.daltetra.dip.pivot.backend.model.Unaggregated;
import com.daltetra.dip.pivot.frontend.model.ChartDef;
import com.daltetra.dip.pivot.frontend.model.ChartType;
import com.daltetra.dip.pivot.frontend.model.DimensionDef;
import com.daltetra.dip.pivot.frontend.model.MeasureDef;
import com.daltetra.dip.pivot.frontend.model.NADimensionDef;
import com.daltetra.dip.server.cobuild.tools.CobuildToolValidationException;
import com.daltetra.dip.server.cobuild.tools.common.MockPivotResponseBuilder;
import com.daltetra.dip.server.cobuild.tools.common.MockScatterResponseBuilder;
import com.google.gson.JsonObject;

import java.time.Instant;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.OffsetDateTime;
import java.time.ZoneOffset;
import java.time.format.DateTimeParseException;
import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Objects;
import java.util.Set;

import javax.annotation.Nullable;

/**
 * Builds the pivot response of a chat chart from an explicit-values table instead of a dataset:
 * each table row is one already aggregated data point. Bar, line, area, pie and pivot-table charts
 * go through {@link MockPivotResponseBuilder} (one axis per dimension, one tensor per measure);
 * scatter charts through {@link MockScatterResponseBuilder}.
 */
public final class CobuildExplicitValuesChartBuilder {
    private CobuildExplicitValuesChartBuilder() {}

    /**
     * Chart types that go through the pivot path; scatter has its own path, and build rejects any
     * other type.
     */
    private static final Set<ChartType> PIVOT_TYPES = Set.of(ChartType.multi_columns_lines, ChartType.grouped_columns,
            ChartType.stacked_columns, ChartType.stacked_bars, ChartType.lines, ChartType.stacked_area, ChartType.pie,
            ChartType.pivot_table);

    /**
     * A null type is not supported.
     */
    public static boolean supports(@Nullable ChartType type) {
        return type != null && (PIVOT_TYPES.contains(type) || type == ChartType.scatter);
    }

    /**
     * The chartDef property where table columns that are neither dimensions nor measures can be
     * shown as extra values, or null when the chart type has none.
     */
    public static @Nullable String extraValuesProperty(@Nullable ChartType type) {
        if (type == ChartType.scatter) {
            return "uaTooltip";
        }
        // A pie chart, for example, gives tooltipMeasures; null or any type outside both paths
        // gives null.
        return type != null && PIVOT_TYPES.contains(type) ? "tooltipMeasures" : null;
    }

    /**
     * Ids of the table columns that the chart definition does not use, in table order.
     */
    public static List<String> unusedTableColumns(ChartDef chartDef, CobuildCreateChatChartTool.ExplicitValuesTable table) {
        // Columns come from the same chartDef fields that buildPivot and buildScatter read, so a
        // listed column is one the built response does not contain.
        Set<String> used = usedColumns(chartDef);
        List<String> unused = new ArrayList<>();
        for (CobuildCreateChatChartTool.ExplicitValuesColumn column : table.rawDataColumns()) {
            if (!used.contains(column.id())) {
                unused.add(column.id());
            }
        }
        return unused;
    }

    public static JsonObject build(ChartDef chartDef, CobuildCreateChatChartTool.ExplicitValuesTable table) {
        // The type is checked before any table access, so an unsupported type fails even on an
        // empty table.
        if (!supports(chartDef.type)) {
            throw new CobuildToolValidationException(chartDef.type + " is not supported for explicit-value chat charts");
        }
        // Any IllegalArgumentException raised while building, for example by the mock response
        // builders, is reported as a validation error carrying its message.
        try {
            return chartDef.type == ChartType.scatter ? buildScatter(chartDef, table) : buildPivot(chartDef, table);
        } catch (IllegalArgumentException e) {
            throw new CobuildToolValidationException("Invalid explicit-value table: " + e.getMessage());
        }
    }

    private static JsonObject buildPivot(ChartDef chartDef, CobuildCreateChatChartTool.ExplicitValuesTable table) {
        // The order of these lists fixes the order of axes and of measure tensors in the response.
        List<DimensionDef> dimensions = dimensions(chartDef);
        List<MeasureDef> measures = measures(chartDef);
        List<MockPivotResponseBuilder.Row> rows = new ArrayList<>(table.rows().size());
        // Each table row becomes one Row as it is; rows with equal dimension values are neither
        // merged nor aggregated.
        for (List<Object> tableRow : table.rows()) {
            List<MockPivotResponseBuilder.AxisValue> dimensionValues = new ArrayList<>(dimensions.size());
            for (DimensionDef dimension : dimensions) {
                Object value = cell(table, tableRow, dimension.column);
                String label = value == null ? null : String.valueOf(value);
                // Only NUMERICAL dimensions get a sort value and only DATE dimensions a timestamp;
                // a NUMERICAL cell "12" gives the label "12" and the sort value 12.0, and a null
                // cell stays null throughout.
                Double sortValue = dimension.type == AxisDef.Type.NUMERICAL && value != null ? toDouble(value, dimension.column) : null;
                Long tsValue = dimension.type == AxisDef.Type.DATE && value != null ? toTimestamp(value, dimension.column) : null;
                dimensionValues.add(new MockPivotResponseBuilder.AxisValue(label, label, sortValue, tsValue));
            }
            // ALPHANUM measures pass the raw cell through unconverted, even null; any other
            // measure type becomes a double, so "3.5" gives 3.5.
            List<Object> measureValues = new ArrayList<>(measures.size());
            for (MeasureDef measure : measures) {
                Object value = cell(table, tableRow, measure.column);
                // An empty numerical cell is shown as no value.
                measureValues.add(measure.type == AxisDef.Type.ALPHANUM ? value
                        : value == null ? Double.NaN : toDouble(value, measure.column));
            }
            rows.add(new MockPivotResponseBuilder.Row(dimensionValues, measureValues));
        }
        return MockPivotResponseBuilder.buildPivotResponse(dimensions, measures, rows, null);
    }

    private static JsonObject buildScatter(ChartDef chartDef, CobuildCreateChatChartTool.ExplicitValuesTable table) {
        // Only the first entry of each list is used; a missing x or y column fails before any row
        // is read.
        String xColumn = firstColumn(chartDef.uaXDimension);
        String yColumn = firstColumn(chartDef.uaYDimension);
        if (xColumn == null || yColumn == null) {
            throw new CobuildToolValidationException("A scatter chart needs uaXDimension and uaYDimension columns");
        }
        // Axis types come from the table's column definitions, not from chartDef.
        AxisDef.Type xType = columnType(table, xColumn);
        AxisDef.Type yType = columnType(table, yColumn);
        List<Unaggregated> extraColumns = new ArrayList<>();
        // Extras are taken as color, size, shape, then tooltip; a column used in two of them
        // appears twice, with its id and column both set to the table column id.
        for (ChartDef.Unaggregated extra : extraScatterColumns(chartDef)) {
            Unaggregated column = new Unaggregated();
            column.id = extra.column;
            column.column = extra.column;
            column.type = columnType(table, extra.column);
            extraColumns.add(column);
        }
        List<MockScatterResponseBuilder.Point> points = new ArrayList<>(table.rows().size());
        // One point per table row, with extra values in the same order as extraColumns.
        for (List<Object> tableRow : table.rows()) {
            List<MockScatterResponseBuilder.AxisValue> extraValues = new ArrayList<>(extraColumns.size());
            for (Unaggregated extra : extraColumns) {
                extraValues.add(scatterValue(extra.type, cell(table, tableRow, extra.column), extra.column));
            }
            points.add(new MockScatterResponseBuilder.Point(
                    scatterValue(xType, cell(table, tableRow, xColumn), xColumn),
                    scatterValue(yType, cell(table, tableRow, yColumn), yColumn),
                    extraValues));
        }
        return MockScatterResponseBuilder.buildScatterResponse(xType, yType, extraColumns, points);
    }

    private static Set<String> usedColumns(ChartDef chartDef) {
        // A LinkedHashSet drops duplicates, such as a column used both as a dimension and as a
        // measure.
        Set<String> used = new LinkedHashSet<>();
        if (chartDef.type == ChartType.scatter) {
            used.add(firstColumn(chartDef.uaXDimension));
            used.add(firstColumn(chartDef.uaYDimension));
            extraScatterColumns(chartDef).forEach(extra -> used.add(extra.column));
        } else {
            dimensions(chartDef).forEach(dimension -> used.add(dimension.column));
            measures(chartDef).forEach(measure -> used.add(measure.column));
        }
        // firstColumn returns null for an empty x or y list, and a definition may have no column;
        // neither must count as a used column.
        used.remove(null);
        return used;
    }

    /**
     * Pivot tables take their axes from xDimension then yDimension, the other charts from
     * genericDimension0 then genericDimension1.
     */
    private static List<DimensionDef> dimensions(ChartDef chartDef) {
        List<DimensionDef> dimensions = new ArrayList<>();
        if (chartDef.type == ChartType.pivot_table) {
            addAll(dimensions, chartDef.xDimension);
            addAll(dimensions, chartDef.yDimension);
        } else {
            addAll(dimensions, chartDef.genericDimension0);
            addAll(dimensions, chartDef.genericDimension1);
        }
        return dimensions;
    }

    private static List<MeasureDef> measures(ChartDef chartDef) {
        List<MeasureDef> measures = new ArrayList<>();
        addAll(measures, chartDef.genericMeasures);
        // Tooltip measures are built like the other measures, so each gets its own tensor.
        addAll(measures, chartDef.tooltipMeasures);
        return measures;
    }

    private static List<ChartDef.Unaggregated> extraScatterColumns(ChartDef chartDef) {
        List<ChartDef.Unaggregated> extras = new ArrayList<>();
        addAll(extras, chartDef.uaColor);
        addAll(extras, chartDef.uaSize);
        addAll(extras, chartDef.uaShape);
        addAll(extras, chartDef.uaTooltip);
        return extras;
    }

    /**
     * A null list adds nothing and null elements are skipped, so callers never see null
     * definitions.
     */
    private static <T> void addAll(List<T> target, @Nullable List<T> source) {
        if (source != null) {
            source.stream().filter(Objects::nonNull).forEach(target::add);
        }
    }

    private static @Nullable String firstColumn(@Nullable List<NADimensionDef> dimension) {
        // Null for a null or empty list or a null first element; later entries are ignored.
        return dimension == null || dimension.isEmpty() || dimension.get(0) == null ? null : dimension.get(0).column;
    }

    /**
     * Linear search on every cell lookup; with duplicate ids the first match wins, and an id
     * absent from the table is a validation error.
     */
    private static int columnIndex(CobuildCreateChatChartTool.ExplicitValuesTable table, String columnId) {
        for (int i = 0; i < table.rawDataColumns().size(); i++) {
            if (table.rawDataColumns().get(i).id().equals(columnId)) {
                return i;
            }
        }
        throw new CobuildToolValidationException("Column " + columnId + " used by chartDef is not in table.rawDataColumns");
    }

    private static AxisDef.Type columnType(CobuildCreateChatChartTool.ExplicitValuesTable table, String columnId) {
        return table.rawDataColumns().get(columnIndex(table, columnId)).type();
    }

    private static @Nullable Object cell(CobuildCreateChatChartTool.ExplicitValuesTable table, List<Object> row, String columnId) {
        // The column id is resolved before the row length is checked, so an unknown column is
        // reported ahead of a malformed row; a row of the wrong length fails at its first lookup,
        // whatever the column.
        int index = columnIndex(table, columnId);
        if (row.size() != table.rawDataColumns().size()) {
            throw new CobuildToolValidationException("Every table row must have one value per raw-data column");
        }
        return row.get(index);
    }

    private static MockScatterResponseBuilder.AxisValue scatterValue(AxisDef.Type type, @Nullable Object value, String columnId) {
        // A null cell gives an all-null value whatever the axis type.
        if (value == null) {
            return new MockScatterResponseBuilder.AxisValue(null, null, null);
        }
        return switch (type) {
            case NUMERICAL -> new MockScatterResponseBuilder.AxisValue(null, toDouble(value, columnId), null);
            case DATE -> new MockScatterResponseBuilder.AxisValue(null, null, toTimestamp(value, columnId));
            // ALPHANUM and every other non-numerical, non-date type keep the cell's text.
            default -> new MockScatterResponseBuilder.AxisValue(String.valueOf(value), null, null);
        };
    }

    private static double toDouble(Object value, String columnId) {
        // Numbers convert directly; other values are parsed from their trimmed text, so " 4.2 "
        // gives 4.2, and Double.parseDouble also accepts "NaN" and "Infinity".
        if (value instanceof Number number) {
            return number.doubleValue();
        }
        try {
            return Double.parseDouble(String.valueOf(value).trim());
        } catch (NumberFormatException e) {
            throw new CobuildToolValidationException("Column " + columnId + " has a non-numerical value: " + value);
        }
    }

    /**
     * Epoch milliseconds of an ISO-8601 instant, offset date-time, local date-time (taken as UTC)
     * or date (midnight UTC).
     */
    private static long toTimestamp(Object value, String columnId) {
        // Parsers are tried from strictest to loosest, and only the last failure produces the
        // error. A bare year-month-day fails the first three parsers and gives midnight UTC. A
        // numeric cell is not read as epoch milliseconds: its text fails every parser and is
        // rejected.
        String text = String.valueOf(value).trim();
        try {
            return Instant.parse(text).toEpochMilli();
        } catch (DateTimeParseException ignored) {
        }
        try {
            return OffsetDateTime.parse(text).toInstant().toEpochMilli();
        } catch (DateTimeParseException ignored) {
        }
        try {
            return LocalDateTime.parse(text).toInstant(ZoneOffset.UTC).toEpochMilli();
        } catch (DateTimeParseException ignored) {
        }
        try {
            return LocalDate.parse(text).atStartOfDay(ZoneOffset.UTC).toInstant().toEpochMilli();
        } catch (DateTimeParseException e) {
            throw new CobuildToolValidationException("Column " + columnId + " has a DATE value that is not ISO-8601: " + value);
        }
    }
}

/*
 * Saves a chart produced during a chat as a stored artifact under a random five-character id and
 * returns that id, which chartMarkdown wraps into an inline marker. deferChartDisplay serializes
 * the ChartDef to JSON and derives a list of chart fields from it and the pivot response. While
 * doing so it writes a cobuildChartFieldIndex into the matching chart-def entries. It then sends
 * the annotated chart def, the response, the fields and any optional metadata to the conversation
 * UI store. Field derivation takes one of three paths: simple scatter, chart types whose response
 * carries axisLabels, or plain chart-def order.
 */
package com.daltetra.dip.server.cobuild.tools.charts;

import com.daltetra.dip.pivot.backend.model.AxisDef;
import com.daltetra.dip.pivot.backend.model.ColumnSummary;
import com.daltetra.dip.pivot.frontend.model.ChartDef;
import com.daltetra.dip.pivot.frontend.model.ChartType;
import com.daltetra.dip.server.cobuild.CobuildConversationRecord;
import com.daltetra.dip.server.cobuild.CobuildConversationUIStoreService;
import com.daltetra.dip.server.cobuild.protocol.CobuildBackendToFrontendPayload;
import com.daltetra.dip.server.cobuild.tools.CobuildTool;
import com.daltetra.dip.shaker.model.SerializedShakerScript;
import com.daltetra.dip.utils.JSON;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

import org.apache.commons.lang.RandomStringUtils;
import org.apache.commons.lang.StringUtils;
import org.jspecify.annotations.Nullable;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

/**
 * All field-derivation helpers are static and work only on the JSON passed in, so the injected
 * store is the only state the service holds.
 */
@Service
public class CobuildChartChatDisplayService {

    /**
     * Used twice per display: once to read the conversation kind for the savable flag, and once to
     * persist the artifact.
     */
    @Autowired
    private CobuildConversationUIStoreService conversationUIStoreService;

    /**
     * Convenience overload for callers that have no source table; it forwards everything with a
     * null sourceTable.
     */
    public String deferChartDisplay(CobuildTool.ToolExecutionContext context,
                                    ChartDef chartDef,
                                    JsonObject pivotResponseObject,
                                    boolean savableChart,
                                    SerializedShakerScript.@Nullable ChartsEngine engineType,
                                    @Nullable String sqlQuery,
                                    @Nullable String datasetName,
                                    @Nullable List<ColumnSummary.UsableColumn> usableColumns) throws Exception {
        return deferChartDisplay(context, chartDef, pivotResponseObject, savableChart,
                engineType, sqlQuery, datasetName, usableColumns, null);
    }

    /**
     * Builds the artifact content, stores it and returns its id; each nullable argument only adds
     * its key to the content when it is non-null.
     */
    public String deferChartDisplay(CobuildTool.ToolExecutionContext context,
                                    ChartDef chartDef,
                                    JsonObject pivotResponseObject,
                                    boolean savableChart,
                                    SerializedShakerScript.@Nullable ChartsEngine engineType,
                                    @Nullable String sqlQuery,
                                    @Nullable String datasetName,
                                    @Nullable List<ColumnSummary.UsableColumn> usableColumns,
                                    @Nullable JsonObject sourceTable) throws Exception {
        final String conversationScopeKey = context.conversationScopeKey();
        // The chart is savable only if the caller asks for it and the conversation is not of the
        // consumer kind. For example, savableChart true in a consumer conversation gives false.
        final boolean effectiveSavableChart = savableChart
                && conversationUIStoreService.getConversationKind(conversationScopeKey, context.conversationId())
                != CobuildConversationRecord.ConversationKind.consumer;
        final JsonObject chartDefObject = JSON.toJsonObject(chartDef);
        // Field derivation mutates nested objects of chartDefObject in place by adding
        // cobuildChartFieldIndex. It must run before the content is assembled so that the stored
        // chart def carries those indices.
        final var chartFields = buildAndAnnotateChartFields(chartDefObject, chartDef.type, pivotResponseObject);
        final JsonObject content = new JsonObject();
        content.add("chartDef", chartDefObject);
        // The copy is taken after annotation, so originalChartDef also contains the
        // cobuildChartFieldIndex values. Being a separate tree, later edits to chartDef on the
        // stored content do not reach it.
        content.add("originalChartDef", chartDefObject.deepCopy());
        // Copied so the stored content does not share the caller's response object.
        content.add("pivotResponse", pivotResponseObject.deepCopy());
        content.addProperty("savableChart", effectiveSavableChart);
        if (engineType != null) {
            content.addProperty("engineType", engineType.name());
        }
        if (sqlQuery != null) {
            content.addProperty("sqlQuery", sqlQuery);
        }
        if (datasetName != null) {
            content.addProperty("datasetName", datasetName);
        }
        if (usableColumns != null) {
            content.add("usableColumns", JSON.gson().toJsonTree(usableColumns));
        }
        // Always present, possibly as an empty array when no chart-def entry qualified.
        content.add("chartFields", JSON.gson().toJsonTree(chartFields));
        if (sourceTable != null) {
            content.add("chatChartSourceTable", sourceTable.deepCopy());
        }
        // Random id that the caller embeds in chat text via chartMarkdown.
        final String id = RandomStringUtils.randomAlphanumeric(5);
        conversationUIStoreService.storeChartArtifact(context.authCtx(), conversationScopeKey, context.conversationId(),
                id, content);
        return id;
    }

    /**
     * Chooses the derivation path: scatter uses response keys, tensor-capable types use the
     * response's axisDefs and aggregations, and all others use chart-def bindings in collection
     * order. Each path both returns the fields and stamps indices onto the chart-def entries.
     */
    private static List<CobuildBackendToFrontendPayload.ChartField> buildAndAnnotateChartFields(JsonObject chartDef,
                                                                                                ChartType chartType,
                                                                                                JsonObject pivotResponse) {
        // Simple scatter fields are derived from the axis and value entries present in the response.
        if (chartType == ChartType.scatter) {
            return buildAndAnnotateSimpleScatterChartFields(chartDef, pivotResponse);
        }
        final List<FieldBinding> bindings = collectChartFieldBindings(chartDef, chartType);
        if (hasTensorResponseSlots(chartType, pivotResponse)) {
            // Field counts come from the response, not from the chart def, so the number of fields
            // follows what the pivot engine returned. A missing aggregations array counts as zero.
            final int axisCount = getArray(pivotResponse, "axisLabels").size();
            final int measureCount = getArray(pivotResponse, "aggregations").size();
            // Axes take indices 0 to axisCount-1 and aggregations follow. For example, 2 axis
            // labels and 1 aggregation give axis fields 0 and 1 and measure field 2.
            final List<CobuildBackendToFrontendPayload.ChartField> chartFields = new ArrayList<>(axisCount + measureCount);
            for (int i = 0; i < axisCount; i++) {
                // The response definition takes precedence; the matching chart-def binding serves as fallback.
                final JsonObject fieldDef = getObjectAt(pivotResponse, "axisDefs", i);
                // If the response has more axes than the chart def has AXIS bindings, findBinding
                // yields null. The field then gets column and type from the response only, with no
                // display label or field definition.
                chartFields.add(toChartField(fieldDef, i, findBinding(bindings, FieldSlot.AXIS, i)));
            }
            for (int i = 0; i < measureCount; i++) {
                final JsonObject fieldDef = getObjectAt(pivotResponse, "aggregations", i);
                // The aggregation index is offset by axisCount so it lines up with the numbering
                // used in annotateTensorBindings below.
                chartFields.add(toChartField(fieldDef, axisCount + i, findBinding(bindings, FieldSlot.AGGREGATION, i)));
            }
            // Uses the same offsets as the loops above, so the index written into a chart-def
            // entry equals the index of the field built from it. Bindings beyond the response
            // count get no index.
            annotateTensorBindings(bindings, FieldSlot.AXIS, axisCount, 0);
            annotateTensorBindings(bindings, FieldSlot.AGGREGATION, measureCount, axisCount);
            return chartFields;
        }
        // Without tensor slots, fields are numbered in chart-def binding order.
        final List<CobuildBackendToFrontendPayload.ChartField> chartFields = new ArrayList<>();
        // Every collected binding gets its position as index, and its field is built from the
        // binding alone.
        for (int i = 0; i < bindings.size(); i++) {
            bindings.get(i).field().addProperty("cobuildChartFieldIndex", i);
            chartFields.add(toChartField(bindings.get(i).field(), i));
        }
        return chartFields;
    }

    /**
     * Only chart-def entries whose response slot holds a non-null value become fields, ordered x,
     * y, color, size, shape, then tooltips. For example, a response with xAxis, yAxis and
     * values.tooltip_1 gives uaXDimension[0], uaYDimension[0] and uaTooltip[1] indices 0, 1 and 2.
     */
    private static List<CobuildBackendToFrontendPayload.ChartField> buildAndAnnotateSimpleScatterChartFields(JsonObject chartDef,
                                                                                                             JsonObject pivotResponse) {
        final List<FieldBinding> bindings = new ArrayList<>();
        collectSimpleScatterBinding(chartDef, pivotResponse, "xAxis", "uaXDimension", bindings);
        collectSimpleScatterBinding(chartDef, pivotResponse, "yAxis", "uaYDimension", bindings);

        // Color, size, shape and tooltip values sit under the response's values object, while x
        // and y sit at its top level. A missing values object makes those lookups add nothing.
        final JsonObject values = getObject(pivotResponse, "values");
        collectSimpleScatterBinding(chartDef, values, "color", "uaColor", bindings);
        collectSimpleScatterBinding(chartDef, values, "size", "uaSize", bindings);
        collectSimpleScatterBinding(chartDef, values, "shape", "uaShape", bindings);

        getTooltipKeys(values).forEach(tooltipKey -> {
            // The key already matched tooltip_ followed by digits, so the suffix is the position
            // in the chart def's uaTooltip array.
            final int index = Integer.parseInt(tooltipKey.substring("tooltip_".length()));
            final JsonObject field = getObjectAt(chartDef, "uaTooltip", index);
            // A tooltip key with no matching uaTooltip entry is skipped, so the numbering stays
            // contiguous.
            if (field != null) bindings.add(new FieldBinding(field, FieldSlot.VALUE));
        });

        final List<CobuildBackendToFrontendPayload.ChartField> chartFields = new ArrayList<>(bindings.size());
        for (int i = 0; i < bindings.size(); i++) {
            final JsonObject field = bindings.get(i).field();
            field.addProperty("cobuildChartFieldIndex", i);
            chartFields.add(toChartField(field, i));
        }
        return chartFields;
    }

    /**
     * Takes only the first element of the chart-def array. Unlike collectArrayBindings, it does
     * not require column or type on that entry.
     */
    private static void collectSimpleScatterBinding(JsonObject chartDef, @Nullable JsonObject responseContainer,
                                                    String responseKey, String chartDefKey,
                                                    List<FieldBinding> bindings) {
        if (responseContainer == null
                || !responseContainer.has(responseKey)
                || responseContainer.get(responseKey).isJsonNull()) {
            return;
        }
        final JsonObject field = getObjectAt(chartDef, chartDefKey, 0);
        if (field != null) bindings.add(new FieldBinding(field, FieldSlot.VALUE));
    }

    /**
     * Returns the non-null tooltip_N keys sorted by N numerically, so tooltip_10 comes after
     * tooltip_2 rather than before it as a string sort would place it.
     */
    private static List<String> getTooltipKeys(@Nullable JsonObject values) {
        final List<String> keys = new ArrayList<>();
        if (values == null) return keys;
        values.keySet().stream()
                .filter(key -> key.matches("tooltip_\\d+") && !values.get(key).isJsonNull())
                .sorted(Comparator.comparingInt(key -> Integer.parseInt(key.substring("tooltip_".length()))))
                .forEach(keys::add);
        return keys;
    }

    /**
     * Collects chart-def field entries in a fixed per-type order, and that order decides numbering
     * within each slot. AXIS and AGGREGATION tags are what the tensor path matches against the
     * response; VALUE is used for types without tensor slots. Unlisted chart types yield an empty
     * list.
     */
    private static List<FieldBinding> collectChartFieldBindings(JsonObject chartDef, ChartType chartType) {
        final List<FieldBinding> bindings = new ArrayList<>();
        switch (chartType) {
            case grouped_columns, stacked_columns, stacked_bars, lines, stacked_area, pie, radar, multi_columns_lines -> {
                collectCurrentHierarchyOrList(chartDef, "genericHierarchyDimension", "genericDimension0", FieldSlot.AXIS, bindings);
                // For multi_columns_lines the secondary dimension is included only when some
                // measure has displayType column; the other types in this group always include it.
                if (chartType != ChartType.multi_columns_lines || shouldTakeSecondaryDimensionIntoAccount(chartDef)) {
                    collectArrayBindings(chartDef, "genericDimension1", FieldSlot.AXIS, bindings);
                }
                collectArrayBindings(chartDef, "facetDimension", FieldSlot.AXIS, bindings);
                collectArrayBindings(chartDef, "animationDimension", FieldSlot.AXIS, bindings);
                collectArrayBindings(chartDef, "genericMeasures", FieldSlot.AGGREGATION, bindings);
                collectArrayBindings(chartDef, "tooltipMeasures", FieldSlot.AGGREGATION, bindings);
            }
            case pivot_table, sankey, treemap -> {
                collectCurrentHierarchyOrList(chartDef, "xHierarchyDimension", "xDimension", FieldSlot.AXIS, bindings);
                collectCurrentHierarchyOrList(chartDef, "yHierarchyDimension", "yDimension", FieldSlot.AXIS, bindings);
                collectArrayBindings(chartDef, "genericMeasures", FieldSlot.AGGREGATION, bindings);
                collectArrayBindings(chartDef, "tooltipMeasures", FieldSlot.AGGREGATION, bindings);
                collectArrayBindings(chartDef, "colorMeasure", FieldSlot.AGGREGATION, bindings);
            }
            case grouped_xy, lift -> {
                collectCurrentHierarchyOrList(chartDef, "groupHierarchyDimension", "groupDimension", FieldSlot.AXIS, bindings);
                collectArrayBindings(chartDef, "facetDimension", FieldSlot.AXIS, bindings);
                collectArrayBindings(chartDef, "animationDimension", FieldSlot.AXIS, bindings);
                collectArrayBindings(chartDef, "xMeasure", FieldSlot.AGGREGATION, bindings);
                collectArrayBindings(chartDef, "yMeasure", FieldSlot.AGGREGATION, bindings);
                collectArrayBindings(chartDef, "sizeMeasure", FieldSlot.AGGREGATION, bindings);
                collectArrayBindings(chartDef, "colorMeasure", FieldSlot.AGGREGATION, bindings);
            }
            case binned_xy -> {
                collectCurrentHierarchyOrList(chartDef, "xHierarchyDimension", "xDimension", FieldSlot.AXIS, bindings);
                collectCurrentHierarchyOrList(chartDef, "yHierarchyDimension", "yDimension", FieldSlot.AXIS, bindings);
                collectArrayBindings(chartDef, "facetDimension", FieldSlot.AXIS, bindings);
                collectArrayBindings(chartDef, "animationDimension", FieldSlot.AXIS, bindings);
                collectArrayBindings(chartDef, "sizeMeasure", FieldSlot.AGGREGATION, bindings);
                collectArrayBindings(chartDef, "colorMeasure", FieldSlot.AGGREGATION, bindings);
                collectArrayBindings(chartDef, "tooltipMeasures", FieldSlot.AGGREGATION, bindings);
            }
            case scatter_multiple_pairs -> {
                // Each pair contributes its x entries then its y entries, so pairs stay adjacent
                // in the numbering. Non-object pair elements are skipped.
                getArray(chartDef, "uaDimensionPair").forEach(pair -> {
                    if (pair.isJsonObject()) {
                        collectArrayBindings(pair.getAsJsonObject(), "uaXDimension", FieldSlot.VALUE, bindings);
                        collectArrayBindings(pair.getAsJsonObject(), "uaYDimension", FieldSlot.VALUE, bindings);
                    }
                });
                collectArrayBindings(chartDef, "uaTooltip", FieldSlot.VALUE, bindings);
            }
            case scatter -> {
                collectArrayBindings(chartDef, "uaXDimension", FieldSlot.VALUE, bindings);
                collectArrayBindings(chartDef, "uaYDimension", FieldSlot.VALUE, bindings);
                collectArrayBindings(chartDef, "uaColor", FieldSlot.VALUE, bindings);
                collectArrayBindings(chartDef, "uaSize", FieldSlot.VALUE, bindings);
                collectArrayBindings(chartDef, "uaShape", FieldSlot.VALUE, bindings);
                collectArrayBindings(chartDef, "uaTooltip", FieldSlot.VALUE, bindings);
            }
            case boxplots -> {
                // The secondary dimension counts only when a breakdown binding was actually added,
                // which the size comparison detects.
                final int bindingCountBeforeBreakdown = bindings.size();
                collectCurrentHierarchyOrList(chartDef, "boxplotBreakdownHierarchyDimension", "boxplotBreakdownDim", FieldSlot.AXIS, bindings);
                if (bindings.size() > bindingCountBeforeBreakdown) {
                    collectArrayBindings(chartDef, "genericDimension1", FieldSlot.AXIS, bindings);
                }
                collectArrayBindings(chartDef, "boxplotValue", FieldSlot.AGGREGATION, bindings);
            }
            case density_2d -> {
                collectArrayBindings(chartDef, "xDimension", FieldSlot.VALUE, bindings);
                collectArrayBindings(chartDef, "yDimension", FieldSlot.VALUE, bindings);
            }
            case kpi, gauge -> {
                collectArrayBindings(chartDef, "genericMeasures", FieldSlot.AGGREGATION, bindings);
                collectArrayBindings(chartDef, "tooltipMeasures", FieldSlot.AGGREGATION, bindings);
            }
            case admin_map, grid_map -> {
                collectArrayBindings(chartDef, "geometry", FieldSlot.VALUE, bindings);
                collectArrayBindings(chartDef, "colorMeasure", FieldSlot.VALUE, bindings);
                collectArrayBindings(chartDef, "sizeMeasure", FieldSlot.VALUE, bindings);
                collectArrayBindings(chartDef, "tooltipMeasures", FieldSlot.VALUE, bindings);
            }
            case scatter_map, density_heat_map -> {
                collectArrayBindings(chartDef, "geometry", FieldSlot.VALUE, bindings);
                collectArrayBindings(chartDef, "uaSize", FieldSlot.VALUE, bindings);
                collectArrayBindings(chartDef, "uaColor", FieldSlot.VALUE, bindings);
                collectArrayBindings(chartDef, "uaTooltip", FieldSlot.VALUE, bindings);
            }
            case geom_map -> {
                collectDisplayableGeometryLayerBindings(chartDef, bindings);
                collectArrayBindings(chartDef, "uaTooltip", FieldSlot.VALUE, bindings);
            }
            default -> {
            }
        }
        return bindings;
    }

    /**
     * Adds every array element that is an object with both column and type keys. Other elements,
     * and a missing or non-array key, add nothing.
     */
    private static void collectArrayBindings(JsonObject chartDef, String key, FieldSlot slot, List<FieldBinding> bindings) {
        getArray(chartDef, key).forEach(element -> {
            if (!element.isJsonObject()) return;
            final JsonObject field = element.getAsJsonObject();
            if (!field.has("column") || !field.has("type")) return;
            bindings.add(new FieldBinding(field, slot));
        });
    }

    /**
     * Prefers the current level of the first hierarchy entry: dimensions[level], with level
     * defaulting to 0. For example, level 1 over dimensions [country, city] picks city. If that
     * entry is absent or lacks column or type, the whole plain list under listKey is used instead.
     */
    private static void collectCurrentHierarchyOrList(JsonObject chartDef, String hierarchyKey, String listKey,
                                                      FieldSlot slot, List<FieldBinding> bindings) {
        final JsonObject hierarchy = getObjectAt(chartDef, hierarchyKey, 0);
        JsonObject current = null;
        if (hierarchy != null) {
            final int level = hierarchy.has("level") ? hierarchy.get("level").getAsInt() : 0;
            current = getObjectAt(hierarchy, "dimensions", level);
        }
        if (current != null && current.has("column") && current.has("type")) {
            bindings.add(new FieldBinding(current, slot));
        } else {
            collectArrayBindings(chartDef, listKey, slot, bindings);
        }
    }

    private static void collectDisplayableGeometryLayerBindings(JsonObject chartDef, List<FieldBinding> bindings) {
        final JsonArray layers = getArray(chartDef, "geoLayers");
        // The last layer is not inspected.
        for (int i = 0; i < layers.size() - 1; i++) {
            if (!layers.get(i).isJsonObject()) continue;
            final JsonObject layer = layers.get(i).getAsJsonObject();
            final JsonObject geometry = getObjectAt(layer, "geometry", 0);
            // A layer without a geometry column contributes nothing, not even its color.
            if (geometry == null || StringUtils.isBlank(getNullableString(geometry, "column"))) continue;
            bindings.add(new FieldBinding(geometry, FieldSlot.VALUE));
            final JsonObject color = getObjectAt(layer, "uaColor", 0);
            if (color != null && StringUtils.isNotBlank(getNullableString(color, "column"))) {
                bindings.add(new FieldBinding(color, FieldSlot.VALUE));
            }
        }
    }

    /**
     * Stamps the first count bindings of the given slot with offset, offset+1 and so on, in list
     * order. For example, slot AGGREGATION with count 1 and offset 2 gives the first measure index
     * 2 and leaves later measures unstamped.
     */
    private static void annotateTensorBindings(List<FieldBinding> bindings, FieldSlot slot, int count, int offset) {
        int seen = 0;
        for (FieldBinding binding : bindings) {
            if (binding.slot() != slot || seen >= count) continue;
            binding.field().addProperty("cobuildChartFieldIndex", offset + seen++);
        }
    }

    /**
     * Returns the index-th binding of the slot, counting only that slot, or null if there are
     * fewer. The counting matches annotateTensorBindings, so the field found for index i is the
     * one stamped with offset+i.
     */
    private static @Nullable JsonObject findBinding(List<FieldBinding> bindings, FieldSlot slot, int index) {
        int seen = 0;
        for (FieldBinding binding : bindings) {
            if (binding.slot() == slot && seen++ == index) return binding.field();
        }
        return null;
    }

    /**
     * The entry serves as both primary source and fallback, so its own display label and
     * definition copy are kept.
     */
    private static CobuildBackendToFrontendPayload.ChartField toChartField(JsonObject fieldDef, int index) {
        return toChartField(fieldDef, index, fieldDef);
    }

    /**
     * Column is the first non-blank of fieldDef and fallback. Type is fieldDef's if it names a
     * valid AxisDef.Type, else fallback's, else ALPHANUM. The display label and field-definition
     * copy come only from fallback.
     */
    private static CobuildBackendToFrontendPayload.ChartField toChartField(@Nullable JsonObject fieldDef, int index,
                                                                           @Nullable JsonObject fallback) {
        final String column = firstNonBlank(getNullableString(fieldDef, "column"), getNullableString(fallback, "column"));
        final AxisDef.Type type = getEnum(fieldDef, "type", AxisDef.Type.class,
                getEnum(fallback, "type", AxisDef.Type.class, AxisDef.Type.ALPHANUM));
        final String displayLabel = getNullableString(fallback, "displayLabel");
        final JsonObject cobuildFieldDef = fallback == null ? null : fallback.deepCopy();
        if (cobuildFieldDef != null) {
            // The index is removed from the copy so the payload's field definition matches the
            // chart-def entry without annotation; the entry itself keeps it.
            cobuildFieldDef.remove("cobuildChartFieldIndex");
        }
        // The field name combines the column (or a placeholder) with the field index.
        final String name = column == null ? "__FIELD_%d".formatted(index) : "%s_%d".formatted(column, index);
        return new CobuildBackendToFrontendPayload.ChartField(name, column, displayLabel, type, cobuildFieldDef);
    }

    private static JsonArray getArray(JsonObject object, String key) {
        // A missing or non-array value yields a fresh empty array, so callers iterate without null
        // checks. Anything added to that array never reaches the object.
        return object.has(key) && object.get(key).isJsonArray() ? object.getAsJsonArray(key) : new JsonArray();
    }

    private static @Nullable JsonObject getObject(JsonObject object, String key) {
        // Null when the key is absent or holds a non-object, as for a response without a values
        // object.
        return object.has(key) && object.get(key).isJsonObject() ? object.getAsJsonObject(key) : null;
    }

    private static @Nullable JsonObject getObjectAt(JsonObject object, String key, int index) {
        final JsonArray array = getArray(object, key);
        // Null for a negative or out-of-range index or a non-object element, which is how missing
        // hierarchy levels and tooltip positions are tolerated.
        return index >= 0 && index < array.size() && array.get(index).isJsonObject()
                ? array.get(index).getAsJsonObject()
                : null;
    }

    /**
     * True as soon as any generic measure has displayType exactly column; non-object measures are
     * ignored.
     */
    private static boolean shouldTakeSecondaryDimensionIntoAccount(JsonObject chartDef) {
        for (JsonElement measure : getArray(chartDef, "genericMeasures")) {
            if (measure.isJsonObject()
                    && "column".equals(getNullableString(measure.getAsJsonObject(), "displayType"))) {
                return true;
            }
        }
        return false;
    }

    /**
     * Response-driven numbering applies only to these types, and only when axisLabels is an array.
     * For example, a pie response without axisLabels falls back to chart-def order.
     */
    private static boolean hasTensorResponseSlots(ChartType chartType, JsonObject pivotResponseObject) {
        return switch (chartType) {
            case grouped_columns,
                    stacked_columns,
                    stacked_bars,
                    lines,
                    stacked_area,
                    pie,
                    radar,
                    multi_columns_lines,
                    pivot_table,
                    sankey,
                    treemap,
                    grouped_xy,
                    lift,
                    binned_xy -> pivotResponseObject.has("axisLabels") && pivotResponseObject.get("axisLabels").isJsonArray();
            default -> false;
        };
    }

    /**
     * Tags a binding with the response array it corresponds to: AXIS maps to axisDefs and
     * AGGREGATION to aggregations. VALUE bindings are never matched to the response.
     */
    private enum FieldSlot {
        AXIS,
        AGGREGATION,
        VALUE
    }

    /**
     * Holds a live reference into the chart-def JSON, so annotating the binding modifies the chart
     * def itself.
     */
    private record FieldBinding(JsonObject field, FieldSlot slot) {
    }

    private static @Nullable String getNullableString(@Nullable JsonObject object, String key) {
        // Missing keys and JSON null both give null.
        return object != null && object.has(key) && !object.get(key).isJsonNull()
                ? object.get(key).getAsString() : null;
    }

    /**
     * Returns the first value that is not null, empty or whitespace, or null if none is.
     */
    private static @Nullable String firstNonBlank(@Nullable String... values) {
        for (String value : values) {
            if (StringUtils.isNotBlank(value)) return value;
        }
        return null;
    }

    /**
     * Matches the enum constant name exactly and case-sensitively. A missing or unknown value
     * returns the fallback instead of throwing.
     */
    private static <T extends Enum<T>> T getEnum(@Nullable JsonObject object, String key, Class<T> enumType, T fallback) {
        final String value = getNullableString(object, key);
        if (value == null) {
            return fallback;
        }
        try {
            return Enum.valueOf(enumType, value);
        } catch (IllegalArgumentException e) {
            return fallback;
        }
    }

    /**
     * Builds an HTML comment containing the id returned by deferChartDisplay. Markdown renderers
     * show nothing for such a comment, so only code that looks for the marker sees it.
     */
    public static String chartMarkdown(String id) {
        return "<!-- dss-chart:" + id + " -->";
    }

    /**
     * Overload with no engine type, SQL query or source table; it forwards nulls for all three.
     */
    public String deferChartDisplay(
            CobuildTool.ToolExecutionContext ctx,
            ChartDef chartDef,
            JsonObject pivotResponseObject,
            boolean savableChart,
            @Nullable String datasetName,
            @Nullable List<ColumnSummary.UsableColumn> usableColumns
    ) throws Exception {
        return deferChartDisplay(ctx, chartDef, pivotResponseObject, savableChart, null, null, datasetName, usableColumns, null);
    }
}

/*
 * Translates a window recipe's JSON payload into an editable configuration and writes that
 * configuration back into the payload. The Config constructor reads the payload into window
 * definitions, column aggregations, ranking flags, filters and output name overrides.
 * updateWithDefinition re-parses the current payload, overwrites it from the config and stores the
 * pretty-printed JSON. validate checks the config against the input schema carried in
 * UpdateContext and returns error messages without throwing. The private helpers compute the
 * output column names that overrides may target, from input columns, computed columns, window
 * prefixes, aggregation suffixes and ranking functions.
 */
package com.daltetra.dip.server.cobuild.models;

import com.daltetra.dip.coremodel.Schema;
import com.daltetra.dip.coremodel.SchemaColumn;
import com.daltetra.dip.dataflow.exec.window.WindowRecipePayloadParams;
import com.daltetra.dip.datasets.Type;
import com.daltetra.dip.utils.JSON;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.TreeSet;
import java.util.stream.Collectors;

import org.apache.commons.lang.StringUtils;

public class WindowRecipeDefinition extends RecipeDefinition<WindowRecipeDefinition.Config, WindowRecipeDefinition.UpdateContext> {

    public static class UpdateContext extends IRecipeDefinition.RecipeUpdateContext {
        /**
         * Columns of the recipe's input dataset. validate, getColumnType and the override-key
         * listing read it without a null check, so it must be set before any of them run.
         */
        public Schema inputSchema;
    }

    public static class Config extends RecipeDefinition.RecipeConfig {
        /**
         * Whether to retrieve all input columns.
         */
        public boolean selectAllInputColumns;
        public List<WindowDefinition> windows;
        public List<ComputedColumnDefinition> computedColumns;
        public List<ColumnAggregations> columnAggregations;
        public RankingFunctions rankingFunctions;
        public FilterWithDistinctDefinition preFilter;
        public FilterWithDistinctDefinition postFilter;
        /**
         * Key: output column identifier, Value: output column name override
         */
        public Map<String, String> outputColumnNameOverrides = new LinkedHashMap<>();

        public Config(RecipeWithPayload rp) {
            super(rp);
            // A payload that parses to null falls back to a default params object, so every config
            // field gets a value rather than staying unset.
            var params = JSON.parse(rp.payload, WindowRecipePayloadParams.class);
            if (params == null) {
                params = new WindowRecipePayloadParams();
            }
            // A missing selection mode counts as ALL, so older payloads without the field select
            // every input column.
            this.selectAllInputColumns = (
                    params.retrievedColumnsSelectionMode == null
                            || params.retrievedColumnsSelectionMode == WindowRecipePayloadParams.RetrievedColumnsSelectionMode.ALL
            );
            this.windows = new ArrayList<>();
            if (params.windows != null) {
                for (var wd : params.windows) {
                    var def = new WindowDefinition();
                    def.name = wd.name;
                    def.prefix = wd.prefix;
                    // Partitioning columns and orders are kept only when their enable flag is set
                    // in the payload. On write-back the flags are derived from list emptiness, so
                    // columns stored with the flag off are dropped after one round trip.
                    def.partitioningColumns = wd.enablePartitioning && wd.partitioningColumns != null ? new ArrayList<>(wd.partitioningColumns) : new ArrayList<>();
                    def.orders = wd.enableOrdering ? toOrderColumnsDefinition(wd.orders) : List.of();
                    def.enableLimits = wd.enableLimits;
                    def.windowLimitMode = wd.windowLimitMode;
                    def.limitPreceding = wd.limitPreceding;
                    def.limitFollowing = wd.limitFollowing;
                    def.precedingRows = wd.precedingRows;
                    def.followingRows = wd.followingRows;
                    def.windowLowerBound = wd.windowLowerBound;
                    def.windowUpperBound = wd.windowUpperBound;
                    def.windowDateRangeUnit = wd.windowDateRangeUnit;
                    this.windows.add(def);
                }
            }
            // Computed columns, value aggregations and both filters are converted by their own
            // definition classes; the ranking flags are copied field by field.
            this.computedColumns = ComputedColumnDefinition.toDefinition(params.computedColumns);
            this.columnAggregations = ColumnAggregations.fromWindowValues(params.values);
            this.rankingFunctions = new RankingFunctions();
            this.rankingFunctions.rank = params.rank;
            this.rankingFunctions.denseRank = params.denseRank;
            this.rankingFunctions.rowNumber = params.rowNumber;
            this.rankingFunctions.cumeDist = params.cumeDist;
            this.rankingFunctions.ntile = params.ntile;
            this.rankingFunctions.ntileValues = params.ntileValues;
            this.preFilter = FilterWithDistinctDefinition.toDefinition(params.preFilter);
            this.postFilter = FilterWithDistinctDefinition.toDefinition(params.postFilter);
            // The overrides map is copied so later edits to the config never alter the parsed
            // params object.
            this.outputColumnNameOverrides = params.outputColumnNameOverrides != null
                    ? new LinkedHashMap<>(params.outputColumnNameOverrides)
                    : new LinkedHashMap<>();
        }

        protected Config() {}
    }

    /**
     * One window frame: optional partitioning and ordering plus frame limits. Row counts apply to
     * row-based limits; the double bounds and the date unit are checked by validate only when
     * windowLimitMode is RANGE.
     */
    public static class WindowDefinition {
        public String name;
        public String prefix;
        public List<String> partitioningColumns;
        public List<OrderColumn> orders;
        public boolean enableLimits;
        public WindowRecipePayloadParams.WindowLimitMode windowLimitMode;
        public boolean limitPreceding;
        public boolean limitFollowing;
        public int precedingRows;
        public int followingRows;
        public double windowLowerBound;
        public double windowUpperBound;
        public WindowRecipePayloadParams.DateDiffUnit windowDateRangeUnit;
    }

    public static class RankingFunctions {
        public boolean rank;
        public boolean denseRank;
        public boolean rowNumber;
        public boolean cumeDist;
        public boolean ntile;
        /**
         * A comma-separated list of positive integers, e.g. "5, 10, 20".
         */
        public String ntileValues;
    }

    public WindowRecipeDefinition(RecipeWithPayload recipeWithPayload) {
        super(recipeWithPayload);
    }

    @Override
    protected Config createConfig(RecipeWithPayload recipeWithPayload) {
        return new Config(recipeWithPayload);
    }

    @Override
    public void updateWithDefinition(RecipeWithPayload recipeWithPayload, UpdateContext context) {
        super.updateWithDefinition(recipeWithPayload, context);
        // The existing payload is parsed again so any payload fields the config does not model
        // keep their current values; only the fields set below are overwritten.
        var params = JSON.parse(recipeWithPayload.payload, WindowRecipePayloadParams.class);
        if (params == null) {
            params = new WindowRecipePayloadParams();
        }
        params.retrievedColumnsSelectionMode = config.selectAllInputColumns
                ? WindowRecipePayloadParams.RetrievedColumnsSelectionMode.ALL
                : WindowRecipePayloadParams.RetrievedColumnsSelectionMode.EXPLICIT;
        List<WindowRecipePayloadParams.WindowDesc> newWindows = new ArrayList<>();
        if (config.windows != null) {
            for (int i = 0; i < config.windows.size(); i++) {
                var def = config.windows.get(i);
                var wd = new WindowRecipePayloadParams.WindowDesc();
                wd.name = def.name;
                wd.prefix = def.prefix;
                // Partitioning and ordering are enabled exactly when their lists are non-empty,
                // which is the inverse of how the Config constructor reads them.
                wd.enablePartitioning = def.partitioningColumns != null && !def.partitioningColumns.isEmpty();
                wd.partitioningColumns = def.partitioningColumns != null ? new ArrayList<>(def.partitioningColumns) : new ArrayList<>();
                wd.enableOrdering = def.orders != null && !def.orders.isEmpty();
                wd.orders = fromOrderColumnsDefinition(def.orders);
                wd.enableLimits = def.enableLimits;
                wd.windowLimitMode = def.windowLimitMode;
                wd.limitPreceding = def.limitPreceding;
                wd.limitFollowing = def.limitFollowing;
                wd.precedingRows = def.precedingRows;
                wd.followingRows = def.followingRows;
                wd.windowLowerBound = def.windowLowerBound;
                wd.windowUpperBound = def.windowUpperBound;
                wd.windowDateRangeUnit = def.windowDateRangeUnit;
                newWindows.add(wd);
            }
        }
        params.windows = newWindows;
        params.computedColumns = ComputedColumnDefinition.fromDefinition(config.computedColumns);
        params.values = new ArrayList<>();
        if (config.columnAggregations != null) {
            // Payload values hold one entry per column with a boolean flag per aggregation type,
            // so the non-custom aggregations are first reduced to their distinct column names. The
            // set comes from Collectors.toSet, so the order of entries in the payload does not
            // follow the config order.
            var columns = config.columnAggregations.stream()
                    .filter(agg -> agg.type != ColumnAggregationType.CUSTOM)
                    .map(agg -> agg.column)
                    .collect(Collectors.toSet());
            for (var columnName : columns) {
                var gv = new WindowRecipePayloadParams.WindowValue();
                gv.column = columnName;
                // Throws IllegalArgumentException for a column found neither in the input schema
                // nor among computed columns; running validate first reports that case as a
                // message instead.
                gv.type = getColumnType(context, columnName);
                // Every aggregation on the current column sets its flag on the shared entry, so
                // MIN and MAX on "price" yield a single entry with both min and max true.
                for (var agg : config.columnAggregations) {
                    if (agg.type != ColumnAggregationType.CUSTOM && columnName.equals(agg.column)) {
                        switch (agg.type) {
                            case VALUE -> gv.value = true;
                            case MIN -> gv.min = true;
                            case MAX -> gv.max = true;
                            case COUNT -> gv.count = true;
                            case COUNT_DISTINCT -> gv.countDistinct = true;
                            case SUM -> gv.sum = true;
                            case AVG -> gv.avg = true;
                            case STD_DEV -> gv.stddev = true;
                            case CONCAT -> {
                                gv.concat = true;
                                // A missing separator defaults to a comma.
                                gv.concatDistinct = agg.mode == ColumnAggregations.Mode.DISTINCT;
                                gv.concatSeparator = agg.concatSeparator == null ? "," : agg.concatSeparator;
                            }
                            case FIRST -> {
                                gv.first = true;
                                // FIRST and LAST write the same firstLastNotNull field, so the
                                // later one in the list wins; validate rejects differing modes on
                                // one column for this reason.
                                gv.firstLastNotNull = agg.mode == ColumnAggregations.Mode.NOT_NULL;
                            }
                            case LAST -> {
                                gv.last = true;
                                gv.firstLastNotNull = agg.mode == ColumnAggregations.Mode.NOT_NULL;
                            }
                            case LEAD -> {
                                gv.lead = true;
                                // LEAD and LEAD_DIFF share leadValues, and LAG and LAG_DIFF share
                                // lagValues, so when both appear on one column the later offsets
                                // replace the earlier. Missing offsets default to "1".
                                gv.leadValues = agg.offsets == null ? "1" : agg.offsets;
                            }
                            case LEAD_DIFF -> {
                                gv.leadDiff = true;
                                gv.leadValues = agg.offsets == null ? "1" : agg.offsets;
                            }
                            case LAG -> {
                                gv.lag = true;
                                gv.lagValues = agg.offsets == null ? "1" : agg.offsets;
                            }
                            case LAG_DIFF -> {
                                gv.lagDiff = true;
                                gv.lagValues = agg.offsets == null ? "1" : agg.offsets;
                            }
                        }
                    }
                }
                params.values.add(gv);
            }
            // Custom aggregations each get their own entry, appended after all per-column entries
            // and identified by alias rather than column.
            for (var agg : config.columnAggregations) {
                if (agg.type == ColumnAggregationType.CUSTOM) {
                    var gv = new WindowRecipePayloadParams.WindowValue();
                    gv.customName = agg.alias;
                    gv.customExpr = agg.sqlExpression;
                    // Type.forName may throw IllegalArgumentException for an unknown type name;
                    // validate reports that case as a message.
                    gv.type = Type.forName(agg.storageType);
                    params.values.add(gv);
                }
            }
        }
        if (config.rankingFunctions != null) {
            params.rank = config.rankingFunctions.rank;
            params.denseRank = config.rankingFunctions.denseRank;
            params.rowNumber = config.rankingFunctions.rowNumber;
            params.cumeDist = config.rankingFunctions.cumeDist;
            params.ntile = config.rankingFunctions.ntile;
            // A null ntileValues leaves whatever the re-parsed payload already held instead of
            // clearing it.
            if (config.rankingFunctions.ntileValues != null) {
                params.ntileValues = config.rankingFunctions.ntileValues;
            }
        }
        params.preFilter = FilterWithDistinctDefinition.fromDefinition(config.preFilter);
        params.postFilter = FilterWithDistinctDefinition.fromDefinition(config.postFilter);
        params.outputColumnNameOverrides = config.outputColumnNameOverrides != null
                ? new LinkedHashMap<>(config.outputColumnNameOverrides)
                : new LinkedHashMap<>();
        recipeWithPayload.payload = JSON.pretty(params);
    }

    /**
     * Collects every problem found instead of stopping at the first, so the caller can show them
     * all; an empty list means the config passed these checks.
     */
    public List<String> validate(UpdateContext context) {
        var errors = new ArrayList<String>();
        if (config.computedColumns != null) {
            errors.addAll(ComputedColumnDefinition.validate(config.computedColumns, "config.computedColumns"));
        }
        if (config.windows != null) {
            for (int i = 0; i < config.windows.size(); i++) {
                var window = config.windows.get(i);
                // Bounds are only checked for RANGE windows with limits enabled, and only on the
                // side whose limit flag is set; a negative lower bound with limitPreceding false
                // is accepted.
                if (
                        window != null
                                && window.enableLimits
                                && window.windowLimitMode == WindowRecipePayloadParams.WindowLimitMode.RANGE
                ) {
                    if (window.limitPreceding && window.windowLowerBound < 0) {
                        errors.add("Invalid value in config.windows[" + i + "].windowLowerBound: RANGE bounds must be non-negative distances. Use limitPreceding/limitFollowing to indicate direction.");
                    }
                    if (window.limitFollowing && window.windowUpperBound < 0) {
                        errors.add("Invalid value in config.windows[" + i + "].windowUpperBound: RANGE bounds must be non-negative distances. Use limitPreceding/limitFollowing to indicate direction.");
                    }
                }
            }
        }
        if (config.columnAggregations != null) {
            for (int i = 0; i < config.columnAggregations.size(); i++) {
                var ca = config.columnAggregations.get(i);
                if (ca.type != ColumnAggregationType.CUSTOM) {
                    // A non-custom aggregation may target either an input column or a computed
                    // column defined in the same config.
                    var isComputedColumn = config.computedColumns != null && ca.column != null && config.computedColumns.stream().anyMatch(cc -> ca.column.equals(cc.name));
                    if (context.inputSchema.getColumn(ca.column) == null && !isComputedColumn) {
                        errors.add("Invalid 'column' value in config.columnAggregations[" + i + "]: " + ca.column + ". There is no such column in the schema of the input dataset or in the computed columns.");
                    }
                    // MEDIAN and MODE have no matching flag in the window payload, so they are
                    // rejected here.
                    if (ca.type == ColumnAggregationType.MEDIAN || ca.type == ColumnAggregationType.MODE) {
                        errors.add("Unsupported aggregation type for Window recipe in config.columnAggregations[" + i + "]: " + ca.type + " is not supported.");
                    }
                } else {
                    if (StringUtils.isBlank(ca.alias)) {
                        errors.add("Missing or empty alias for custom aggregation in config.columnAggregations[" + i + "].");
                    }
                    if (StringUtils.isBlank(ca.sqlExpression)) {
                        errors.add("Missing or empty sqlExpression for custom aggregation in config.columnAggregations[" + i + "].");
                    }
                    if (StringUtils.isBlank(ca.storageType)) {
                        errors.add("Missing or empty storageType for custom aggregation in config.columnAggregations[" + i + "]. It must denote a DSS type.");
                    } else {
                        try {
                            Type.forName(ca.storageType);
                        } catch (IllegalArgumentException e) {
                            errors.add("Invalid DSS type found in 'storageType' in config.columnAggregations[" + i + "]: " + ca.storageType);
                        }
                    }
                }
            }
            // The first occurrence of each column and type pair is recorded; each later repeat
            // adds one error, so three MIN aggregations on "price" give two messages.
            var aggByColumns = new HashMap<String, Set<ColumnAggregationType>>();
            for (var agg : config.columnAggregations) {
                if (agg.type != ColumnAggregationType.CUSTOM && agg.column != null) {
                    var existingTypes = aggByColumns.computeIfAbsent(agg.column, k -> new HashSet<>());
                    if (existingTypes.contains(agg.type)) {
                        errors.add("Duplicate aggregation type found for column " + agg.column + ": " + agg.type);
                    } else {
                        existingTypes.add(agg.type);
                    }
                }
            }
            // A null mode is counted as ALL, so FIRST with no mode and LAST with ALL on the same
            // column agree, while FIRST with NOT_NULL and LAST with ALL give a set of size two and
            // an error.
            Map<String, Set<ColumnAggregations.Mode>> firstLastModesByColumns = new HashMap<>();
            config.columnAggregations.stream()
                    .filter(agg -> agg.type == ColumnAggregationType.FIRST || agg.type == ColumnAggregationType.LAST)
                    .forEach(agg -> firstLastModesByColumns.computeIfAbsent(agg.column, k -> new HashSet<>()).add(agg.mode == null ? ColumnAggregations.Mode.ALL : agg.mode));
            for (var e : firstLastModesByColumns.entrySet()) {
                if (e.getValue().size() > 1) {
                    errors.add("All FIRST and LAST aggregations on a given column must have the same mode. Column " + e.getKey() + " has FIRST and LAST aggregations with different modes.");
                }
            }
            // LEAD/LAG validation: ordering must be defined on at least one window
            boolean hasOrdering = config.windows != null && config.windows.stream()
                    .anyMatch(w -> w.orders != null && !w.orders.isEmpty());
            boolean hasLeadLag = config.columnAggregations.stream()
                    .anyMatch(agg -> agg.type == ColumnAggregationType.LEAD
                            || agg.type == ColumnAggregationType.LEAD_DIFF
                            || agg.type == ColumnAggregationType.LAG
                            || agg.type == ColumnAggregationType.LAG_DIFF);
            if (hasLeadLag && !hasOrdering) {
                errors.add("LEAD, LEAD_DIFF, LAG, and LAG_DIFF aggregations require at least one window with an ordering defined in config.windows[]/orders.");
            }
        }
        if (config.outputColumnNameOverrides != null && !config.outputColumnNameOverrides.isEmpty()) {
            // Computed only when there are overrides to check; the sorted key set also lists the
            // valid choices in the error message.
            var validOverrideKeys = listValidOutputColumnOverrideKeys(context);
            for (var overrideKey : config.outputColumnNameOverrides.keySet()) {
                if (!validOverrideKeys.contains(overrideKey)) {
                    errors.add("Invalid key in config.outputColumnNameOverrides: " + overrideKey + ". Valid keys are: " + String.join(", ", validOverrideKeys));
                }
            }
        }
        return errors;
    }

    private Type getColumnType(UpdateContext context, String columnName) {
        // The input schema is searched first, so an input column wins over a computed column with
        // the same name.
        var column = context.inputSchema.getColumn(columnName);
        if (column != null) {
            return column.getType();
        }
        if (config.computedColumns != null) {
            for (var ccd : config.computedColumns) {
                if (columnName.equals(ccd.name)) {
                    return Type.forName(ccd.type);
                }
            }
        }
        throw new IllegalArgumentException("Unknown column: " + columnName + " cannot be found in the input dataset or in the computed columns");
    }

    private List<SchemaColumn> getSchemaColumns(UpdateContext context) {
        // A new list is built, so adding computed columns never changes the input schema.
        var columns = new ArrayList<>(context.inputSchema.columns);
        if (config.computedColumns != null) {
            for (var computedColumn : config.computedColumns) {
                columns.add(new SchemaColumn(computedColumn.name, Type.forName(computedColumn.type)));
            }
        }
        return columns;
    }

    private Set<String> listValidOutputColumnOverrideKeys(UpdateContext context) {
        // A TreeSet removes duplicate names produced by several windows and keeps keys sorted for
        // the error message.
        Set<String> validKeys = new TreeSet<>();
        // Every input and computed column name is a valid key, whether or not it is aggregated.
        getSchemaColumns(context).stream().map(SchemaColumn::getName).forEach(validKeys::add);
        var prefixes = listWindowPrefixes();
        if (config.columnAggregations != null) {
            for (var aggregation : config.columnAggregations) {
                addAggregationOverrideKeys(validKeys, aggregation, prefixes);
            }
        }
        if (config.rankingFunctions != null) {
            addRankingOverrideKeys(validKeys, prefixes);
        }
        return validKeys;
    }

    private List<String> listWindowPrefixes() {
        if (config.windows == null || config.windows.isEmpty()) {
            // With no windows a single empty prefix is returned, so aggregation and ranking names
            // are still generated, unprefixed.
            return List.of("");
        }
        // A prefix "w1" becomes "w1_" and a null prefix becomes an empty string; distinct stops
        // two windows with the same prefix from repeating work.
        return config.windows.stream()
                .map(window -> window.prefix == null ? "" : window.prefix + "_")
                .distinct()
                .toList();
    }

    /**
     * Adds the output names one aggregation can produce, once for each window prefix. With prefix
     * "w1_" and column "price", MIN gives "w1_price_min" and COUNT_DISTINCT gives
     * "w1_price_distinct".
     */
    private void addAggregationOverrideKeys(Set<String> validKeys, ColumnAggregations aggregation, List<String> prefixes) {
        if (aggregation.type == ColumnAggregationType.CUSTOM) {
            if (StringUtils.isNotBlank(aggregation.alias)) {
                validKeys.add(aggregation.alias);
            }
            return;
        }
        // A non-custom aggregation with no column produces no key; validate reports it separately.
        if (StringUtils.isBlank(aggregation.column)) {
            return;
        }
        for (var prefix : prefixes) {
            // MEDIAN, MODE and any other type without a case add nothing here.
            switch (aggregation.type) {
                // VALUE adds the bare column name without a prefix; repeating it for each prefix
                // adds the same key, which the set ignores.
                case VALUE -> validKeys.add(aggregation.column);
                case MIN -> validKeys.add(prefix + aggregation.column + "_min");
                case MAX -> validKeys.add(prefix + aggregation.column + "_max");
                case COUNT -> validKeys.add(prefix + aggregation.column + "_count");
                case COUNT_DISTINCT -> validKeys.add(prefix + aggregation.column + "_distinct");
                case SUM -> validKeys.add(prefix + aggregation.column + "_sum");
                case AVG -> validKeys.add(prefix + aggregation.column + "_avg");
                case STD_DEV -> validKeys.add(prefix + aggregation.column + "_stddev");
                case CONCAT -> validKeys.add(prefix + aggregation.column + "_concat");
                case FIRST -> validKeys.add(prefix + aggregation.column + "_first");
                case LAST -> validKeys.add(prefix + aggregation.column + "_last");
                case LEAD -> addOffsetKeys(validKeys, prefix + aggregation.column + "_lead", aggregation.offsets);
                case LEAD_DIFF -> addOffsetKeys(validKeys, prefix + aggregation.column + "_lead_diff", aggregation.offsets);
                case LAG -> addOffsetKeys(validKeys, prefix + aggregation.column + "_lag", aggregation.offsets);
                case LAG_DIFF -> addOffsetKeys(validKeys, prefix + aggregation.column + "_lag_diff", aggregation.offsets);
            }
        }
    }

    /**
     * Offsets default to 1 when blank or unparseable. A single offset of 1 gives the bare base
     * name, as in "price_lead"; "3" gives "price_lead3"; "1, 3" gives "price_lead1" and
     * "price_lead3", because once several offsets are present each one is suffixed.
     */
    private void addOffsetKeys(Set<String> validKeys, String baseName, String offsets) {
        var parsedOffsets = parsePositiveIntList(offsets, 1);
        boolean multipleOffsets = parsedOffsets.length > 1;
        for (int offset : parsedOffsets) {
            validKeys.add(baseName + ((offset == 1 && !multipleOffsets) ? "" : offset));
        }
    }

    /**
     * Only enabled ranking functions produce keys, one per window prefix, such as "w1_rank" or
     * "denserank" when there are no windows.
     */
    private void addRankingOverrideKeys(Set<String> validKeys, List<String> prefixes) {
        for (var prefix : prefixes) {
            if (config.rankingFunctions.rank) {
                validKeys.add(prefix + "rank");
            }
            if (config.rankingFunctions.denseRank) {
                validKeys.add(prefix + "denserank");
            }
            if (config.rankingFunctions.rowNumber) {
                validKeys.add(prefix + "rownumber");
            }
            if (config.rankingFunctions.cumeDist) {
                validKeys.add(prefix + "cumedist");
            }
            if (config.rankingFunctions.ntile) {
                // With ntileValues "5, 10, 20" this adds "ntile5", "ntile10" and "ntile20"; a
                // blank value gives the default "ntile10".
                for (int ntileValue : parsePositiveIntList(config.rankingFunctions.ntileValues, 10)) {
                    validKeys.add(prefix + "ntile" + ntileValue);
                }
            }
        }
    }

    /**
     * Returns at least one value: when the input is blank or no part is valid, the result holds
     * only defaultValue.
     */
    private int[] parsePositiveIntList(String rawValues, int defaultValue) {
        if (StringUtils.isBlank(rawValues)) {
            return new int[]{defaultValue};
        }
        // Each part is trimmed before parsing. Parts that are not integers, or are zero or
        // negative, are skipped, so "0, x, 4" yields [4]. Duplicates are kept and order is
        // preserved.
        var parts = rawValues.split(",");
        var values = new ArrayList<Integer>();
        for (var part : parts) {
            try {
                int parsedValue = Integer.parseInt(part.trim());
                if (parsedValue > 0) {
                    values.add(parsedValue);
                }
            } catch (NumberFormatException ignored) {
            }
        }
        if (values.isEmpty()) {
            return new int[]{defaultValue};
        }
        return values.stream().mapToInt(Integer::intValue).toArray();
    }

        /**
         * Maps payload orders to OrderColumn values; the desc boolean becomes the column's
         * direction. A null list gives an empty immutable list.
         */
        private static List<OrderColumn> toOrderColumnsDefinition(List<WindowRecipePayloadParams.Order> orders) {
                if (orders == null) {
                        return List.of();
                }
                return orders.stream()
                                .map(o -> new OrderColumn(o.column, o.desc))
                                .toList();
        }

        /**
         * Reverse of toOrderColumnsDefinition: only a DESC direction sets desc to true, and any
         * other direction writes false.
         */
        private static List<WindowRecipePayloadParams.Order> fromOrderColumnsDefinition(List<OrderColumn> orders) {
                if (orders == null) {
                        return List.of();
                }
                return orders.stream()
                                .map(oc -> new WindowRecipePayloadParams.Order(oc.column, oc.direction == OrderColumn.Direction.DESC))
                                .toList();
        }
}

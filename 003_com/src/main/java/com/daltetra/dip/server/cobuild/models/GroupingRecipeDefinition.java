/*
 * Converts a grouping recipe's JSON payload into an editable config and back: group-by columns,
 * per-column aggregations, custom SQL aggregations, computed columns, a group-count flag and
 * pre/post filters. The Config constructor parses the payload and maps saved output-name overrides
 * back onto aggregation aliases. validate checks a config against the input schema held in
 * UpdateContext and returns messages instead of throwing. updateWithDefinition writes the config
 * into the payload, keeping any payload fields that Config does not manage. Both directions find
 * an aggregation's output name the same way: they build a one-off grouping value and ask it for
 * its derived columns.
 */
package com.daltetra.dip.server.cobuild.models;

import com.daltetra.dip.coremodel.Schema;
import com.daltetra.dip.coremodel.SchemaColumn;
import com.daltetra.dip.dataflow.exec.grouping.GroupingRecipePayloadParams;
import com.daltetra.dip.datasets.SchemaUtils;
import com.daltetra.dip.datasets.Type;
import com.daltetra.dip.utils.JSON;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import org.apache.commons.lang.StringUtils;

public class GroupingRecipeDefinition extends RecipeDefinition<GroupingRecipeDefinition.Config, GroupingRecipeDefinition.UpdateContext> {

    public static class Config extends RecipeConfig {
        public List<String> groupBy;
        public boolean includeGroupCount;
        public List<ColumnAggregations> aggregations;
        public List<ComputedColumnDefinition> computedColumns;
        public FilterWithDistinctDefinition preFilter;
        public FilterWithDistinctDefinition postFilter;

        /**
         * When parsing yields null, a fresh params object supplies defaults, so every field below
         * still gets a non-null list or default value.
         */
        public Config(RecipeWithPayload rp) {
            super(rp);

            GroupingRecipePayloadParams params = JSON.parse(rp.payload, GroupingRecipePayloadParams.class);
            if (params == null) {
                params = new GroupingRecipePayloadParams();
            }
            // A null key list becomes an empty list, and keys that are null or have a null column
            // are dropped, so groupBy holds only plain column names.
            this.groupBy = params.getRawGroupingKeys() == null ? new ArrayList<>() : params.getRawGroupingKeys().stream()
                    .filter(k -> k != null && k.column != null)
                    .map(k -> k.column)
                    .collect(Collectors.toList());
            this.includeGroupCount = params.globalCount;
            this.aggregations = ColumnAggregations.fromGroupingValues(params.values);

            // This has to run after aggregations are built, because it sets their alias fields in
            // place.
            applyAliasesFromOutputOverrides(this.aggregations, params);

            this.computedColumns = ComputedColumnDefinition.toDefinition(params.computedColumns);
            this.preFilter = FilterWithDistinctDefinition.toDefinition(params.preFilter);
            this.postFilter = FilterWithDistinctDefinition.toDefinition(params.postFilter);
        }

        /**
         * Leaves every field null; validate, updateWithDefinition and the helpers treat null lists
         * as empty.
         */
        protected Config() {

        }
    }

    /**
     * inputSchema is used without a null check in validate, getSchemaColumns and getColumnType, so
     * it must be set before those calls.
     */
    public static class UpdateContext extends IRecipeDefinition.RecipeUpdateContext {

        public Schema inputSchema;
    }

    public GroupingRecipeDefinition(RecipeWithPayload rp) {
        super(rp);
    }

    /**
     * An empty result means valid. Three passes run over the aggregations: per-entry checks,
     * duplicate (column, type) pairs, and consistent FIRST/LAST modes. Computed columns are
     * checked last.
     */
    public List<String> validate(UpdateContext context) {
        List<String> errors = new ArrayList<>();
        if (this.config.aggregations != null) {
            for (int i = 0 ; i < this.config.aggregations.size() ; i++) {
                ColumnAggregations ca = this.config.aggregations.get(i);
                if (ca.type != ColumnAggregationType.CUSTOM) {
                    // A standard aggregation may target a computed column, which is matched by
                    // exact name against the computed column definitions.
                    boolean isComputedColumn = this.config.computedColumns != null && this.config.computedColumns.stream()
                            .anyMatch(cc -> ca.column != null && Objects.equals(ca.column, cc.name));
                    if (context.inputSchema.getColumn(ca.column) == null && !isComputedColumn) {
                        errors.add("Invalid 'column' value in config.aggregations[" + i + "]: " + ca.column + ". There is no such column in the schema of the input dataset or in the computed columns.");
                    }
                    if ((ca.type == ColumnAggregationType.FIRST || ca.type == ColumnAggregationType.LAST) && StringUtils.isBlank(ca.orderColumn)) {
                        errors.add("Missing 'orderColumn' value in config.aggregations[" + i + "]. FIRST and LAST aggregations types require an order column.");
                    }
                    // These types are always reported for this recipe, even when the column and
                    // order column are fine.
                    if (ca.type == ColumnAggregationType.VALUE
                            || ca.type == ColumnAggregationType.LEAD
                            || ca.type == ColumnAggregationType.LEAD_DIFF
                            || ca.type == ColumnAggregationType.LAG
                            || ca.type == ColumnAggregationType.LAG_DIFF) {
                        errors.add("Unsupported aggregation type for Grouping recipe: %s".formatted(ca.type));
                    }
                } else {
                    if (StringUtils.isBlank(ca.alias)) {
                        errors.add("Missing or empty alias for custom aggregation in config.aggregations[" + i + "].");
                    }
                    if (StringUtils.isBlank(ca.sqlExpression)) {
                        errors.add("Missing or empty sqlExpression for custom aggregation in config.aggregations[" + i + "].");
                    }

                    if(StringUtils.isBlank(ca.storageType)) {
                        errors.add("Missing or empty storageType for custom aggregation in config.aggregations[" + i + "]. It must denote a DSS type");
                    }
                    // Type.forName is tried even after the blank check has failed, and an
                    // IllegalArgumentException from it becomes an error message instead of
                    // escaping.
                    try {
                        Type.forName(ca.storageType);
                    }catch (IllegalArgumentException iae) {
                        errors.add("Invalid DSS type found in 'storageType' in config.customAggregations[" + i + "]: " + ca.storageType);
                    }
                }
            }
            // Custom aggregations are skipped. For SUM, SUM, AVG on "price", the second SUM finds
            // SUM already in the set and adds one error, and AVG is added normally.
            Map<String, Set<ColumnAggregationType>> aggByColumns = new HashMap<>();
            for (ColumnAggregations agg: this.config.aggregations) {
                if (agg.type != ColumnAggregationType.CUSTOM) {
                    Set<ColumnAggregationType> existingTypes = aggByColumns.computeIfAbsent(agg.column, k -> new HashSet<>());
                    if (existingTypes.contains(agg.type)) {
                        errors.add("Duplicate aggregation type found for column " + agg.column + ": " + agg.type);
                    } else {
                        existingTypes.add(agg.type);
                    }
                }
            }

            // A null mode counts as ALL. With FIRST (mode null) and LAST (mode DISTINCT) on
            // "date", the set is {ALL, DISTINCT}, its size is 2, and one error is added for
            // "date".
            Map<String, Set<ColumnAggregations.Mode>> firstLastModesByColumns = new HashMap<>();
            this.config.aggregations.stream()
                    .filter(agg -> agg.type == ColumnAggregationType.FIRST || agg.type == ColumnAggregationType.LAST)
                    .forEach(agg -> {
                        Set<ColumnAggregations.Mode> existingModes = firstLastModesByColumns.computeIfAbsent(agg.column, k -> new HashSet<>());
                        existingModes.add(agg.mode == null ? ColumnAggregations.Mode.ALL : agg.mode);
                    });
            for (var e: firstLastModesByColumns.entrySet()) {
                String column = e.getKey();
                Set<ColumnAggregations.Mode> firstLastModes = e.getValue();
                if (firstLastModes.size() > 1) {
                    errors.add("All FIRST and LAST aggregations on a given column must have the same mode. %s column has FIRST and LAST aggregations with different modes".formatted(column));
                }
            }
        }

        // Errors from computed columns carry the "config.computedColumns" path prefix so they read
        // like the aggregation messages above.
        if (this.config.computedColumns != null) {
            errors.addAll(ComputedColumnDefinition.validate(this.config.computedColumns, "config.computedColumns"));
        }

        return errors;
    }

    @Override
    protected Config createConfig(RecipeWithPayload rp) {
        return new Config(rp);
    }

    @Override
    public void updateWithDefinition(RecipeWithPayload recipeWithPayload, UpdateContext context) {
        super.updateWithDefinition(recipeWithPayload, context);

        GroupingRecipePayloadParams params = JSON.parse(recipeWithPayload.payload, GroupingRecipePayloadParams.class);
        if (params == null) {
            params = new GroupingRecipePayloadParams();
        }

        // getColumnType throws for a column found in neither the input schema nor the computed
        // columns, so one unknown group-by column aborts the whole update before the payload is
        // written.
        List<GroupingRecipePayloadParams.GroupingKey> newKeys = this.config.groupBy == null ? new ArrayList<>() : this.config.groupBy.stream()
                .map(col -> new GroupingRecipePayloadParams.GroupingKey(col, getColumnType(context, col)))
                .collect(Collectors.toList());
        params.setGroupingKeys(newKeys);

        // Every non-key column, input or computed, gets a grouping value, including columns with
        // no aggregation, which carry only their name and type.
        List<SchemaColumn> columnsForGroupingValues = this.getSchemaColumns(context).stream()
                .filter(c -> this.config.groupBy == null || !this.config.groupBy.contains(c.getName()))
                .toList();
        params.values = toGroupingValues(this.config.aggregations, columnsForGroupingValues);

        // Edits go to a copy of the parsed map, and a missing map starts empty.
        Map<String, String> outputColumnNameOverrides = params.outputColumnNameOverrides != null
                ? new HashMap<>(params.outputColumnNameOverrides)
                : new HashMap<>();

        List<SchemaColumn> schemaColumns = this.getSchemaColumns(context);
        // First every generated name of each standard aggregation is removed, then the aliased
        // ones are put back. Clearing an alias therefore drops its override, while overrides for
        // names no aggregation generates are kept. Group-key columns are included here, unlike the
        // list used for grouping values.
        listStandardAggregationGeneratedNames(this.config.aggregations, schemaColumns).forEach(outputColumnNameOverrides::remove);
        outputColumnNameOverrides.putAll(buildStandardAggregationAliases(this.config.aggregations, schemaColumns));
        params.outputColumnNameOverrides = new HashMap<>(outputColumnNameOverrides);

        params.computedColumns = ComputedColumnDefinition.fromDefinition(this.config.computedColumns);
        params.globalCount = this.config.includeGroupCount;
        params.preFilter = FilterWithDistinctDefinition.fromDefinition(this.config.preFilter);
        params.postFilter = FilterWithDistinctDefinition.fromDefinition(this.config.postFilter);

        // The payload string is replaced as a whole with pretty-printed JSON of the updated
        // params.
        recipeWithPayload.payload = JSON.pretty(params);
    }

    /**
     * A null aggregation list yields no values at all. Otherwise the result is one value per
     * column in schema order, followed by custom aggregations in their config order.
     */
    private static List<GroupingRecipePayloadParams.GroupingValue> toGroupingValues(List<ColumnAggregations> aggregations, List<SchemaColumn> columns) {
        if (aggregations == null) {
            return List.of();
        }
        List<GroupingRecipePayloadParams.GroupingValue> newValues = new ArrayList<>();
        for (SchemaColumn column : columns) {
            newValues.add(toGroupingValue(aggregations, column));
        }

        // Manage the custom aggregations
        for (ColumnAggregations agg : aggregations) {
            if (agg.type == ColumnAggregationType.CUSTOM) {
                GroupingRecipePayloadParams.GroupingValue gv = new GroupingRecipePayloadParams.GroupingValue();
                gv.customName = agg.alias;
                gv.customExpr = agg.sqlExpression;
                // The storage type is normalised through the Type enum name, so a storage type
                // that Type.forName rejects throws here rather than being reported.
                gv.type = Type.forName(agg.storageType).name();
                newValues.add(gv);
            }
        }

        return newValues;
    }

    /**
     * Every standard aggregation whose column equals this column's name exactly is merged into the
     * same grouping value, so SUM and AVG on "price" share one entry. Locale.ROOT keeps the
     * lower-casing the same in every default locale.
     */
    private static GroupingRecipePayloadParams.GroupingValue toGroupingValue(List<ColumnAggregations> aggregations, SchemaColumn column) {
        GroupingRecipePayloadParams.GroupingValue gv = new GroupingRecipePayloadParams.GroupingValue();
        gv.column = column.getName();
        gv.type = column.getTypeString().toLowerCase(Locale.ROOT);
        for (ColumnAggregations agg: aggregations) {
            if (agg.type != ColumnAggregationType.CUSTOM && column.getName().equals(agg.column)) {
                ColumnAggregations.fillGroupingValueAggregations(agg, gv);
            }
        }
        return gv;
    }

    /**
     * This is the reverse of buildStandardAggregationAliases. Config has only the payload, so the
     * input schema is rebuilt from it. The generated name of each standard aggregation is looked
     * up in the overrides, and a non-blank hit becomes that aggregation's alias.
     */
    private static void applyAliasesFromOutputOverrides(List<ColumnAggregations> aggregations, GroupingRecipePayloadParams params) {
        if (aggregations == null || aggregations.isEmpty() || params.outputColumnNameOverrides == null || params.outputColumnNameOverrides.isEmpty()) {
            return;
        }

        Schema inputSchema = inferInputSchema(params);
        SchemaUtils.SafeColumnIdentifierSuffixer safeSuffixer = new SchemaUtils.SafeColumnIdentifierSuffixer(null, inputSchema);

        for (ColumnAggregations agg : aggregations) {
            // Custom aggregations keep the alias they were built with, and aggregations without a
            // column have no generated name to look up.
            if (agg.type == ColumnAggregationType.CUSTOM || StringUtils.isBlank(agg.column)) {
                continue;
            }
            String generatedOutputName = getAliasedGeneratedOutputName(agg, inputSchema, safeSuffixer);
            if (StringUtils.isNotBlank(generatedOutputName)) {
                String alias = params.outputColumnNameOverrides.get(generatedOutputName);
                if (StringUtils.isNotBlank(alias)) {
                    agg.alias = alias;
                }
            }
        }
    }

    /**
     * The first occurrence of a name wins across grouping keys, grouping values and computed
     * columns. A key without a type defaults to STRING, and computed columns without a name or
     * type are skipped.
     */
    private static Schema inferInputSchema(GroupingRecipePayloadParams params) {
        Schema schema = new Schema();
        if (params.getRawGroupingKeys() != null) {
            for (GroupingRecipePayloadParams.GroupingKey key : params.getRawGroupingKeys()) {
                if (key != null && StringUtils.isNotBlank(key.column) && schema.getColumn(key.column) == null) {
                    schema.addColumn(key.column, key.type != null ? key.type : Type.STRING);
                }
            }
        }

        if (params.values != null) {
            for (GroupingRecipePayloadParams.GroupingValue value : params.values) {
                if (value != null && StringUtils.isNotBlank(value.column) && schema.getColumn(value.column) == null) {
                    schema.addColumn(value.column, value.getType());
                }
            }
        }

        if (params.computedColumns != null) {
            params.computedColumns.stream()
                    .filter(cc -> cc != null && StringUtils.isNotBlank(cc.name) && StringUtils.isNotBlank(cc.type) && schema.getColumn(cc.name) == null)
                    .forEach(cc -> schema.addColumn(cc.name, Type.forName(cc.type)));
        }

        return schema;
    }

    /**
     * Lists the chosen name of every standard aggregation, aliased or not, so the caller can clear
     * stale overrides before adding current aliases.
     */
    private static List<String> listStandardAggregationGeneratedNames(List<ColumnAggregations> aggregations, List<SchemaColumn> columns) {
        if (aggregations == null || aggregations.isEmpty()) {
            return List.of();
        }

        // The schema and suffixer are built from the same columns that
        // buildStandardAggregationAliases receives, so both methods pick the same generated names.
        Schema inputSchema = new Schema();
        columns.forEach(inputSchema::addColumn);
        SchemaUtils.SafeColumnIdentifierSuffixer safeSuffixer = new SchemaUtils.SafeColumnIdentifierSuffixer(null, inputSchema);
        List<String> names = new ArrayList<>();
        for (ColumnAggregations agg : aggregations) {
            if (agg.type == ColumnAggregationType.CUSTOM || StringUtils.isBlank(agg.column)) {
                continue;
            }
            String generatedOutputName = getAliasedGeneratedOutputName(agg, inputSchema, safeSuffixer);
            if (StringUtils.isNotBlank(generatedOutputName)) {
                names.add(generatedOutputName);
            }
        }
        return names;
    }

    /**
     * Maps each aliased standard aggregation's chosen generated name to its alias. Aggregations
     * with a blank alias add nothing, so their names are left out of the payload overrides.
     */
    private static Map<String, String> buildStandardAggregationAliases(List<ColumnAggregations> aggregations, List<SchemaColumn> columns) {
        if (aggregations == null || aggregations.isEmpty()) {
            return Map.of();
        }

        Schema inputSchema = new Schema();
        columns.forEach(inputSchema::addColumn);
        SchemaUtils.SafeColumnIdentifierSuffixer safeSuffixer = new SchemaUtils.SafeColumnIdentifierSuffixer(null, inputSchema);
        Map<String, String> aliases = new HashMap<>();

        for (ColumnAggregations agg : aggregations) {
            if (agg.type == ColumnAggregationType.CUSTOM || StringUtils.isBlank(agg.column) || StringUtils.isBlank(agg.alias)) {
                continue;
            }
            String generatedOutputName = getAliasedGeneratedOutputName(agg, inputSchema, safeSuffixer);
            if (StringUtils.isNotBlank(generatedOutputName)) {
                aliases.put(generatedOutputName, agg.alias);
            }
        }
        return aliases;
    }

    /**
     * Returns null when the column is unknown or derives no names. With exactly one name, that
     * name is returned. When an aggregation derives several names, COUNT with DISTINCT mode takes
     * the first name ending in "_distinct", and every other case takes the last name. Example: for
     * two names where only the second ends in "_distinct", the second is returned.
     */
    private static String getAliasedGeneratedOutputName(ColumnAggregations agg, Schema inputSchema, SchemaUtils.SafeColumnIdentifierSuffixer safeSuffixer) {
        SchemaColumn column = inputSchema.getColumn(agg.column);
        if (column == null) {
            return null;
        }
        List<String> generatedNames = getGeneratedOutputNames(agg, column, safeSuffixer);
        if (generatedNames.isEmpty()) {
            return null;
        }
        if (generatedNames.size() == 1) {
            return generatedNames.get(0);
        }
        if (agg.type == ColumnAggregationType.COUNT && agg.mode == ColumnAggregations.Mode.DISTINCT) {
            return generatedNames.stream()
                    .filter(name -> name.endsWith("_distinct"))
                    .findFirst()
                    .orElse(generatedNames.get(generatedNames.size() - 1));
        }
        return generatedNames.get(generatedNames.size() - 1);
    }

    /**
     * The grouping value holds only this aggregation and uses a fresh default params object, so
     * the derived names reflect this aggregation alone. The type string is lower-cased exactly as
     * in toGroupingValue.
     */
    private static List<String> getGeneratedOutputNames(ColumnAggregations agg, SchemaColumn inputColumn, SchemaUtils.SafeColumnIdentifierSuffixer safeSuffixer) {
        GroupingRecipePayloadParams.GroupingValue gv = new GroupingRecipePayloadParams.GroupingValue();
        gv.column = agg.column;
        gv.type = inputColumn.getTypeString().toLowerCase(Locale.ROOT);
        ColumnAggregations.fillGroupingValueAggregations(agg, gv);
        return gv.getDerivedColumns(new GroupingRecipePayloadParams(), inputColumn.getType(), safeSuffixer).stream()
                .map(SchemaColumn::getName)
                .toList();
    }

    /**
     * Input columns come first, then computed columns in config order. A computed type that
     * Type.forName rejects throws here.
     */
    private List<SchemaColumn> getSchemaColumns(UpdateContext context) {
        List<SchemaColumn> columns = new ArrayList<>(context.inputSchema.columns);
        if (this.config.computedColumns != null) {
            for (ComputedColumnDefinition computedColumn : this.config.computedColumns) {
                columns.add(new SchemaColumn(computedColumn.name, Type.forName(computedColumn.type)));
            }
        }
        return columns;
    }

    /**
     * The input schema takes precedence over a computed column with the same name, and the first
     * matching computed column wins.
     */
    private Type getColumnType(UpdateContext context, String columnName) {
        SchemaColumn column = context.inputSchema.getColumn(columnName);
        if (column != null) {
            return column.getType();
        }
        if (this.config.computedColumns != null) {
            for (ComputedColumnDefinition ccd : this.config.computedColumns) {
                if (columnName.equals(ccd.name)) {
                    return Type.forName(ccd.type);
                }
            }
        }
        throw new IllegalArgumentException("Unknown column: " + columnName + " cannot be found in the input dataset or in the computed columns");
    }
}

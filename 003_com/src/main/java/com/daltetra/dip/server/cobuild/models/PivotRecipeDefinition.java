/*
 * Converts a pivot recipe's JSON payload into an editable Config and writes that Config back into
 * the payload. The Config holds the identifier selection, the pivots, the other-column
 * aggregations, the computed columns and a pre-filter. The constructor parses
 * PivotRecipePayloadParams and maps each engine PivotElement to a PivotDefinition.
 * updateWithDefinition does the reverse into PivotElements and GroupingValues, then re-serializes
 * the payload. validate and the write path both need an UpdateContext with inputSchema set,
 * because column lookups check the input schema first and then the computed columns by name.
 * validate collects messages, while the write path throws IllegalArgumentException on an unknown
 * column or on a CUSTOM aggregation in a pivot's value columns.
 */
package com.daltetra.dip.server.cobuild.models;

import com.daltetra.dip.coremodel.Schema;
import com.daltetra.dip.coremodel.SchemaColumn;
import com.daltetra.dip.dataflow.exec.grouping.GroupingRecipePayloadParams;
import com.daltetra.dip.dataflow.exec.pivot.PivotElement;
import com.daltetra.dip.dataflow.exec.pivot.PivotRecipePayloadParams;
import com.daltetra.dip.datasets.Type;
import com.daltetra.dip.utils.JSON;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import org.apache.commons.lang3.StringUtils;

public class PivotRecipeDefinition extends RecipeDefinition<PivotRecipeDefinition.Config, PivotRecipeDefinition.UpdateContext>{

    /**
     * Definition for a "Pivot" recipe
     */
    static public class Config extends RecipeDefinition.RecipeConfig {
        /**
         * A null value in the payload becomes EXPLICIT.
         */
        public IdentifierColumnsSelection identifierColumnsSelection;
        /**
         * Identifier columns used when the selection is EXPLICIT; the list is a fresh copy, so
         * editing it does not alter the parsed payload object.
         */
        public List<String> explicitIdentifiers;
        public List<PivotDefinition> pivots;
        public List<ColumnAggregations> otherColumns;
        public List<ComputedColumnDefinition> computedColumns;
        public FilterWithDistinctDefinition preFilter;
        /**
         * Copied to and from the payload flag of the same name without any other use here.
         */
        public boolean sortModalities;

        public Config(RecipeWithPayload rp) {
            super(rp);

            // A payload that parses to null is treated as an empty params object, so every field
            // below falls back to its default (for example an empty pivot list).
            PivotRecipePayloadParams params = JSON.parse(rp.payload, PivotRecipePayloadParams.class);
            if(params == null) {
                params = new PivotRecipePayloadParams();
            }

            // Mapping goes through name(), so this enum and the payload enum must keep constants
            // with identical names or valueOf throws IllegalArgumentException.
            identifierColumnsSelection = params.identifierColumnsSelection == null ? IdentifierColumnsSelection.EXPLICIT : IdentifierColumnsSelection.valueOf(params.identifierColumnsSelection.name());
            explicitIdentifiers = params.explicitIdentifiers == null ? new ArrayList<>() : new ArrayList<>(params.explicitIdentifiers);
            pivots = toPivotDefinition(params.pivots);
            otherColumns = ColumnAggregations.fromGroupingValues(params.otherColumns);
            computedColumns = ComputedColumnDefinition.toDefinition(params.computedColumns);
            preFilter = FilterWithDistinctDefinition.toDefinition(params.preFilter);
            sortModalities = params.sortModalities;
        }

        /**
         * Builds a Config with every field left unset and without reading a payload.
         */
        protected Config() {
        }
    }

    /**
     * Context for an update.
     */
    static public class UpdateContext extends IRecipeDefinition.RecipeUpdateContext {

        // The calculated schema of the input dataset
        public Schema inputSchema;

    }

    static public enum IdentifierColumnsSelection {
        EXPLICIT,
        ALL_BUT_USED
    }

    /**
     * Mirrors PivotElement.PivotValueLimit; AT_LEAST_N_OCCURRENCE is the only constant whose
     * engine name differs (AT_LEAST_N_OCC).
     */
    static public enum PivotValueLimit {
        NO_LIMIT,
        TOP_N,
        AT_LEAST_N_OCCURRENCE,
        EXPLICIT
    }

    /**
     * Editable form of one PivotElement. topnLimit and minOccurrenceLimit are null when unset,
     * where the engine element stores 0. generateCountOfRecordsColumn is carried to and from the
     * element's globalCount flag.
     */
    static public class PivotDefinition {
        public List<String> keyColumns;
        public PivotValueLimit valueLimit;
        public Integer topnLimit;
        public Integer minOccurrenceLimit;
        public List<List<String>> explicitValues;
        public boolean generateCountOfRecordsColumn;
        public List<ColumnAggregations> valueColumns;
    }


    public PivotRecipeDefinition(RecipeWithPayload rp){
        super(rp);
    }

    @Override
    protected Config createConfig(RecipeWithPayload rp) {
        return new Config(rp);
    }

    @Override
    public void updateWithDefinition(RecipeWithPayload recipeWithPayload, UpdateContext context) {
        // The parent updates first, then the payload is reparsed, so payload fields that this
        // Config does not manage are kept and only the fields assigned below are overwritten.
        super.updateWithDefinition(recipeWithPayload,context);

        PivotRecipePayloadParams params = JSON.parse(recipeWithPayload.payload, PivotRecipePayloadParams.class);
        if(params == null) {
            params = new PivotRecipePayloadParams();
        }

        params.identifierColumnsSelection = config.identifierColumnsSelection == null ? PivotRecipePayloadParams.IdentifierColumnsSelection.EXPLICIT : PivotRecipePayloadParams.IdentifierColumnsSelection.valueOf(config.identifierColumnsSelection.name());
        params.explicitIdentifiers = config.explicitIdentifiers == null ? new ArrayList<>() : new ArrayList<>(config.explicitIdentifiers);
        // Pivot value columns are resolved against context.inputSchema here; an unknown column or
        // a CUSTOM aggregation throws instead of producing a message.
        params.pivots = fromDefinition(context, config.pivots);
        // Unlike pivot value columns, other-column aggregations are merged per column, and CUSTOM
        // entries are dropped without error.
        params.otherColumns = toGroupingValue(context, config.otherColumns);
        params.computedColumns = ComputedColumnDefinition.fromDefinition(config.computedColumns);
        params.preFilter = FilterWithDistinctDefinition.fromDefinition(config.preFilter);
        params.sortModalities = config.sortModalities;

        recipeWithPayload.payload = JSON.pretty(params);
    }

    /**
     * Returns human-readable messages whose paths follow the Config layout, such as
     * "config.pivots[0]/keyColumns"; an empty list means no rule below was broken. It never throws
     * for a bad column.
     */
    public List<String> validate(UpdateContext context) {
        List<String> errors = new ArrayList<>();

        // 1. check computed columns
        if(config.computedColumns != null) {
            errors.addAll(ComputedColumnDefinition.validate(config.computedColumns, "config.computedColumns"));
        }

        // 2. check pivots
        if(config.pivots != null && !config.pivots.isEmpty()) {
            for(int pi = 0; pi < config.pivots.size(); pi++) {
                PivotDefinition pd = config.pivots.get(pi);
                String pivotPath = "config.pivots[" + pi + "]";

                if(pd.keyColumns == null || pd.keyColumns.isEmpty()) {
                    errors.add(pivotPath + "/keyColumns must contain at least one column.");
                } else {
                    for(String keyCol : pd.keyColumns) {
                        // A key column is accepted when it is in the input schema or when it
                        // matches the name of a computed column.
                        boolean isComputed = config.computedColumns != null
                                && config.computedColumns.stream().anyMatch(cc -> keyCol.equals(cc.name));
                        if(context.inputSchema.getColumn(keyCol) == null && !isComputed) {
                            errors.add("Invalid key column in " + pivotPath + "/keyColumns: " + keyCol
                                    + ". There is no such column in the schema of the input dataset or in the computed columns.");
                        }
                    }
                }

                if(pd.valueLimit == null) {
                    errors.add("Missing valueLimit in " + pivotPath + ".");
                } else {
                    // Each limit mode requires its own parameter; for example TOP_N with topnLimit
                    // 0 or null adds a message, and NO_LIMIT needs nothing.
                    switch(pd.valueLimit) {
                        case NO_LIMIT:
                            break;
                        case TOP_N:
                            if(pd.topnLimit == null || pd.topnLimit <= 0) {
                                errors.add(pivotPath + "/topnLimit must be a positive integer when valueLimit is TOP_N.");
                            }
                            break;
                        case AT_LEAST_N_OCCURRENCE:
                            if(pd.minOccurrenceLimit == null || pd.minOccurrenceLimit <= 0) {
                                errors.add(pivotPath + "/minOccurrenceLimit must be a positive integer when valueLimit is AT_LEAST_N_OCCURRENCE.");
                            }
                            break;
                        case EXPLICIT:
                            if(pd.explicitValues == null || pd.explicitValues.isEmpty()) {
                                errors.add(pivotPath + "/explicitValues must not be empty when valueLimit is EXPLICIT.");
                            }
                            break;
                    }
                }

                // validate valueColumns aggregations
                if(pd.valueColumns != null) {
                    errors.addAll(validatePivotAggregations(context, pd.valueColumns, pivotPath + "/valueColumns"));
                }
            }
        } else {
            // A null pivot list and an empty one are both rejected, since a pivot recipe needs at
            // least one pivot.
            errors.add("config.pivots must contain at least one pivot definition.");
        }

        // 3. check otherColumns aggregations
        if(config.otherColumns != null) {
            errors.addAll(validatePivotAggregations(context, config.otherColumns, "config.otherColumns"));
        }

        return errors;
    }

    /**
     * Runs three checks and returns all their messages together. The first is a per-entry type and
     * column check. The second rejects the same aggregation type repeated on one column. The third
     * requires FIRST and LAST on a column to share one mode.
     */
    private List<String> validatePivotAggregations(UpdateContext context, List<ColumnAggregations> aggregations, String path) {
        List<String> errors = new ArrayList<>();
        for(int i = 0; i < aggregations.size(); i++) {
            ColumnAggregations ca = aggregations.get(i);
            // CUSTOM is reported on its own, and unsupported types like VALUE or MODE are reported
            // before the column is checked, so each entry gets at most one type message.
            if(ca.type == ColumnAggregationType.CUSTOM ) {
                errors.add("CUSTOM aggregations are not supported in " + path + "[" + i + "].");
            } else if(ca.type == ColumnAggregationType.VALUE
                    || ca.type == ColumnAggregationType.LEAD
                    || ca.type == ColumnAggregationType.LEAD_DIFF
                    || ca.type == ColumnAggregationType.LAG
                    || ca.type == ColumnAggregationType.LAG_DIFF
                    || ca.type == ColumnAggregationType.MODE)
            {
                errors.add("Unsupported aggregation type for Pivot recipe in " + path + "[" + i + "]: " + ca.type + ".");
            } else {
                boolean isComputedColumn = config.computedColumns != null
                        && config.computedColumns.stream().anyMatch(cc -> ca.column != null && ca.column.equals(cc.name));
                if(context.inputSchema.getColumn(ca.column) == null && !isComputedColumn) {
                    errors.add("Invalid 'column' value in " + path + "[" + i + "]: " + ca.column
                            + ". There is no such column in the schema of the input dataset or in the computed columns.");
                }
                // FIRST and LAST pick a row by ordering, so a blank orderColumn is an error; other
                // aggregation types do not need one.
                if(ca.type == ColumnAggregationType.FIRST || ca.type == ColumnAggregationType.LAST) {
                    if(StringUtils.isBlank(ca.orderColumn)) {
                        errors.add("Missing 'orderColumn' value in " + path + "[" + i + "]. FIRST and LAST aggregations require an order column.");
                    }
                }
            }

        }

        // unique ColumnAggregationType by column
        Map<String, Set<ColumnAggregationType>> aggByColumns = new HashMap<>();
        // Entries with a null column are skipped here. For example, [SUM price, AVG price, SUM
        // price] adds one duplicate message, for the third entry.
        for(ColumnAggregations agg : aggregations) {
            if(agg.type != ColumnAggregationType.CUSTOM && agg.column != null) {
                Set<ColumnAggregationType> existingTypes = aggByColumns.computeIfAbsent(agg.column, k -> new HashSet<>());
                if(existingTypes.contains(agg.type)) {
                    errors.add("Duplicate aggregation type found for column " + agg.column + ": " + agg.type + " in " + path + ".");
                } else {
                    existingTypes.add(agg.type);
                }
            }
        }

        // First or Last must all have the same "mode"
        Map<String, Set<ColumnAggregations.Mode>> firstLastModes = new HashMap<>();
        aggregations.stream()
                .filter(agg -> agg.type == ColumnAggregationType.FIRST || agg.type == ColumnAggregationType.LAST)
                .forEach(agg -> firstLastModes.computeIfAbsent(agg.column, k -> new HashSet<>()).add(agg.mode == null ? ColumnAggregations.Mode.ALL : agg.mode));
        for(Map.Entry<String, Set<ColumnAggregations.Mode>> e : firstLastModes.entrySet()) {
            if(e.getValue().size() > 1) {
                errors.add("All FIRST and LAST aggregations on a given column must have the same mode in " + path + ". Column " + e.getKey() + " has FIRST and LAST aggregations with different modes.");
            }
        }

        return errors;
    }

    /**
     * Merges all aggregations of a column into one GroupingValue. The LinkedHashMap keeps columns
     * in order of first appearance, so [SUM a, AVG b, MAX a] gives a GroupingValue for a (SUM,
     * MAX) followed by one for b (AVG).
     */
    private List<GroupingRecipePayloadParams.GroupingValue> toGroupingValue(UpdateContext context, List<ColumnAggregations> aggregations) {
        Map<String, List<ColumnAggregations>> aggByColumns = new LinkedHashMap<>();
        for(ColumnAggregations agg : aggregations) {
            if(agg.type != ColumnAggregationType.CUSTOM) {
                aggByColumns.computeIfAbsent(agg.column, k -> new ArrayList<>()).add(agg);
            }
        }

        List<GroupingRecipePayloadParams.GroupingValue> gvs = new ArrayList<>();
        for(String column : aggByColumns.keySet()) {
            GroupingRecipePayloadParams.GroupingValue gv = new GroupingRecipePayloadParams.GroupingValue();
            gv.column = column;
            // Locale.ROOT keeps the lowercase type name independent of the server's default
            // locale.
            gv.type = getColumnType(context, column).getName().toLowerCase(Locale.ROOT);
            for(ColumnAggregations agg : aggByColumns.get(column)) {
                ColumnAggregations.fillGroupingValueAggregations(agg, gv);
            }
            gvs.add(gv);
        }

        return gvs;
    }

    /**
     * Null from the engine means NO_LIMIT. The default branch is reached only for an engine
     * constant not listed above.
     */
    private static PivotValueLimit toValueLimit(PivotElement.PivotValueLimit engineLimit) {
        if(engineLimit == null) {
            return PivotValueLimit.NO_LIMIT;
        }

        PivotValueLimit limit;
        switch (engineLimit) {
            case NO_LIMIT:
                limit = PivotValueLimit.NO_LIMIT;
                break;
            case TOP_N:
                limit = PivotValueLimit.TOP_N;
                break;
            case AT_LEAST_N_OCC:
                limit = PivotValueLimit.AT_LEAST_N_OCCURRENCE;
                break;
            case EXPLICIT:
                limit = PivotValueLimit.EXPLICIT;
                break;
            default:
                throw new IncompatibleClassChangeError();
        }
        return limit;
    }

    /**
     * Reverse of toValueLimit, with null also mapped to NO_LIMIT, so a missing limit written back
     * becomes NO_LIMIT in the payload.
     */
    private static PivotElement.PivotValueLimit fromValueLimit(PivotValueLimit limit) {
        if(limit == null) {
            return PivotElement.PivotValueLimit.NO_LIMIT;
        }

        PivotElement.PivotValueLimit limit1;
        switch (limit) {
            case TOP_N:
                limit1 = PivotElement.PivotValueLimit.TOP_N;
                break;
            case AT_LEAST_N_OCCURRENCE:
                limit1 = PivotElement.PivotValueLimit.AT_LEAST_N_OCC;
                break;
            case EXPLICIT:
                limit1 = PivotElement.PivotValueLimit.EXPLICIT;
                break;
            case NO_LIMIT:
                limit1 = PivotElement.PivotValueLimit.NO_LIMIT;
                break;
            default:
                throw new IncompatibleClassChangeError();
        }
        return limit1;
    }

    /**
     * A null engine list becomes an empty, modifiable list rather than null.
     */
    private static List<PivotDefinition> toPivotDefinition(List<PivotElement> pel) {
        if(pel == null) {
            return new ArrayList<>();
        }
        return pel.stream().map(PivotRecipeDefinition::toPivotDefinition).collect(Collectors.toList());
    }

    private static PivotDefinition toPivotDefinition(PivotElement pe) {
        PivotDefinition pd = new PivotDefinition();
        pd.keyColumns = pe.keyColumns == null ? new ArrayList<>() : new ArrayList<>(pe.keyColumns);
        pd.valueLimit = toValueLimit(pe.valueLimit);
        // Non-positive engine values become null, so validate reports them when the matching limit
        // mode is selected. For example, topnLimit 0 with TOP_N reads back as null and is flagged.
        pd.topnLimit = pe.topnLimit > 0 ? pe.topnLimit : null;
        pd.minOccurrenceLimit = pe.minOccLimit > 0 ? pe.minOccLimit : null;
        pd.explicitValues = pe.explicitValues == null ? new ArrayList<>() : new ArrayList<>(pe.explicitValues);
        pd.generateCountOfRecordsColumn = pe.globalCount;
        pd.valueColumns = ColumnAggregations.fromGroupingValues(pe.valueColumns);
        return pd;
    }

    private List<PivotElement> fromDefinition(UpdateContext context, List<PivotDefinition> pivots) {
        return pivots.stream().map(pd -> fromPivotDefinition(context, pd)).collect(Collectors.toList());
    }

    private PivotElement fromPivotDefinition(UpdateContext context, PivotDefinition pd) {
        PivotElement pe = new PivotElement();
        pe.keyColumns = pd.keyColumns == null ? new ArrayList<>() : new ArrayList<>(pd.keyColumns);
        pe.valueLimit = fromValueLimit(pd.valueLimit);
        // Null limits are stored as 0, the inverse of toPivotDefinition, so an unset limit
        // survives a read and write round trip.
        pe.topnLimit = pd.topnLimit != null ? pd.topnLimit : 0;
        pe.minOccLimit = pd.minOccurrenceLimit != null ? pd.minOccurrenceLimit : 0;
        pe.explicitValues = pd.explicitValues == null ? new ArrayList<>() : new ArrayList<>(pd.explicitValues);
        pe.globalCount = pd.generateCountOfRecordsColumn;
        pe.valueColumns = getValueColumns(context, pd.valueColumns);
        return pe;
    }

    /**
     * Builds one GroupingValue per aggregation, without merging by column as toGroupingValue does.
     * It throws on CUSTOM rather than dropping it.
     */
    private List<GroupingRecipePayloadParams.GroupingValue> getValueColumns(UpdateContext context, List<ColumnAggregations> aggregations) {
        List<GroupingRecipePayloadParams.GroupingValue> gvs = new ArrayList<>();
        for (ColumnAggregations aggregation : aggregations) {
            if(aggregation.type == ColumnAggregationType.CUSTOM) {
                throw new IllegalArgumentException("Custom aggregations are not supported in valueColumns");
            }

            GroupingRecipePayloadParams.GroupingValue gv = new GroupingRecipePayloadParams.GroupingValue();
            gv.column = aggregation.column;
            gv.type = getColumnType(context, aggregation.column).getName().toLowerCase(Locale.ROOT);
            ColumnAggregations.fillGroupingValueAggregations(aggregation, gv);

            gvs.add(gv);
        }
        return gvs;
    }

    /**
     * Looks in the input schema first and falls back to a computed column of the same name,
     * parsing its declared type with Type.forName. For example, a computed column "total" absent
     * from the input schema takes its type from ccd.type. A name found in neither place throws.
     */
    private Type getColumnType(UpdateContext context, String columnName) {
        SchemaColumn column = context.inputSchema.getColumn(columnName);
        if(column != null) {
            return column.getType();
        } else if(config.computedColumns != null) {
            for(ComputedColumnDefinition ccd : config.computedColumns) {
                if(columnName.equals(ccd.name)) {
                    return Type.forName(ccd.type);
                }
            }
        }
        throw new IllegalArgumentException("Unknown column: " + columnName + " cannot be found in the input dataset or in the computed columns");
    }

}

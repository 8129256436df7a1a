/*
 * Holds the settings of a grouping recipe: grouping keys, one GroupingValue of aggregate flags per
 * column, computed columns, pre and post filters and output name overrides. GroupingValue turns
 * its boolean flags into three views: the SQL aggregate types it uses, a count of enabled
 * aggregates, and the derived output columns, whose names come from a suffixer and whose types
 * follow the input column type. Callers read keys through getResolvedGroupingKeys, which replaces
 * the stored keys with every input column when selectAllColumns is set. Container selection is
 * read and written through the inherited engineParams.
 */
package com.daltetra.dip.dataflow.exec.grouping;

import com.daltetra.dip.containers.exec.ContainerExecSelection;
import com.daltetra.dip.coremodel.Schema;
import com.daltetra.dip.coremodel.SchemaColumn;
import com.daltetra.dip.dataflow.exec.VisualSQLRecipePayloadParams;
import com.daltetra.dip.dataflow.exec.computedcolumn.ComputedColumn;
import com.daltetra.dip.dataflow.exec.filter.FilterDesc;
import com.daltetra.dip.datasets.SchemaUtils;
import com.daltetra.dip.datasets.Type;
import com.daltetra.dip.expressions.Expression;
import com.daltetra.dip.recipes.BasicRecipeLineageHandler;
import com.daltetra.dip.recipes.ParamsWithContainerizable;
import com.daltetra.dip.sql.SQLAggregateType;
import com.daltetra.dip.utils.JSON;
import com.daltetra.j2ts.annotations.UIModel;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang.StringUtils;
import org.jspecify.annotations.NonNull;

@UIModel
public class GroupingRecipePayloadParams extends VisualSQLRecipePayloadParams
        implements ParamsWithContainerizable, BasicRecipeLineageHandler.Params {
    /**
     * A key built from a schema by getResolvedGroupingKeys carries the column type, while a key
     * built from the name alone leaves type null.
     */
    @UIModel
    public static class GroupingKey {
        public String column;
        public Type type;

        public GroupingKey() {
            // mandatory empty constructor for Gson
        }

        public GroupingKey(String name) {
            this.column = name;
        }

        public GroupingKey(String name, Type type) {
            this.column = name;
            this.type = type;
        }
    }
    @UIModel
    public static class GroupingValue {
        public String column;
        public String type; // type name, read as STRING when blank (see getType)
        public SchemaColumn arrayContent;
        public SchemaColumn mapKeys;
        public SchemaColumn mapValues;
        public List<SchemaColumn> objectFields;

        /**
         * Gson skips transient fields by default, so the condition is never read from or written
         * to the payload.
         */
        public transient Expression condition;

        public boolean min;
        public boolean max;
        public boolean count;
        public boolean countDistinct;
        public boolean sum;
        public boolean concat;
        public boolean stddev;
        public boolean mode;
        public boolean modeMultiple;
        public boolean modeIncludeNulls;
        public boolean avg;
        public boolean median;
        public boolean sum2;
        public boolean first;
        public boolean last;
        /**
         * Being transient and false by default, this flag never comes from the payload, yet it
         * still counts in hasAnyAggr and aggrCount and adds a "_unique" column.
         */
        public transient boolean countUnique = false;
        public String concatSeparator;
        public boolean concatDistinct;
        public String customName;
        public String customExpr;
        public boolean firstLastNotNull;
        public String customAggr;
        public String orderColumn;

        public GroupingValue() {
            // mandatory empty constructor for Gson
        }
        /**
         * A custom aggregate reports no built-in types. concatDistinct switches CONCAT to its
         * distinct form instead of adding one. count and countDistinct map to COUNT and DISTINCT
         * independently, matching the derived columns. sum and sum2 both map to SUM.
         */
        public List<SQLAggregateType> getUsedAggregateTypes() {
            if (this.isCustomAggregate()) {
                return List.of();
            }
            return Arrays.stream(SQLAggregateType.values()).filter((aggType) -> {
                return switch (aggType) {
                    case MIN -> min;
                    case MAX -> max;
                    case COUNT -> count;
                    case DISTINCT -> countDistinct;
                    case SUM -> sum || sum2;
                    case CONCAT -> concat && !concatDistinct;
                    case CONCAT_DISTINCT -> concat && concatDistinct;
                    case AVG -> avg;
                    case MEDIAN -> median;
                    case STDDEV -> stddev;
                    case MODE -> mode;
                    // firstLastNotNull picks the not-null variant and hides the plain one, so
                    // first=true with firstLastNotNull=true yields FIRST_NOTNULL only.
                    case FIRST -> first && !firstLastNotNull;
                    case LAST -> last && !firstLastNotNull;
                    case FIRST_NOTNULL -> first && firstLastNotNull;
                    case LAST_NOTNULL -> last && firstLastNotNull;
                    // Window functions
                    case RETRIEVE, LEAD, LEAD_DIFF, LAG, LAG_DIFF -> false;
                    
                };
            }).toList();
        }
        
        /**
         * Text made only of whitespace does not count, so customAggr "  " leaves the built-in
         * flags in force.
         */
        public boolean isCustomAggregate() {
            return StringUtils.isNotBlank(this.customAggr);
        }

        /**
         * Flags not passed here (concat, stddev, mode, median, sum2) keep their default false.
         */
        public GroupingValue(String column, boolean min, boolean max, boolean sum, boolean avg, boolean count,
                boolean countDistinct, boolean first, boolean last, String orderColumn) {
            this.column = column;

            this.min = min;
            this.max = max;
            this.sum = sum;
            this.avg = avg;
            this.count = count;
            this.countDistinct = countDistinct;
            this.first = first;
            this.last = last;
            this.orderColumn = orderColumn;
        }

        public GroupingValue(String column, boolean min, boolean max, boolean sum, boolean avg, boolean count,
                boolean countDistinct, boolean first, boolean last, boolean concat, boolean concatDistinct,
                boolean stddev, String orderColumn, String concatSeparator) {
            this(column, min, max, sum, avg, count, countDistinct, first, last, orderColumn);
            this.concat = concat;
            this.concatDistinct = concatDistinct;
            this.stddev = stddev;
            this.concatSeparator = concatSeparator;
        }

        public Type getType() {
            // Blank or null means STRING; any other name is lowercased before lookup, so a value
            // stored as "DOUBLE" by setType is looked up as "double".
            return StringUtils.isBlank(this.type) ? Type.STRING : Type.forName(this.type.toLowerCase());
        }

        public void setType(Type type) {
            // Passing null clears the stored name, and getType then reports STRING.
            this.type = type == null ? null : type.name();
        }

        public boolean hasAnyAggr() {
            // The assert runs only with assertions enabled; modifiers such as modeMultiple or
            // concatDistinct do not count as aggregates.
            assert column != null;
            return min || max || count || countDistinct || sum || concat || stddev || mode || avg || median || first
                    || last || sum2 || countUnique;
        }

        /**
         * Each flag counts on its own. count plus countDistinct counts 2 here, matching COUNT
         * and DISTINCT in getUsedAggregateTypes.
         */
        public int aggrCount() {
            assert column != null;
            // sum and sum2 each add one, so with both set the count is 2 while getDerivedColumns
            // emits a single "_sum" column.
            int c = 0;
            if (min) c++;
            if (max) c++;
            if (count) c++;
            if (countDistinct) c++;
            if (sum) c++;
            if (concat) c++;
            if (stddev) c++;
            if (mode) c++;
            if (avg) c++;
            if (median) c++;
            if (first) c++;
            if (last) c++;
            if (sum2) c++;
            if (countUnique) c++;
            return c;
        }

        /**
         * Passes false, so a multiple mode becomes a STRING column rather than a native array.
         */
        public ArrayList<SchemaColumn> getDerivedColumns(GroupingRecipePayloadParams params,
                Type columnType, SchemaUtils.SafeColumnIdentifierSuffixer safeSuffixer) {
            return getDerivedColumns(params, columnType, safeSuffixer, false);
        }

        public ArrayList<SchemaColumn> getDerivedColumns(GroupingRecipePayloadParams params,
                Type columnType, SchemaUtils.SafeColumnIdentifierSuffixer safeSuffixer,
                boolean multipleModeAsNativeArray) {

            // Columns come out in this fixed order whatever the flags' meaning, e.g. min and avg
            // on "price" give the "_min" column before the "_avg" one, each name built by
            // safeSuffixer.
            ArrayList<SchemaColumn> ret = new ArrayList<>();
            if (min) {
                String aggColumn = safeSuffixer.addSuffix(column, "_min");
                ret.add(new SchemaColumn(aggColumn, columnType));
            }
            if (max) {
                String aggColumn = safeSuffixer.addSuffix(column, "_max");
                ret.add(new SchemaColumn(aggColumn, columnType));
            }
            if (count) {
                String aggColumn = safeSuffixer.addSuffix(column, "_count");
                ret.add(new SchemaColumn(aggColumn, Type.BIGINT));
            }
            if (countDistinct) {
                String aggColumn = safeSuffixer.addSuffix(column, "_distinct");
                ret.add(new SchemaColumn(aggColumn, Type.BIGINT));
            }
            if (avg) {
                String aggColumn = safeSuffixer.addSuffix(column, "_avg");
                // DATE and DATEONLY averages give DATE, DATETIMENOTZ stays itself, anything else
                // gives DOUBLE; an INT column averages to DOUBLE.
                Type outColType =
                    columnType == Type.DATE || columnType == Type.DATEONLY ? Type.DATE :
                    (columnType == Type.DATETIMENOTZ ? Type.DATETIMENOTZ : Type.DOUBLE);
                ret.add(new SchemaColumn(aggColumn, outColType));
            }
            if (median) {
                String aggColumn = safeSuffixer.addSuffix(column, "_median");
                ret.add(new SchemaColumn(aggColumn, Type.DOUBLE));
            }
            if (sum || sum2) {
                // sum for booleans return INT (BIGINT is probably a good replacement for it)
                Type outColType = (columnType == Type.BOOLEAN ||
                        (columnType.isInteger() && params.enlargeYourBits)) ? Type.BIGINT : columnType;
                String aggColumn = safeSuffixer.addSuffix(column, "_sum");
                ret.add(new SchemaColumn(aggColumn, outColType));
            }
            if (concat) {
                ret.add(new SchemaColumn(safeSuffixer.addSuffix(column, "_concat"), Type.STRING));
            }
            if (stddev) {
                String aggColumn = safeSuffixer.addSuffix(column, "_stddev");
                ret.add(new SchemaColumn(aggColumn, Type.DOUBLE));
            }
            if (mode) {
                String aggColumn = safeSuffixer.addSuffix(column, "_mode");
                if (modeMultiple) {
                    // Multiple modes go into a single column: a native array if requested, otherwise a string
                    ret.add(multipleModeAsNativeArray ? SchemaColumn.simpleArray(aggColumn,columnType) : new SchemaColumn(aggColumn, Type.STRING));
                } else {
                    ret.add(new SchemaColumn(aggColumn, columnType));
                }
            }
            if (first) {
                String aggColumn = safeSuffixer.addSuffix(column, "_first");
                ret.add(new SchemaColumn(aggColumn, columnType));
            }
            if (last) {
                String aggColumn = safeSuffixer.addSuffix(column, "_last");
                ret.add(new SchemaColumn(aggColumn, columnType));
            }
            if (countUnique) {
                String aggColumn = safeSuffixer.addSuffix(column, "_unique");
                ret.add(new SchemaColumn(aggColumn, columnType));
            }
            return ret;
        }

    }

    /**
     * Returns the field itself, so callers see and change the recipe's own list.
     */
    @Override
    public List<ComputedColumn> getComputedColumns() {
        return computedColumns;
    }

    @Override
    public Map<String, String> getOutputColumnNameOverrides() {
        return outputColumnNameOverrides;
    }

    /**
     * A non-static inner class, so each Order needs an enclosing params instance.
     */
    @UIModel
    public class Order {
        public String column;
        public boolean desc;
    }

    /**
     * A value whose column is null is a global aggregate; the schema updater keeps such values.
     */
    public List<GroupingValue> values = new ArrayList<>();
    public List<ComputedColumn> computedColumns = new ArrayList<>();
    public FilterDesc preFilter = new FilterDesc();
    public FilterDesc postFilter = new FilterDesc();
    /**
     * Unlike the lists above, this map starts as null.
     */
    public HashMap<String, String> outputColumnNameOverrides;
    public boolean globalCount;

    /* Not persisted to file. When set, all input columns are used as grouping keys,
    replicating the 'SELECT *' behaviour (see getResolvedGroupingKeys).
    */
    @JSON.FileTransient
    public boolean selectAllColumns = false;

    /**
     * Private so reads go through getRawGroupingKeys for the stored keys or
     * getResolvedGroupingKeys for the effective ones.
     */
    private List<GroupingKey> keys = new ArrayList<>();

    /**
     * Read by getDerivedColumns to widen integer sums to BIGINT.
     */
    public boolean enlargeYourBits;

    @Override
    public ContainerExecSelection getContainerSelection() {
        // Relies on the inherited engineParams being set.
        return engineParams.containerSelection;
    }

    @Override
    public void setContainerSelection(ContainerExecSelection containerSelection) {
        this.engineParams.containerSelection = containerSelection;
    }

    public void setGroupingKeys(List<GroupingKey> keys) {
        // Stores the given list as is; a null list reads as empty through getResolvedGroupingKeys
        // but as null through getRawGroupingKeys.
        this.keys = keys;
    }

    /**
     * Returns the stored list itself, so removeAll by a caller edits these params and needs a
     * mutable list.
     */
    public List<GroupingKey> getRawGroupingKeys() {
        return keys;
    }

    public @NonNull List<GroupingKey> getResolvedGroupingKeys(Schema inputSchema) {
        // With selectAllColumns set and no schema or no columns, the result is empty rather than
        // the stored keys; the list built from the schema cannot be modified.
        if (selectAllColumns) {
            if (inputSchema != null && inputSchema.columns != null) {
                return inputSchema.columns.stream().map((col) -> new GroupingKey(col.getName(), col.getType())).toList();
            }
        } else if (keys != null) {
            return keys;
        }
        return Collections.emptyList();
    }
}

/*
 * Holds the settings of a window recipe: per-column aggregation choices (WindowValue), window
 * definitions with partitioning, ordering and frame limits (WindowDesc), ranking flags, filters
 * and computed columns. getDerivedColumns turns the enabled aggregations of one column into named,
 * typed output columns, and lead and lag give one column per offset parsed by splitToIntArray.
 * getResolvedWindowValues merges the configured values with every input and computed column, so
 * each column has an entry, and marks them as retrieved when the selection mode is ALL. The has*
 * predicates let callers test for unordered windows and for ordered or non-trivial aggregations.
 */
package com.daltetra.dip.dataflow.exec.window;

import com.daltetra.dip.containers.exec.ContainerExecSelection;
import com.daltetra.dip.coremodel.Schema;
import com.daltetra.dip.coremodel.SchemaColumn;
import com.daltetra.dip.dataflow.exec.VisualSQLRecipePayloadParams;
import com.daltetra.dip.dataflow.exec.computedcolumn.ComputedColumn;
import com.daltetra.dip.dataflow.exec.filter.FilterDesc;
import com.daltetra.dip.datasets.SchemaUtils;
import com.daltetra.dip.datasets.Type;
import com.daltetra.dip.recipes.BasicRecipeLineageHandler;
import com.daltetra.dip.recipes.ParamsWithContainerizable;
import com.daltetra.dip.sql.ImpalaSQLDialect;
import com.daltetra.dip.sql.SQLDialect;
import com.daltetra.dip.utils.ObjectUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Stream;

import org.apache.commons.lang.StringUtils;

public class WindowRecipePayloadParams extends VisualSQLRecipePayloadParams implements ParamsWithContainerizable, BasicRecipeLineageHandler.Params {
    public static enum WindowLimitMode {
        ROWS, RANGE
    }

    /**
     * Each unit carries a one-letter suffix code; MONTH ("M") and MINUTE ("m") differ only by
     * letter case.
     */
    public static enum DateDiffUnit {
        YEAR("y"),
        MONTH("M"),
        WEEK("w"),
        DAY("d"),
        HOUR("h"),
        MINUTE("m"),
        SECOND("s");

        protected String suffix;

        DateDiffUnit(String suffix) {
            this.suffix = suffix;
        }
    }

    public static class WindowValue {
        public String column; // Input (null for custom aggregation)
        public Type type;
        /**
         * Each flag adds one output column in getDerivedColumns, except lead, lag, leadDiff and
         * lagDiff, which add one column per offset; value is not counted by aggrCount and is
         * skipped by hasAnyAggr when ignoreValue is true.
         */
        public boolean min, max, count, countDistinct, sum, concat, avg, stddev, first, last, value, lead, lag, leadDiff, lagDiff;
        /**
         * Comma-separated positive offsets, e.g. "1,3" yields columns suffixed _lead1 and _lead3;
         * a blank string is read as the single offset 1.
         */
        public String leadValues = "1";
        public String lagValues = "1";
        public DateDiffUnit dateDiffUnit = DateDiffUnit.DAY;
        public String customName, customExpr;
        public String concatSeparator;
        public boolean concatDistinct;
        public boolean firstLastNotNull;

        /**
         * Returns true when any aggregation flag is set, and counts the value flag only when
         * ignoreValue is false; with assertions enabled it must not be called on a custom
         * aggregation whose column is null.
         */
        public boolean hasAnyAggr(boolean ignoreValue) {
            assert column != null;
            if (!ignoreValue && value) return true;
            return min || max || count || countDistinct || sum || concat || avg || stddev || first || last || lead || lag || leadDiff || lagDiff;
        }

        /**
         * Output columns come in a fixed order (min, max, count, distinct, avg, stddev, sum,
         * concat, first, last, lead, lead_diff, lag, lag_diff); names are built from prefix plus
         * this value's column field and passed through safeSuffixer, while inputColumn is read
         * only for its type.
         */
        public ArrayList<SchemaColumn> getDerivedColumns(SchemaColumn inputColumn, SchemaUtils.SafeColumnIdentifierSuffixer safeSuffixer, String prefix, SQLDialect dialect) {
            ArrayList<SchemaColumn> ret = new ArrayList<SchemaColumn>();
            final Type inColType = inputColumn.getType();

            if (min) ret.add(new SchemaColumn(safeSuffixer.addSuffix(prefix + column, "_min"), inColType));
            if (max) ret.add(new SchemaColumn(safeSuffixer.addSuffix(prefix + column, "_max"), inColType));
            if (count) ret.add(new SchemaColumn(safeSuffixer.addSuffix(prefix + column, "_count"), Type.BIGINT));
            if (countDistinct) ret.add(new SchemaColumn(safeSuffixer.addSuffix(prefix + column, "_distinct"), Type.BIGINT));
            if (avg) {
                Type outColType;
                // Average type: DATETIMENOTZ and DATEONLY inputs give DATETIMENOTZ, DATE stays
                // DATE, and every other type, integers included, gives DOUBLE.
                if (inColType == Type.DATETIMENOTZ) outColType = Type.DATETIMENOTZ;
                else if (inColType == Type.DATEONLY) outColType = Type.DATETIMENOTZ;
                else if (inColType == Type.DATE ) outColType = Type.DATE;
                else outColType = Type.DOUBLE;


                ret.add(new SchemaColumn(safeSuffixer.addSuffix(prefix + column, "_avg"), outColType));
            }
            if (stddev) ret.add(new SchemaColumn(safeSuffixer.addSuffix(prefix + column, "_stddev"), Type.DOUBLE));
            // Sums of BOOLEAN or integer columns widen to BIGINT; other types keep the input type,
            // so a DOUBLE sum stays DOUBLE.
            if (sum) ret.add(new SchemaColumn(safeSuffixer.addSuffix(prefix + column, "_sum"), inColType == Type.BOOLEAN || inColType.isInteger() ? Type.BIGINT : inColType));
            if (concat) ret.add(new SchemaColumn(safeSuffixer.addSuffix(prefix + column, "_concat"), Type.STRING));
            if (first) ret.add(new SchemaColumn(safeSuffixer.addSuffix(prefix + column, "_first"), inColType));
            if (last) ret.add(new SchemaColumn(safeSuffixer.addSuffix(prefix + column, "_last"), inColType));
            if (lead) {
                for (int leadValue: getLeadValues()) {
                    // The offset number is left off only when the single offset is 1: "1" gives
                    // _lead, "2" gives _lead2, and "1,2" gives _lead1 and _lead2.
                    String colName = safeSuffixer.addSuffix(prefix + column, "_lead" + String.valueOf(
                            leadValue==1 && getLeadValues().length <= 1 ? "" : leadValue));
                    ret.add(new SchemaColumn(colName, inColType));
                }
            }
            if (leadDiff) {
                for (int leadValue: getLeadValues()) {
                    String colName = safeSuffixer.addSuffix(prefix + column, "_lead_diff" + String.valueOf(
                        leadValue==1 && getLeadValues().length <= 1 ? "" : leadValue));
                    Type outType = getLeadLagDiffType(inColType, dialect);
                    ret.add(new SchemaColumn(colName, outType));
                }
            }
            if (lag) {
                for (int lagValue: getLagValues()) {
                    String colName = safeSuffixer.addSuffix(prefix + column, "_lag" + String.valueOf(
                            lagValue==1 && getLagValues().length <= 1 ? "" : lagValue));
                    ret.add(new SchemaColumn(colName, inColType));
                }
            }
            if (lagDiff) {
                for (int lagValue: getLagValues()) {
                    String colName = safeSuffixer.addSuffix(prefix + column, "_lag_diff" + String.valueOf(
                        lagValue==1 && getLagValues().length <= 1 ? "" : lagValue));
                    Type outType = getLeadLagDiffType(inColType, dialect);
                    ret.add(new SchemaColumn(colName, outType));
                }
            }
            return ret;
        }

        /**
         * Temporal inputs give BIGINT and BOOLEAN gives TINYINT; other types are kept. With the
         * Impala dialect, TINYINT, SMALLINT and INT inputs are then widened one step (e.g. INT to
         * BIGINT). Because that test reads inColType, a BOOLEAN input still yields TINYINT.
         */
        private Type getLeadLagDiffType(Type inColType, SQLDialect dialect) {
            Type outType = inColType;
            if (inColType.isTemporal()) outType = Type.BIGINT;
            else if (inColType == Type.BOOLEAN) outType = Type.TINYINT;

            if (dialect instanceof ImpalaSQLDialect) {
                // Impala: widen integer types for the difference
                if (inColType == Type.TINYINT) {
                    outType = Type.SMALLINT;
                } else if (inColType == Type.SMALLINT) {
                    outType = Type.INT;
                } else if (inColType == Type.INT) {
                    outType = Type.BIGINT;
                }
            }
            return outType;
        }

        /**
         * The text is parsed again on every call, so malformed text throws each time the offsets
         * are read, including from within getDerivedColumns.
         */
        public int[] getLagValues() {
            return splitToIntArray(lagValues);
        }

        public int[] getLeadValues() {
            return splitToIntArray(leadValues);
        }

        /**
         * Counts enabled aggregation flags; lead and lag count once however many offsets they
         * have, and value is never counted.
         */
        public int aggrCount() {
            assert column != null;
            int c = 0;
            if (min) c++;
            if (max) c++;
            if (count) c++;
            if (countDistinct) c++;
            if (sum) c++;
            if (stddev) c++;
            if (avg) c++;
            if (first) c++;
            if (last) c++;
            if (concat) c++;
            if (lead) c++;
            if (lag) c++;
            if (leadDiff) c++;
            if (lagDiff) c++;
            return c;
        }

        /**
         * Fluent setters change this instance and return it.
         */
        public WindowValue withColumn(String column) {
            this.column = column;
            return this;
        }

        public WindowValue withValue() {
            this.value = true;
            return this;
        }

    }

    public static class Order {
        public String column;
        public boolean desc;

        public Order() {
        }

        public Order(String column, boolean desc) {
            this.column = column;
            this.desc = desc;
        }
    }

    public static enum RetrievedColumnsSelectionMode {
        EXPLICIT, ALL
    }

    /**
     * With ALL, getResolvedWindowValues sets the value flag on every input and computed column.
     */
    public RetrievedColumnsSelectionMode retrievedColumnsSelectionMode = RetrievedColumnsSelectionMode.ALL;

    /**
     * The enable flags gate their lists: hasUnorderedWindow treats a window with enableOrdering
     * false as unordered even when orders is filled.
     */
    public static class WindowDesc {
        public String name, prefix;

        public boolean enablePartitioning;
        public List<String> partitioningColumns;

        public boolean enableOrdering;
        public List<Order> orders = new ArrayList<>();

        public boolean enableLimits;
        public WindowLimitMode windowLimitMode;
        public boolean limitPreceding, limitFollowing;
        public int precedingRows, followingRows;
        public double windowLowerBound, windowUpperBound;
        public DateDiffUnit windowDateRangeUnit;

    }

    /**
     * Blank input (null, empty or whitespace) gives {1}. Parts are not trimmed, so "2,5" gives
     * {2,5} but "2, 5" or "2,,5" throws NumberFormatException, and zero or negative parts throw
     * IllegalArgumentException.
     */
    private static int[] splitToIntArray(String str) {
        if (StringUtils.isBlank(str)) return new int[]{1};
        String parts[] = str.split(",");
        int ret[] = new int[parts.length];
        for (int i =0; i < parts.length; i++) {
            ret[i] = Integer.parseInt(parts[i]);
            if (ret[i] <= 0) {
                throw new IllegalArgumentException("Expected comma-separated positive integers");
            }
        }
        return ret;
    }

    /**
     * The default "10" yields {10}.
     */
    public int[] getNtileValues() {
        return splitToIntArray(ntileValues);
    }

    public List<WindowValue> values = new ArrayList<>();
    public List<ComputedColumn> computedColumns = new ArrayList<>();

    public FilterDesc preFilter = new FilterDesc();
    public FilterDesc postFilter = new FilterDesc();
    /**
     * May be null; the getter returns it unchanged.
     */
    public HashMap<String, String> outputColumnNameOverrides;

    public List<WindowDesc> windows = new ArrayList<>();

    /** Rank of a list of items among other items, according to ordering criteria */
    public boolean rank;
    /** Rank without holes */
    public boolean denseRank;
    /** Row number among the other values of the window (i.e. 1, 2, 3...) on the ordered window */
    public boolean rowNumber;
    /** Cumulative distribution of the row within its window */
    public boolean cumeDist;
    /** Quantile number */
    public boolean ntile;
    public String ntileValues = "10";

    public boolean legacyUnboundedWindowStreamBehavior = true;

    @Override
    public List<ComputedColumn> getComputedColumns() {
        return computedColumns;
    }

    @Override
    public Map<String, String> getOutputColumnNameOverrides() {
        return this.outputColumnNameOverrides;
    }

    /**
     * A null or empty window list gives false; any single window with ordering disabled, or with a
     * null or empty order list, gives true.
     */
    public boolean hasUnorderedWindow() {
        if (windows == null) return false;

        for (WindowDesc window: windows) {
            if (!window.enableOrdering || window.orders == null || window.orders.isEmpty()) {
                return true;
            }
        }

        return false;
    }

    /**
     * True when a ranking flag is set or any value asks for first, last, lead, lag or their diffs,
     * which all depend on row order.
     */
    public boolean hasOrderedAggregations() {
        if (rank || denseRank || rowNumber || cumeDist || ntile) return true;

        for (WindowValue val: values) {
            if (val.first || val.last || val.lag || val.lead || val.lagDiff || val.leadDiff) {
                return true;
            }
        }

        return false;
    }

    /**
     * Ranking flags and custom aggregations count as non-trivial, as does any real aggregation;
     * plain value retrieval does not. The null-column test runs first, so hasAnyAggr's assertion
     * is never reached for custom aggregations.
     */
    public boolean hasNonTrivialAggregation() {
        if (rank || denseRank || rowNumber || cumeDist || ntile) return true;

        if (values == null) return false;

        for (WindowValue val : this.values) {
            if (val.column == null || val.hasAnyAggr(true)) {
                return true;
            }
        }

        return false;
    }


    /**
     * Both accessors go through the inherited engineParams, which must be non-null.
     */
    @Override
    public ContainerExecSelection getContainerSelection() {
        return engineParams.containerSelection;
    }

    @Override
    public void setContainerSelection(ContainerExecSelection containerSelection) {
        engineParams.containerSelection = containerSelection;
    }

    /**
     * Throws IllegalArgumentException on a null schema. Output order is input columns, then
     * computed columns, then custom aggregations; configured values whose column is in neither
     * list are dropped. Example: schema [a, b], computed [c], values {b: sum, one custom}, mode
     * ALL gives [a(value), b(sum, value), c(value), custom]. The returned list comes from
     * Stream.toList and cannot be modified.
     */
    public List<WindowValue> getResolvedWindowValues(Schema inputSchema) {
        if (inputSchema == null) {
            throw new IllegalArgumentException("Using window recipe with input dataset with no schema");
        }

        boolean retrieveAll = retrievedColumnsSelectionMode == RetrievedColumnsSelectionMode.ALL;

        Map<String, WindowValue> valuesByColumn = new HashMap<>();
        List<WindowValue> customAggregations = new ArrayList<>();

        for (WindowValue value : this.values) {
            if (value.column != null) {
                // When several values name the same column, the last one in the list wins.
                valuesByColumn.put(value.column, value);
            } else {
                customAggregations.add(value);
            }
        }

        Stream<WindowValue> inputAndComputed = Stream.concat(
                        inputSchema.columns.stream().map(SchemaColumn::getName),
                        this.computedColumns.stream().map(cc -> cc.name)
                )
                .map(column -> valuesByColumn.getOrDefault(column, new WindowValue().withColumn(column)))
                .map(value -> {
                    // Custom aggregations never reach this step, so ALL does not set their value
                    // flag; the flag is set on the object returned by ObjectUtils.shallowCopy
                    // rather than on the stored entry.
                    if (retrieveAll && !value.value) {
                        return ((WindowValue) ObjectUtils.shallowCopy(value)).withValue();
                    }
                    return value;
                });

        return Stream.concat(inputAndComputed, customAggregations.stream()).toList();
    }
}

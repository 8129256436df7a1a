/*
 * Converts between grouping and window recipe payload values and a flat list of per-aggregation
 * records, with one record for each enabled aggregation. Each payload value holds many boolean
 * flags for one column. fromGroupingValue and fromWindowValue turn every set flag into a record
 * built by columnAgg, then add options such as mode, separator, order column or offsets. A value
 * with no column but a custom name becomes a single CUSTOM record from customAgg.
 * fillGroupingValueAggregations works in reverse for grouping values, setting the matching flag on
 * a payload value from one record.
 */
package com.daltetra.dip.server.cobuild.models;

import com.daltetra.dip.dataflow.exec.grouping.GroupingRecipePayloadParams;
import com.daltetra.dip.dataflow.exec.window.WindowRecipePayloadParams;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import org.apache.commons.lang3.StringUtils;
import org.jspecify.annotations.Nullable;

/**
 * One aggregation, with only the fields its type needs filled in and the rest left null or false.
 * CUSTOM records leave column null and set alias, storageType and sqlExpression instead.
 */
public class ColumnAggregations {
    public ColumnAggregationType type;
    public @Nullable String column;
    public @Nullable String alias;
    /**
     * Set for CONCAT (DISTINCT or ALL, from concatDistinct) and for FIRST/LAST (NOT_NULL or ALL,
     * from firstLastNotNull); null for records built with the two-argument columnAgg.
     */
    public @Nullable Mode mode;
    public @Nullable String orderColumn;
    public @Nullable String concatSeparator;
    public boolean modeMultiple;
    public boolean modeIncludeNulls;
    /**
     * Offset text for LEAD, LEAD_DIFF, LAG and LAG_DIFF, copied from the payload as a string and
     * set to "1" when that is blank.
     */
    public @Nullable String offsets;
    public WindowRecipePayloadParams.@Nullable DateDiffUnit dateDiffUnit;
    public @Nullable String storageType;
    public @Nullable String sqlExpression;

    public enum Mode {
        ALL, DISTINCT, NOT_NULL
    }

    /**
     * Null input yields an empty list. Otherwise each value's records are joined in input order,
     * so two values with two flags each give four records, and toList() makes the result
     * unmodifiable.
     */
    public static List<ColumnAggregations> fromGroupingValues(List<GroupingRecipePayloadParams.GroupingValue> list) {
        if (list == null) {
            return List.of();
        }
        return list.stream()
                .map(ColumnAggregations::fromGroupingValue)
                .flatMap(Collection::stream)
                .toList();
    }

    /**
     * A non-blank column takes precedence, and the custom name is then ignored even if set.
     * Records follow the fixed flag order below, so min and sum both true give [MIN, SUM]. A blank
     * column with a blank custom name gives an empty list.
     */
    public static List<ColumnAggregations> fromGroupingValue(GroupingRecipePayloadParams.GroupingValue gv) {
        if (StringUtils.isNotBlank(gv.column)) {
            List<ColumnAggregations> result = new ArrayList<>();
            if (gv.min) {
                result.add(columnAgg(ColumnAggregationType.MIN, gv.column));
            }
            if (gv.max) {
                result.add(columnAgg(ColumnAggregationType.MAX, gv.column));
            }
            if (gv.count) {
                result.add(columnAgg(ColumnAggregationType.COUNT, gv.column));
            }
            if (gv.countDistinct) {
                result.add(columnAgg(ColumnAggregationType.COUNT_DISTINCT, gv.column));
            }
            if (gv.sum) {
                result.add(columnAgg(ColumnAggregationType.SUM, gv.column));
            }
            if (gv.avg) {
                result.add(columnAgg(ColumnAggregationType.AVG, gv.column));
            }
            if (gv.stddev) {
                result.add(columnAgg(ColumnAggregationType.STD_DEV, gv.column));
            }
            if (gv.median) {
                result.add(columnAgg(ColumnAggregationType.MEDIAN, gv.column));
            }
            if (gv.mode) {
                var agg = columnAgg(ColumnAggregationType.MODE, gv.column);
                agg.modeMultiple = gv.modeMultiple;
                agg.modeIncludeNulls = gv.modeIncludeNulls;
                result.add(agg);
            }
            if (gv.concat) {
                var agg = columnAgg(ColumnAggregationType.CONCAT,
                                    gv.column,
                                    gv.concatDistinct ? Mode.DISTINCT : Mode.ALL);
                // Only null is replaced by ","; an empty separator is kept as is.
                agg.concatSeparator = gv.concatSeparator == null ? "," : gv.concatSeparator;
                result.add(agg);
            }
            if (gv.first) {
                // FIRST and LAST read the same firstLastNotNull flag and orderColumn, so both
                // records get the same mode and order column.
                var agg = columnAgg(ColumnAggregationType.FIRST, gv.column, gv.firstLastNotNull ? Mode.NOT_NULL : Mode.ALL);
                agg.orderColumn = gv.orderColumn;
                result.add(agg);
            }
            if (gv.last) {
                var agg = columnAgg(ColumnAggregationType.LAST, gv.column, gv.firstLastNotNull ? Mode.NOT_NULL : Mode.ALL);
                agg.orderColumn = gv.orderColumn;
                result.add(agg);
            }

            return result;
        } else if (StringUtils.isNotBlank(gv.customName)) {
            return List.of(customAgg(gv.customName, gv.customExpr, getGroupingValueType(gv)));
        }
        return List.of();
    }

    static String getGroupingValueType(GroupingRecipePayloadParams.GroupingValue gv) {
        // A blank type (null, empty or whitespace) is returned unchanged; only a non-blank one is
        // resolved through getType() to its canonical name.
        return StringUtils.isBlank(gv.type) ? gv.type : gv.getType().getName();
    }

    public static List<ColumnAggregations> fromWindowValues(List<WindowRecipePayloadParams.WindowValue> values) {
        if (values == null) {
            return List.of();
        }
        return values.stream()
                .map(ColumnAggregations::fromWindowValue)
                .flatMap(Collection::stream)
                .toList();
    }

    /**
     * Same expansion as fromGroupingValue, with VALUE and the lead/lag kinds added and MEDIAN and
     * MODE absent. FIRST and LAST records get no orderColumn here.
     */
    public static List<ColumnAggregations> fromWindowValue(WindowRecipePayloadParams.WindowValue gv) {
        if (StringUtils.isNotBlank(gv.column)) {
            List<ColumnAggregations> result = new ArrayList<>();
            if (gv.value) {
                result.add(columnAgg(ColumnAggregationType.VALUE, gv.column));
            }
            if (gv.min) {
                result.add(columnAgg(ColumnAggregationType.MIN, gv.column));
            }
            if (gv.max) {
                result.add(columnAgg(ColumnAggregationType.MAX, gv.column));
            }
            if (gv.count) {
                result.add(columnAgg(ColumnAggregationType.COUNT, gv.column));
            }
            if (gv.countDistinct) {
                result.add(columnAgg(ColumnAggregationType.COUNT_DISTINCT, gv.column));
            }
            if (gv.sum) {
                result.add(columnAgg(ColumnAggregationType.SUM, gv.column));
            }
            if (gv.avg) {
                result.add(columnAgg(ColumnAggregationType.AVG, gv.column));
            }
            if (gv.stddev) {
                result.add(columnAgg(ColumnAggregationType.STD_DEV, gv.column));
            }
            if (gv.concat) {
                var agg = columnAgg(ColumnAggregationType.CONCAT,
                                    gv.column,
                                    gv.concatDistinct ? Mode.DISTINCT : Mode.ALL);
                agg.concatSeparator = gv.concatSeparator == null ? "," : gv.concatSeparator;
                result.add(agg);
            }
            if (gv.first) {
                result.add(columnAgg(ColumnAggregationType.FIRST, gv.column, gv.firstLastNotNull ? Mode.NOT_NULL : Mode.ALL));
            }
            if (gv.last) {
                result.add(columnAgg(ColumnAggregationType.LAST, gv.column, gv.firstLastNotNull ? Mode.NOT_NULL : Mode.ALL));
            }
            if (gv.lead) {
                var agg = columnAgg(ColumnAggregationType.LEAD, gv.column);
                // LEAD and LEAD_DIFF both read leadValues, so when both are enabled they get
                // identical offsets.
                agg.offsets = StringUtils.isBlank(gv.leadValues) ? "1" : gv.leadValues;
                result.add(agg);
            }
            if (gv.leadDiff) {
                var agg = columnAgg(ColumnAggregationType.LEAD_DIFF, gv.column);
                agg.offsets = StringUtils.isBlank(gv.leadValues) ? "1" : gv.leadValues;
                // dateDiffUnit is copied only onto the diff kinds and may be null.
                agg.dateDiffUnit = gv.dateDiffUnit;
                result.add(agg);
            }
            if (gv.lag) {
                var agg = columnAgg(ColumnAggregationType.LAG, gv.column);
                agg.offsets = StringUtils.isBlank(gv.lagValues) ? "1" : gv.lagValues;
                result.add(agg);
            }
            if (gv.lagDiff) {
                var agg = columnAgg(ColumnAggregationType.LAG_DIFF, gv.column);
                agg.offsets = StringUtils.isBlank(gv.lagValues) ? "1" : gv.lagValues;
                agg.dateDiffUnit = gv.dateDiffUnit;
                result.add(agg);
            }

            return result;
        } else if (StringUtils.isNotBlank(gv.customName)) {
            // Unlike the grouping path, the type here is an object, and its name is taken only
            // when it is non-null.
            return List.of(customAgg(gv.customName, gv.customExpr, gv.type != null ? gv.type.getName() : null));
        }
        return List.of();
    }

    public static ColumnAggregations columnAgg(ColumnAggregationType type, String name) {
        return columnAgg(type, name, null);
    }

    /**
     * Sets only type, column and mode, so callers set any extra options on the returned instance.
     */
    public static ColumnAggregations columnAgg(ColumnAggregationType type, String name, @Nullable Mode mode) {
        var result = new ColumnAggregations();
        result.type = type;
        result.column = name;
        result.mode = mode;
        return result;
    }

    public static ColumnAggregations customAgg(String alias, String expression, @Nullable String type) {
        var result = new ColumnAggregations();
        result.type = ColumnAggregationType.CUSTOM;
        result.alias = alias;
        result.storageType = type;
        result.sqlExpression = expression;
        return result;
    }

    /**
     * Only sets flags to true and copies options; it never clears a flag. Calling it once per
     * record therefore accumulates all of them on one payload value. Types with no grouping flag,
     * such as CUSTOM, VALUE and the lead/lag kinds, hit default and change nothing.
     */
    public static void fillGroupingValueAggregations(ColumnAggregations agg, GroupingRecipePayloadParams.GroupingValue gv) {
        switch (agg.type) {
            case MIN: gv.min = true; break;
            case MAX: gv.max = true; break;
            case COUNT: gv.count = true; break;
            case COUNT_DISTINCT: gv.countDistinct = true; break;
            case SUM: gv.sum = true; break;
            case AVG: gv.avg = true; break;
            case STD_DEV: gv.stddev = true; break;
            case MEDIAN: gv.median = true; break;
            case MODE: gv.mode = true; gv.modeMultiple = agg.modeMultiple; gv.modeIncludeNulls = agg.modeIncludeNulls; break;
            case CONCAT: gv.concat = true; gv.concatDistinct = agg.mode == Mode.DISTINCT; gv.concatSeparator = agg.concatSeparator == null ? "," : agg.concatSeparator; break;
            // FIRST and LAST write the same shared fields, so when both are applied the later
            // record's mode and order column win.
            case FIRST: gv.first = true; gv.firstLastNotNull = agg.mode == Mode.NOT_NULL; gv.orderColumn = agg.orderColumn; break;
            case LAST: gv.last = true; gv.firstLastNotNull = agg.mode == Mode.NOT_NULL; gv.orderColumn = agg.orderColumn; break;
            default: break; // NOP
        }
    }
}

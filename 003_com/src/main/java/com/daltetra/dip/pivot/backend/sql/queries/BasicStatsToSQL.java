/*
 * Builds one aggregate SELECT over the input table that returns a row count and the min and max of
 * each numeric or date column whose binning or filtering needs bounds. determineDependentColumns
 * picks those columns, buildQuery adds each one's min/max select to the same builder, and it
 * stores the returned refs so callers can read the values back from the result. When filters are
 * included, the filter predicate is selected and may be grouped on. Global unfiltered stats are
 * awaited only when a filter needs them for FilterToSQL.
 */
package com.daltetra.dip.pivot.backend.sql.queries;

import com.daltetra.dip.pivot.backend.model.AxisDef;
import com.daltetra.dip.pivot.backend.model.DateAxisParams;
import com.daltetra.dip.pivot.backend.model.NumericalAxisParams;
import com.daltetra.dip.pivot.backend.model.PivotTableRequest;
import com.daltetra.dip.pivot.backend.model.PivotTableTensorRequest;
import com.daltetra.dip.pivot.backend.model.RowFilter;
import com.daltetra.dip.pivot.backend.sql.builders.BasicStatsBuilder;
import com.daltetra.dip.pivot.backend.sql.utils.FilterUtils;
import com.daltetra.dip.pivot.backend.sql.utils.PartitionUtils;
import com.daltetra.dip.pivot.frontend.model.ChartFilter;
import com.daltetra.dip.sql.DatePart;
import com.daltetra.dip.sql.SQLDialect;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;

/**
 * Class responsible to build the SQL query fetching basic stats for pivot computation.
 */
public class BasicStatsToSQL {
    private PivotTableRequest req;
    private InputTable input;
    private ColumnMapper colMapping;
    private SQLDialect dialect;

    // Mapping between field and min/max summary
    public static class FieldStatMapping {
        public AxisDef.Type type;
        public SelectQueryBuilder.SelectRef min;
        public SelectQueryBuilder.SelectRef max;
    }

    /**
     * filterPredRef stays null when there is no filter expression or filters are excluded, and
     * requiredByPivot becomes true only once at least one column's min/max has been added.
     */
    public static class BasicStatsQueryContext {
        public SelectQueryBuilder.SelectRef filterPredRef;
        public SelectQueryBuilder.SelectRef countRef;
        public Map<String, FieldStatMapping> fields;
        public SelectQueryBuilder query;
        public boolean requiredByPivot;
    }

    public BasicStatsToSQL(InputTable input, PivotTableRequest req, ColumnMapper colMapping) {
        super();
        this.input = input;
        this.req = req;
        this.dialect = input.dialect;
        this.colMapping = colMapping;
    }

    /**
     * return true when the binning is either:
     *  - Fixed number
     *  - Custom numerical binning
     *  - Auto Date binning
     */
    public static boolean axisRequireMinmax(AxisDef axis) {
        // numParams is read for every NUMERICAL axis and dateParams for every DATE axis, so those
        // must be non-null for the matching type.
        boolean isNumericalAxisWithFixedNumberOfBins = axis.type == AxisDef.Type.NUMERICAL && axis.numParams.mode == NumericalAxisParams.BinningMode.FIXED_NB;
        boolean isCustomBinning = axis.type == AxisDef.Type.NUMERICAL && axis.numParams.mode == NumericalAxisParams.BinningMode.CUSTOM;
        boolean isAutomaticDateAxis = AxisDef.Type.DATE.equals(axis.type) && DateAxisParams.BinningMode.AUTOMATIC.equals(axis.dateParams.mode);
        return isNumericalAxisWithFixedNumberOfBins || isAutomaticDateAxis || isCustomBinning;
    }

    public static boolean filterRequireMinmax(RowFilter rowFilter) {
        boolean isNumericalFilter = rowFilter.filterType == ChartFilter.FilterType.NUMERICAL_FACET;
        boolean isDateFilter = rowFilter.filterType == ChartFilter.FilterType.DATE_FACET;
        // An alphanumerical filter on a numerical column also needs bounds, through
        // isNumericalNoFacets.
        return isNumericalFilter || isDateFilter || isNumericalNoFacets(rowFilter);
    }

    public static boolean isNumericalNoFacets(RowFilter rowFilter) {
        return rowFilter.filterType == ChartFilter.FilterType.ALPHANUM && rowFilter.columnType == AxisDef.Type.NUMERICAL;
    }

    public FieldStatMapping aggregateColumn(SelectQueryBuilder query, AxisDef axis) {
        String inputExpression;
        switch (axis.type) {
            case NUMERICAL:
                inputExpression = colMapping.getAs(axis.column, ColumnMapper.ExprType.NUMBER).expr;
                break;
            case DATE:
                // Dates are reduced to seconds since epoch, so their min and max come back as
                // numbers like numeric columns; any other axis type throws.
                inputExpression = dialect.datePartExpression(colMapping.getAs(axis.column, ColumnMapper.ExprType.DATE).expr, DatePart.SECOND_FROM_EPOCH);
                break;
            default:
                throw new IllegalArgumentException(String.format("Unsupported axis type: %s", axis.type));
        }

        FieldStatMapping map = new FieldStatMapping();
        // Both aggregates are appended to the caller's builder, so they share its FROM, WHERE and
        // GROUP BY with the count and filter predicate.
        map.min = query.select("min(" + inputExpression + ")");
        map.max = query.select("max(" + inputExpression + ")");
        map.type = axis.type;

        return map;
    }

    public static List<AxisDef> determineDependentColumns(PivotTableRequest req) {
        return determineDependentColumns(req, false);
    }

    public static List<AxisDef> determineDependentColumns(PivotTableRequest req, boolean needStatsForFilters) {
        List<AxisDef> out = new ArrayList<>();

        if (req instanceof PivotTableTensorRequest) {
            PivotTableTensorRequest treq = (PivotTableTensorRequest) req;
            for (AxisDef axisDef : treq.axes) {
                if (axisRequireMinmax(axisDef)) {
                    out.add(axisDef);
                }
            }
        }
        // Filter columns are added only when buildQuery excludes filters, since it passes
        // !includeFilters here.
        if (needStatsForFilters) {
            for (RowFilter filter: req.filters) {
                if (filterRequireMinmax(filter)) {
                    out.add(filterToAxisDef(filter));
                }
            }
        }

        return out;
    }

    /**
     * Only called for filters that pass filterRequireMinmax, so one of the three branches always
     * sets the type. For an ALPHANUM filter on a NUMERICAL column, the type becomes NUMERICAL.
     */
    private static AxisDef filterToAxisDef(RowFilter filter) {
        AxisDef axisDef = new AxisDef();
        axisDef.column = filter.column;
        // In most cases, the axis type can be determined by reading the facet type
        if (filter.filterType == ChartFilter.FilterType.NUMERICAL_FACET) {
            axisDef.type = AxisDef.Type.NUMERICAL;
        } else if (filter.filterType == ChartFilter.FilterType.DATE_FACET) {
            axisDef.type = AxisDef.Type.DATE;
        } else if (filter.filterType == ChartFilter.FilterType.ALPHANUM) {
            // In this case, we need to read the column type
            axisDef.type = filter.columnType;
        }
        return axisDef;
    }

    public BasicStatsQueryContext buildQuery(Future<BasicStatsBuilder.BasicStats> globalStatsFuture) throws ExecutionException, InterruptedException {
        return buildQuery(true, globalStatsFuture);
    }
    public BasicStatsQueryContext buildQuery(boolean includeFilters, Future<BasicStatsBuilder.BasicStats> globalStatsFuture) throws ExecutionException, InterruptedException {
        BasicStatsQueryContext plan = new BasicStatsQueryContext();

        plan.query = new SelectQueryBuilder(dialect);
        plan.query.fromTable(input.table);

        BasicStatsBuilder.BasicStats globalStats = null;
        // get() blocks until the global stats are computed, so the wait happens only when a filter
        // actually needs them.
        if (globalStatsFuture != null && needGlobalStats(req)) {
            globalStats = globalStatsFuture.get();
        }

        FilterToSQL filterComputer = new FilterToSQL(dialect, colMapping, globalStats);
        if (includeFilters) {
            String fullFilterExpr = filterComputer.buildFilterExpression(dialect, req.filters);
            if (fullFilterExpr != null) {
                plan.filterPredRef = plan.query.select(dialect.getColumnExpressionForBoolean(fullFilterExpr));
                // Group on the filter predicate unless there are only alphanum or empty filters
                if (!FilterUtils.hasOnlyAlphanumAndEmptyFilters(req.filters)) {
                    // With the GROUP BY, the result has one row per predicate value, each with its
                    // own count and bounds, so matching and non-matching rows can be told apart.
                    plan.query.group(plan.filterPredRef);
                }
            } else {
                plan.filterPredRef = null;
            }
        }

        plan.countRef = plan.query.select("COUNT(*)");

        plan.fields = new HashMap<>();
        for (AxisDef col : determineDependentColumns(req, !includeFilters)) {
            // Fields are keyed by column name, so if an axis and a filter share a column, the
            // later put replaces the earlier refs while both selects stay in the query.
            plan.fields.put(col.column, aggregateColumn(plan.query, col));
            plan.requiredByPivot = true;
        }

        // Applied after all selects and the grouping, so the partition restriction covers the
        // whole statement.
        PartitionUtils.appendPartitionFilteringClause(input, plan.query);

        return plan;
    }

    private boolean needGlobalStats(PivotTableRequest req) {
        for (RowFilter filter : req.filters) {
            // Only alphanumerical filters on numerical columns can need global stats; every other
            // filter is skipped.
            if (!isNumericalNoFacets(filter)) {
                continue;
            }
            // A null customOptions is treated as a default one, so such a filter counts as missing
            // decimal places unless the default sets them.
            ChartFilter.CustomOptions customOptions = Objects.requireNonNullElseGet(filter.customOptions, ChartFilter.CustomOptions::new);
            if (customOptions.decimalPlaces == null) {
                return true;
            }
        }
        return false;
    }
}

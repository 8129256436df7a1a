package com.daltetra.dip.pivot.backend.sql.queries;

import com.daltetra.dip.connections.AbstractSQLConnection;
import com.daltetra.dip.pivot.UnsupportedOperation;
import com.daltetra.dip.pivot.backend.model.Aggregation;
import com.daltetra.dip.pivot.backend.model.AxisDef;
import com.daltetra.dip.pivot.backend.model.AxisSortPrune;
import com.daltetra.dip.pivot.backend.model.NumericalAxisParams;
import com.daltetra.dip.pivot.backend.model.PivotTableAggregatedRequest;
import com.daltetra.dip.pivot.backend.model.PivotTableRequest;
import com.daltetra.dip.pivot.backend.model.PivotTableTensorRequest;
import com.daltetra.dip.pivot.backend.model.RowFilter;
import com.daltetra.dip.pivot.backend.model.SimpleAggregatedRequest;
import com.daltetra.dip.pivot.backend.sql.builders.BasicStatsBuilder;
import com.daltetra.dip.pivot.backend.sql.utils.QueryUtils;
import com.daltetra.dip.server.SpringUtils;
import com.daltetra.dip.sql.MySQLDialect;
import com.daltetra.dip.sql.SQLDialect;
import com.daltetra.dip.sql.SQLUtils;
import com.daltetra.dip.sql.queries.ExpressionUtils;
import com.daltetra.dip.utils.JSON;
import com.daltetra.dip.variables.VariablesContext;
import com.daltetra.dip.variables.VariablesService;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

import org.apache.log4j.Logger;

/**
 * Class that builds SQL to create all temporary tables associated to the axes of the pivot.
 */
public class AxisMaterializerToSQL {

    private final VariablesService variablesService;
    private InputTable input;
    private PivotTableRequest req;

    // Possibly filtered columns stats.
    private BasicStatsBuilder.BasicStats stats;

    // Global, unfiltered columns stats.
    private final BasicStatsBuilder.BasicStats globalStats;

    private ColumnMapper colMapping;
    private SQLDialect dialect;

    private final AggregationFilterMaskJoinHelper.AggregationFilterMaskJoinContext maskJoinContext;

    private final List<RowFilter> inlineHavingAggregationFilters;

    public static class MaterializedAxis {
        public SimpleAxisToSQL builder;
        public SimpleAxisToSQL.AxisQueryContext axis;
        public String[] createTableQuery;
        public String dropTableQuery;
        public String truncateTableQuery;
        public SQLUtils.SQLTable tempTableTable;
        public String selectTableQuery; // non-aggregated, just select the axis and order it correctly

        public String createIndexQuery;

        // Does the axis need a temporary table?
        public boolean requireMaterialization;

        // Whether a join with the materialized axis table may be required
        public boolean mayRequireJoin;
    }

    public static class MaterializedAxesContext {
        public List<MaterializedAxis> axes = new ArrayList<>();
    }

    public AxisMaterializerToSQL(InputTable input, PivotTableRequest req,
                                 BasicStatsBuilder.BasicStats stats, BasicStatsBuilder.BasicStats globalStats,
                                 ColumnMapper colMapping) {
        this(input, req, stats, globalStats, colMapping, null, null);
    }

    public AxisMaterializerToSQL(InputTable input, PivotTableRequest req,
                                 BasicStatsBuilder.BasicStats stats,BasicStatsBuilder.BasicStats globalStats,
                                 ColumnMapper colMapping,
                                 AggregationFilterMaskJoinHelper.AggregationFilterMaskJoinContext maskJoinContext) {
        this(input, req, stats, globalStats, colMapping, maskJoinContext, null);
    }

    /**
     * maskJoinContext and inlineHavingAggregationFilters may be null (the shorter constructors
     * pass null) and are forwarded to SimpleAxisToSQL. input must be non-null because the dialect
     * is read from it.
     */
    public AxisMaterializerToSQL(InputTable input, PivotTableRequest req,
                                 BasicStatsBuilder.BasicStats stats, BasicStatsBuilder.BasicStats globalStats,
                                 ColumnMapper colMapping, AggregationFilterMaskJoinHelper.AggregationFilterMaskJoinContext maskJoinContext, List<RowFilter> inlineHavingAggregationFilters) {
        super();
        this.input = input;
        this.req = req;
        this.stats = stats;
        this.dialect = input.dialect;
        this.globalStats = globalStats;
        this.colMapping = colMapping;
        this.maskJoinContext = maskJoinContext;
        this.inlineHavingAggregationFilters = inlineHavingAggregationFilters;
        // Looked up from the Spring context, so construction needs that context to be available.
        this.variablesService = SpringUtils.getBean(VariablesService.class);
    }

    /**
     * Returns false whenever requireMaterialization does. Otherwise, outside single mode: a null
     * def gives true, DATE false, NUMERICAL true only with binning or a value limit, ALPHANUM true
     * only with a value limit, and any other type true.
     */
    public static boolean mayRequireJoin(boolean single, AxisDef def, boolean hasDistinctAggr) {
        if (!requireMaterialization(single, def, hasDistinctAggr)) {
            // No materialization, hence no join.
            return false;
        } else {

            // At this point, we are sure materialization is needed but we want to know which kind of materialization
            // has to be done.

            if (single) {
                // In single mode a join is needed only when an "Others" category is generated from
                // a capped value list.
                if ((def.type == AxisDef.Type.ALPHANUM || def.type == AxisDef.Type.NUMERICAL) && def.sortPrune.generateOthersCategory && def.sortPrune.isMaxValuesDefined()) {
                    return true;
                }
                return false;
            } else {

                // No axis definition: a join may be required
                if (def == null)
                    return true;

                // Date axes never require a join
                if (def.type == AxisDef.Type.DATE)
                    return false;

                else if (def.type == AxisDef.Type.NUMERICAL) {
                    // With numerical axis, a join is needed when binning is used or the number of values is limited
                    if (def.numParams.mode != NumericalAxisParams.BinningMode.NONE
                            || def.sortPrune.isMaxValuesDefined()) {
                        return true;
                    } else {
                        return false;
                    }
                } else if (def.type == AxisDef.Type.ALPHANUM) {
                    // With alphanumerical axis, a join is only needed when the number of values is limited
                    if (!def.sortPrune.isMaxValuesDefined()) {
                        return false;
                    }

                }
            }

            return true;
        }
    }
    // Determining if materialization is required.
    // This is the case if:
    // - single axis: alphanumerical column or numerical column with no binning, generating an "Others"
    //   category with a max number of values
    // - otherwise: when there is a countD aggregation, or depending on the axis type and sort
    static boolean requireMaterialization(boolean single, AxisDef def, boolean hasDistinctAggr) {
        // A null def in single mode (as for SimpleAggregatedRequest) never materializes.
        if (single) {
            // In the case of a single dimensional table, we only need to materialize when the computed
            // axis requires masking the domain to pick the relevant values
            return def != null &&
                       ((def.type == AxisDef.Type.ALPHANUM || (def.type == AxisDef.Type.NUMERICAL && def.numParams != null && def.numParams.mode == NumericalAxisParams.BinningMode.NONE))
                            && def.sortPrune.generateOthersCategory
                            && def.sortPrune.isMaxValuesDefined());
        } else {
            // COUNTD forces materialization before def is read, whatever the axis type.
            if (hasDistinctAggr) {
                // If there is a countD aggr, then we need to materialize the temporary table
                return true;
            }

            boolean naturallyOrdered = def.sortPrune.sortType == AxisSortPrune.SortType.NATURAL;

            if (def.type == AxisDef.Type.NUMERICAL) {
                // Materialize unless naturally ordered with fixed number or fixed size binning
                return !naturallyOrdered || (def.numParams.mode != NumericalAxisParams.BinningMode.FIXED_NB && def.numParams.mode != NumericalAxisParams.BinningMode.FIXED_SIZE);
            } else if (def.type == AxisDef.Type.DATE) {
                // The decision for date axes is left to the date binner, given the
                // natural-ordering flag.
                return def.dateParams.mode.getDateBinner().requireMaterializationForSqlEngine(naturallyOrdered);
            } else {
                // For alphaNum, always materialize
                return true;
            }
        }
    }

    private static boolean hasDistinctAggr(PivotTableAggregatedRequest req) {
        for (Aggregation aggregation : req.aggregations) {
            // Unaggregated COUNTD entries are ignored here.
            if (!aggregation.isUnaggregated && aggregation.function == Aggregation.Function.COUNTD) {
                return true;
            }
        }
        return false;
    }

    private MaterializedAxis buildAxis(boolean single, AxisDef def) {
        MaterializedAxis sqlAxis = new MaterializedAxis();

        SimpleAxisToSQL axisBuilder = new SimpleAxisToSQL(input, req, def, stats, colMapping, maskJoinContext, inlineHavingAggregationFilters);
        axisBuilder.setGenerateAliasForAxis(true);

        // Only aggregated requests can carry a COUNTD, so other request types never count as
        // distinct.
        boolean hasDistinctAggr = req instanceof PivotTableAggregatedRequest
                              && hasDistinctAggr((PivotTableAggregatedRequest)req);
        boolean requiresMaterialization = requireMaterialization(single, def, hasDistinctAggr);

        // With MySQL, force a varchar cast of materialized alphanumerical axes
        if (def != null && def.type == AxisDef.Type.ALPHANUM && requiresMaterialization && dialect instanceof MySQLDialect) {
            axisBuilder.setForceVarcharCast(true);
        }

        // The axis query computes aggregates itself only in single mode or when a COUNTD is
        // present.
        axisBuilder.setComputeAggregate(single || hasDistinctAggr);


        sqlAxis.axis = axisBuilder.buildAxis(null, null, globalStats);
        sqlAxis.builder = axisBuilder;

        // Resolve catalog/schema of the temporary table from the connection naming rule
        AbstractSQLConnection.SQLManagedDatasetNamingRule namingRule = getNamingRuleOrDefault(input);
        // Naming-rule fields are expanded with project variables, so they may reference them.
        VariablesContext variablesContext = variablesService.getForProject(input.projectKey);
        String catalog = variablesContext.expand(namingRule.catalog);
        String schema = variablesContext.expand(namingRule.schemaName);

        // The table name is random. A null prefix falls back to "dku_temp_" and a null suffix to
        // an empty string.
        var tempTableName = dialect.getSafeRandomTemporaryTableName(
                input, catalog, schema,
                Objects.requireNonNullElse(variablesContext.expand(namingRule.tableNameDatasetNamePrefix), "dku_temp_"),
                Objects.requireNonNullElse(variablesContext.expand(namingRule.tableNameDatasetNameSuffix), "")
        );

        sqlAxis.tempTableTable = tempTableName;
        Logger.getLogger("dku").info("Will create Axis table: " + JSON.log(sqlAxis.tempTableTable));
        // The create, drop and truncate statements are built for every axis, even when
        // requireMaterialization is false.
        sqlAxis.createTableQuery = dialect.createTemporaryTableAs(sqlAxis.tempTableTable, sqlAxis.axis.query.toSQL());

        SelectQueryBuilder selectBuilder = new SelectQueryBuilder(dialect);
        selectBuilder.fromTable(sqlAxis.tempTableTable, "main");
        for (SimpleAxisToSQL.AxisQueryContext.AxisOrdering ordering : sqlAxis.axis.order) {
            // Order empty values of axes apart from the other values.
            if (ordering.needCaseWhen) {
                // The sort key is 0 for the "___dku_no_value___" marker and 1 otherwise. It comes
                // before the column key, so empty values stay together at one end, following the
                // same asc flag.
                selectBuilder.orderBy(ExpressionUtils.ef.caseWhen(ExpressionUtils.ef.expr(dialect.quoteIdentifier(ordering.columnName)).eq("___dku_no_value___"), ExpressionUtils.ef.cst(0), ExpressionUtils.ef.cst(1)).toSQL(dialect), ordering.asc);
            }

            selectBuilder.orderBy(
                    dialect.quoteIdentifier(ordering.columnName),
                    ordering.asc);
        }
        sqlAxis.selectTableQuery = selectBuilder.toSQL();
        sqlAxis.dropTableQuery = dialect.dropTemporaryTable(sqlAxis.tempTableTable);
        // Truncate is built by string concatenation around the dialect's quoted full table name.
        sqlAxis.truncateTableQuery = "TRUNCATE TABLE " + dialect.getQuotedTableFullName(sqlAxis.tempTableTable);

        // The index covers only the first axis ref. With no refs, createIndexQuery stays null.
        if (!sqlAxis.axis.mapping.axisRefs.isEmpty()) {
            String indexName = QueryUtils.safeRandomIdentifier("dku_index_");

            sqlAxis.createIndexQuery = dialect.getCreateIndexStatement(
                    indexName,
                    sqlAxis.tempTableTable,
                    dialect.quoteIdentifier(sqlAxis.axis.mapping.axisRefs.get(0).name)
            );
        }

        sqlAxis.requireMaterialization = requiresMaterialization;
        sqlAxis.mayRequireJoin = mayRequireJoin(single, def, hasDistinctAggr);

        return sqlAxis;
    }

    /**
     * Any null link in the chain falls back to a default-constructed naming rule.
     */
    private AbstractSQLConnection.SQLManagedDatasetNamingRule getNamingRuleOrDefault(InputTable input) {
        if (
                input != null &&
                    input.connection != null &&
                    input.connection.getConnection() != null &&
                    input.connection.getConnection().getParams() != null &&
                    input.connection.getConnection().getParams().namingRule != null
        ) {
            return input.connection.getConnection().getParams().namingRule;
        } else {
            return new AbstractSQLConnection.SQLManagedDatasetNamingRule();
        }
    }

    /**
     * Produces one MaterializedAxis per request axis, in request order.
     */
    public MaterializedAxesContext build() {
        MaterializedAxesContext axes = new MaterializedAxesContext();

        if (req instanceof PivotTableTensorRequest) {
            PivotTableTensorRequest treq = (PivotTableTensorRequest) req;

            // Keep first/last unaggregated computations disable the single axis mode
            boolean hasFirstLast = treq.aggregations != null && treq.aggregations.stream().anyMatch(aggregation -> {
                return aggregation.isUnaggregated && (aggregation.uaComputeMode == Aggregation.UnaggregatedComputeMode.KEEP_FIRST || aggregation.uaComputeMode == Aggregation.UnaggregatedComputeMode.KEEP_LAST);
            });

            // This is single only when there is a single axis, no total
            boolean singleAxisWithoutSubTotals = treq.axes.length == 1 && !treq.computeSubTotals;

            // Single mode needs exactly one axis, no subtotals and no KEEP_FIRST/KEEP_LAST
            // unaggregated aggregation.
            boolean single = singleAxisWithoutSubTotals && !hasFirstLast;

            for (AxisDef axisDef : treq.axes) {
                axes.axes.add(buildAxis(single, axisDef));
            }
        } else if (req instanceof SimpleAggregatedRequest) {
            // Builds one single-mode axis with a null def, which never requires materialization or
            // a join.
            axes.axes.add(buildAxis(true, null));
        } else {
            // Only tensor and simple aggregated requests are supported.
            throw new UnsupportedOperation("Unsupported request type");
        }

        return axes;
    }

}

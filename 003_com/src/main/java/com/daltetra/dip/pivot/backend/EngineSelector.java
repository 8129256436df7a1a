/*
 * Validates a chosen chart engine against the dataset, its connection, any preparation steps and,
 * optionally, the chart request or definition. Each of the three checkEngineOK overloads signals
 * refusal by throwing EngineNotAvailableException with a user-facing message. Returning normally
 * means the engine is accepted. The request and chart-definition overloads first run the base
 * check, then add chart-specific limits for SQL and SPARKSQL. The LINO engine is always accepted.
 */
package com.daltetra.dip.pivot.backend;

import com.daltetra.dip.connections.DSSConnection;
import com.daltetra.dip.connections.SQLConnectionProvider;
import com.daltetra.dip.coremodel.Dataset;
import com.daltetra.dip.datasets.DatasetInspector;
import com.daltetra.dip.exceptions.EngineNotAvailableException;
import com.daltetra.dip.hive.HiveConfigurator;
import com.daltetra.dip.impala.ImpalaConfigurator;
import com.daltetra.dip.pivot.backend.model.Aggregation;
import com.daltetra.dip.pivot.backend.model.AxisDef;
import com.daltetra.dip.pivot.backend.model.PivotTableAggregatedRequest;
import com.daltetra.dip.pivot.backend.model.PivotTableRequest;
import com.daltetra.dip.pivot.backend.model.PivotTableTensorRequest;
import com.daltetra.dip.pivot.backend.model.RowFilter;
import com.daltetra.dip.pivot.backend.sql.SQLPivotExecutor;
import com.daltetra.dip.pivot.frontend.model.ChartDef;
import com.daltetra.dip.pivot.frontend.model.ChartFilter;
import com.daltetra.dip.pivot.frontend.model.ChartVariant;
import com.daltetra.dip.security.AuthCtx;
import com.daltetra.dip.shaker.model.ScriptStep;
import com.daltetra.dip.shaker.model.SerializedShakerScript;
import com.daltetra.dip.spark.SparkConfigurator;
import com.daltetra.dip.sql.ExasolSQLDialect;
import com.daltetra.dip.sql.SQLDialect;
import com.daltetra.dip.sql.SnowflakeSQLDialect;

import java.util.List;
import java.util.Optional;

// Checks that a chart engine can be used for a dataset and chart configuration, throwing otherwise
public class EngineSelector {

    /**
     * Pairs a chart engine with a textual reason. Only the reason is public, and the constructor
     * is package-private.
     */
    public static class EngineWithReason {
        SerializedShakerScript.ChartsEngine engine;
        public String reason;

        EngineWithReason(SerializedShakerScript.ChartsEngine engine, String reason) {
            this.engine = engine;
            this.reason = reason;
        }
    }

    /**
     * Base check on dataset and connection only. Any engine value other than LINO, SQL or SPARKSQL
     * passes without checks.
     */
    public static void checkEngineOK(AuthCtx authCtx, Dataset dataset, DSSConnection connection, List<ScriptStep> steps, SerializedShakerScript.ChartsEngine engine) throws Exception {

        if (engine == SerializedShakerScript.ChartsEngine.LINO) {
            return;
        }

        if (engine == SerializedShakerScript.ChartsEngine.SQL) {

            // Any preparation step rules out SQL, and this is checked before any dialect lookup.
            if (steps.size() > 0) {
                throw new EngineNotAvailableException("In-database engine not available with preparation");
            }

            SQLDialect dialect = SQLConnectionProvider.getConnectionDialectIfSQLOrNull(authCtx, dataset);

            // Same order and messages as ConnectionEngineCompatibility's SQL rules: a direct
            // executor match first, then the JDBC dialects, then HDFS or Hive datasets.
            if (SQLPivotExecutor.canHandleInput(connection, dialect)) {
                return;
            } else if (dataset.getType().equals("JDBC")) {
                if (dialect instanceof SnowflakeSQLDialect || dialect instanceof ExasolSQLDialect) {
                    return;
                } else throw new EngineNotAvailableException("In-database engine not available for this dataset kind");
            } else if (DatasetInspector.isHDFSDatasetOrHiveTableDataset(dataset)) {
                // Impala is probed first, and Hive is the fallback; either one is enough.
                if (ImpalaConfigurator.impalaAvailable(authCtx, dataset.getProjectKey())) {
                    return;
                } else if (HiveConfigurator.hiveAvailableForCharts(authCtx, dataset.getProjectKey())) {
                    return;
                } else throw new EngineNotAvailableException("Impala and Hive are not available");
            } else {
                throw new EngineNotAvailableException("In-database engine not available for this dataset kind");
            }
        } else if (engine == SerializedShakerScript.ChartsEngine.SPARKSQL) {
            // The dialect is looked up before the steps test, so a lookup failure propagates even
            // when preparation steps would have refused the engine anyway.
            SQLDialect dialect = SQLConnectionProvider.getConnectionDialectIfSQLOrNull(authCtx, dataset);
            if (!steps.isEmpty()) throw new EngineNotAvailableException("Spark engine not available with preparation");
            // Inputs the SQL executor handles are refused for Spark so they stay on the
            // in-database SQL path.
            if (SQLPivotExecutor.canHandleInput(connection, dialect)) {
                throw new EngineNotAvailableException("Spark engine not available on SQL datasets");
            }
            if (!SparkConfigurator.interactiveSparkSQLAvailable(authCtx, dataset.getProjectKey())) {
                throw new EngineNotAvailableException("Spark not available");
            }
        }
    }


    public static void checkEngineOK(AuthCtx authCtx, Dataset dataset, DSSConnection connection, List<ScriptStep> steps, PivotTableRequest request, SerializedShakerScript.ChartsEngine engine) throws Exception {
        // First check that the engine can handle the compute of this configuration
        checkEngineOK(authCtx, dataset, connection, steps, engine);

        // LINO has no chart-specific limits once the base check passes.
        if (engine == SerializedShakerScript.ChartsEngine.LINO) {
            return;
        }


        //Check the incompabilities with in-database engines
        if (engine == SerializedShakerScript.ChartsEngine.SQL || engine == SerializedShakerScript.ChartsEngine.SPARKSQL) {
            if (request.filters != null) {
                for (RowFilter filter : request.filters) {
                    // Aggregation filters are refused only for SPARKSQL; the SQL engine accepts
                    // them.
                    if (filter.filterType == ChartFilter.FilterType.AGGREGATION_FILTER && engine == SerializedShakerScript.ChartsEngine.SPARKSQL) {
                        throw new EngineNotAvailableException("In-database engine not available with aggregation filters");
                    }
                }
            }
            switch (request.type) {
                case AGGREGATED_ND:
                    // Relies on every AGGREGATED_ND request being a PivotTableTensorRequest. Any
                    // other class would throw ClassCastException here.
                    var ptTensorReq = ((PivotTableTensorRequest) request);

                    if (ptTensorReq.hexbin) {
                        throw new EngineNotAvailableException("In-database engine not available for hexagonal binning");
                    }

                    // Finds the first unaggregated measure whose compute mode is neither
                    // KEEP_FIRST nor KEEP_LAST. A null mode also matches, and its message then
                    // ends in "null".
                    Optional<Aggregation> invalidAggr = (((PivotTableAggregatedRequest) request).aggregations.stream().filter(
                        a -> a.isUnaggregated && a.uaComputeMode != Aggregation.UnaggregatedComputeMode.KEEP_FIRST && a.uaComputeMode != Aggregation.UnaggregatedComputeMode.KEEP_LAST)
                    ).findFirst();
                    if (invalidAggr.isPresent()) {
                        throw new EngineNotAvailableException("In-database engine not available for this unaggregated measures with this compute mode: " + invalidAggr.get().uaComputeMode);
                    }
                    break;
                // unsupported by in-database engines
                case AGGREGATED_GEO_ADMIN:
                case AGGREGATED_GEO_GRID:
                case BOXPLOTS:
                case MAP_SCATTER_NON_AGGREGATED:
                case DENSITY_2D:
                case RAW_GEOMETRY:
                case WEBAPP:
                    throw new EngineNotAvailableException("In-database engine not available for this chart type");
                // Every other request type is accepted once filters pass.
                default:
                    break;
            }
        }
    }

    /**
     * Same idea as the request overload, but checked against the front-end chart definition, which
     * has more filter restrictions.
     */
    public static void checkEngineOK(AuthCtx authCtx, Dataset dataset, DSSConnection connection, List<ScriptStep> steps, ChartDef chartDef, SerializedShakerScript.ChartsEngine engine) throws Exception {
        // First check that the engine can handle the compute of this configuration
        checkEngineOK(authCtx, dataset, connection, steps, engine);

        if (engine == SerializedShakerScript.ChartsEngine.LINO) {
            return;
        }
        //Check the incompabilities with in-database engines
        if (engine == SerializedShakerScript.ChartsEngine.SQL || engine == SerializedShakerScript.ChartsEngine.SPARKSQL) {
            if (chartDef.filters != null) {
                for (ChartFilter filter : chartDef.filters) {
                    // Explicit filters are refused for both in-database engines, which the
                    // request-based overload does not check.
                    if (filter.filterType == ChartFilter.FilterType.EXPLICIT) {
                        throw new EngineNotAvailableException("In-database engine not available with explicit filters");
                    }
                    if (filter.filterType == ChartFilter.FilterType.AGGREGATION_FILTER && engine == SerializedShakerScript.ChartsEngine.SPARKSQL) {
                        throw new EngineNotAvailableException("In-database engine not available with aggregation filters");
                    }

                    // A facet filter treating a numerical column as alphanumeric is refused.
                    if (filter.filterType == ChartFilter.FilterType.ALPHANUM_FACET && filter.columnType == AxisDef.Type.NUMERICAL) {
                        throw new EngineNotAvailableException("In-database engine not available with 'num as alphanum' filters");
                    }
                }
            }

            if (chartDef.variant == ChartVariant.binned_xy_hex) {
                throw new EngineNotAvailableException("In-database engine not available for hexagonal binning");
            }
            // These chart types match the request types refused in the request-based overload, so
            // keep the two lists aligned.
            switch (chartDef.type) {
                // unsupported by in-database engines
                case admin_map:
                case grid_map:
                case boxplots:
                case scatter_map:
                case density_2d:
                case geom_map:
                case webapp:
                    throw new EngineNotAvailableException("In-database engine not available for this chart type");
                default:
                    break;
            }
        }
    }
}

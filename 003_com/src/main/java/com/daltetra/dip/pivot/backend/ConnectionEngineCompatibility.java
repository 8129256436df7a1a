/*
 * Works out which chart engines (LINO, SQL, SPARKSQL) can run on a dataset and its connection,
 * with a reason for each one that cannot. The public constructor runs all the availability checks
 * once and stores the verdicts in an immutable map. It then exposes the verdict for the requested
 * engine. forEngine builds a view for another engine from the same map and reruns no checks. The
 * rules mirror the base checks in EngineSelector, apart from the preparation-step test, so the two
 * should change together.
 */
package com.daltetra.dip.pivot.backend;

import com.daltetra.dip.connections.DSSConnection;
import com.daltetra.dip.connections.SQLConnectionProvider;
import com.daltetra.dip.coremodel.Dataset;
import com.daltetra.dip.datasets.DatasetInspector;
import com.daltetra.dip.hive.HiveConfigurator;
import com.daltetra.dip.impala.ImpalaConfigurator;
import com.daltetra.dip.pivot.backend.sql.SQLPivotExecutor;
import com.daltetra.dip.security.AuthCtx;
import com.daltetra.dip.shaker.model.SerializedShakerScript;
import com.daltetra.dip.spark.SparkConfigurator;
import com.daltetra.dip.sql.ExasolSQLDialect;
import com.daltetra.dip.sql.SQLDialect;
import com.daltetra.dip.sql.SnowflakeSQLDialect;
import com.daltetra.dip.util.DatasetLocUtils;

import java.util.EnumMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import javax.annotation.Nullable;

public final class ConnectionEngineCompatibility {

    /**
     * Reason is null when the engine is compatible and a one-element list when it is not.
     */
    private record EngineCompatibility(
            boolean compatible,
            @Nullable List<String> incompatibilityReason
    ) {}

    private final DatasetLocUtils.DatasetLoc datasetLoc;
    /**
     * Holds exactly three entries: LINO, SQL and SPARKSQL.
     */
    private final Map<SerializedShakerScript.ChartsEngine, EngineCompatibility> compatibilities;

    private final boolean compatible;
    @Nullable
    private final List<String> incompatibilityReason;

    public ConnectionEngineCompatibility(AuthCtx authCtx, Dataset dataset, @Nullable DSSConnection connection, SerializedShakerScript.ChartsEngine engine) {
        Objects.requireNonNull(authCtx);
        Objects.requireNonNull(dataset);
        this.datasetLoc = dataset.getDatasetLoc();
        Objects.requireNonNull(engine);

        Map<SerializedShakerScript.ChartsEngine, EngineCompatibility> compatibilities = new EnumMap<>(SerializedShakerScript.ChartsEngine.class);

        // The LINO engine needs no connection support and is always marked compatible.
        compatibilities.put(SerializedShakerScript.ChartsEngine.LINO, new EngineCompatibility(true, null));

        // Any exception from dialect lookup or availability probes marks both SQL and SPARKSQL
        // incompatible. This includes an SQL entry already stored before SPARKSQL's check failed.
        // The shared reason carries the exception message.
        try {
            final var dialect = SQLConnectionProvider.getConnectionDialectIfSQLOrNull(authCtx, dataset);

            // sqlCompatible
            final var sqlCompatible = isSqlCompatible(authCtx, dataset, connection, dialect);
            compatibilities.put(
                    SerializedShakerScript.ChartsEngine.SQL,
                    new EngineCompatibility(sqlCompatible, sqlCompatible ? null : sqlIncompatibilityReason(authCtx, dataset))
            );

            // sparksqlCompatible
            final var sparksqlCompatible = isSparkSqlCompatible(authCtx, dataset, connection, dialect);
            compatibilities.put(
                    SerializedShakerScript.ChartsEngine.SPARKSQL,
                    new EngineCompatibility(sparksqlCompatible, sparksqlCompatible ? null : sparkSqlIncompatibilityReason(connection, dialect))
            );
        } catch (Exception e) {
            var reason = List.of("Unable to determine engine availability: " + e.getMessage());

            compatibilities.put(SerializedShakerScript.ChartsEngine.SQL, new EngineCompatibility(false, reason));

            compatibilities.put(SerializedShakerScript.ChartsEngine.SPARKSQL, new EngineCompatibility(false, reason));
        }

        // The immutable copy lets views made by forEngine share this map.
        this.compatibilities = Map.copyOf(compatibilities);

        // Throws NullPointerException if the requested engine is not one of the three keys filled
        // above.
        EngineCompatibility compatibility = Objects.requireNonNull(this.compatibilities.get(engine));
        this.compatible = compatibility.compatible();
        this.incompatibilityReason = compatibility.incompatibilityReason();
    }

    /**
     * Reuses the stored verdicts to build a view for another engine without probing the connection
     * again.
     */
    private ConnectionEngineCompatibility(DatasetLocUtils.DatasetLoc datasetLoc, Map<SerializedShakerScript.ChartsEngine, EngineCompatibility> compatibilities, SerializedShakerScript.ChartsEngine engine) {
        this.datasetLoc = datasetLoc;
        this.compatibilities = compatibilities;

        EngineCompatibility compatibility = Objects.requireNonNull(this.compatibilities.get(engine));
        this.compatible = compatibility.compatible();
        this.incompatibilityReason = compatibility.incompatibilityReason();
    }

    /**
     * Checks run in order. Inputs the SQL pivot executor handles directly win first. Datasets of
     * type JDBC pass only with the two accepted dialects. Any other dataset needs to be HDFS or a
     * Hive table, with Impala or Hive available to the project.
     */
    private static boolean isSqlCompatible(AuthCtx authCtx, Dataset dataset, DSSConnection connection, @Nullable SQLDialect dialect) throws Exception {
        if (SQLPivotExecutor.canHandleInput(connection, dialect)) {
            return true;
        }

        if ("JDBC".equals(dataset.getType())) {
            // Over generic JDBC, only Snowflake and Exasol are accepted
            return dialect instanceof SnowflakeSQLDialect || dialect instanceof ExasolSQLDialect;
        } else return DatasetInspector.isHDFSDatasetOrHiveTableDataset(dataset) &&
                (
                        ImpalaConfigurator.impalaAvailable(authCtx, dataset.getProjectKey()) ||
                                HiveConfigurator.hiveAvailableForCharts(authCtx, dataset.getProjectKey())
                );
    }

    /**
     * Spark SQL is offered only when the SQL pivot executor cannot handle the input, so the two
     * never both win through that path. Interactive Spark SQL must also be available for the
     * project.
     */
    private static boolean isSparkSqlCompatible(AuthCtx authCtx, Dataset dataset, DSSConnection connection, @Nullable SQLDialect dialect) throws Exception {
        return
                !SQLPivotExecutor.canHandleInput(connection, dialect) &&
                        SparkConfigurator.interactiveSparkSQLAvailable(authCtx, dataset.getProjectKey());
    }

    /**
     * The specific message appears only for HDFS or Hive-table datasets where neither Impala nor
     * Hive is available. Every other failure gets the generic dataset-kind message.
     */
    private static List<String> sqlIncompatibilityReason(AuthCtx authCtx, Dataset dataset) throws Exception {
        if (DatasetInspector.isHDFSDatasetOrHiveTableDataset(dataset)
                && !ImpalaConfigurator.impalaAvailable(authCtx, dataset.getProjectKey())
                && !HiveConfigurator.hiveAvailableForCharts(authCtx, dataset.getProjectKey())) {
            return List.of("Impala and Hive are not available");
        }
        return List.of("In-database engine not available for this dataset kind");
    }

    /**
     * Tells apart a dataset the SQL executor would handle from a project without Spark.
     */
    private static List<String> sparkSqlIncompatibilityReason(DSSConnection connection, @Nullable SQLDialect dialect) {
        if (SQLPivotExecutor.canHandleInput(connection, dialect)) {
            return List.of("Spark engine not available on SQL datasets");
        }
        return List.of("Spark not available");
    }

    public boolean isCompatible() {
        return compatible;
    }

    @Nullable
    public List<String> getIncompatibilityReason() {
        return incompatibilityReason;
    }


    /**
     * Lists engines in ALL_ENGINES order, keeping those whose stored verdict is compatible.
     */
    public List<SerializedShakerScript.ChartsEngine> getCompatibleEngines() {
        return SerializedShakerScript.ChartsEngine.ALL_ENGINES.stream()
                .filter(engine -> compatibilities.get(engine).compatible())
                .toList();
    }

    public DatasetLocUtils.DatasetLoc getDatasetLoc() {
        return datasetLoc;
    }

    /**
     * The returned view keeps the same dataset location and verdict map; only the selected engine
     * differs.
     */
    public ConnectionEngineCompatibility forEngine(SerializedShakerScript.ChartsEngine engine) {
        return new ConnectionEngineCompatibility(datasetLoc, compatibilities, engine);
    }
}

/*
 * Registry of metrics engine kinds. Each public static constant is an anonymous subclass that
 * carries a type key and a display label, and its two build methods turn a dataset or a managed
 * folder, a partition and the shared settings into a MetricsEngine. Callers first ask
 * getAvailableEngines which kinds the current settings allow, then call build on a chosen
 * descriptor. MetricsEngineConfig holds one config object per engine family, and each builder
 * reads only its own block. MetricsEngineContext carries the user, partitions and cluster settings
 * that a few builders consult, while equality and hashing rest on the type key so descriptors can
 * sit in hash sets.
 */
package com.daltetra.dip.metrics;

import com.daltetra.dip.cluster.ClusterSettings;
import com.daltetra.dip.coremodel.Dataset;
import com.daltetra.dip.datasets.DatasetHandler;
import com.daltetra.dip.managedfolder.ManagedFolder;
import com.daltetra.dip.managedfolder.ManagedFolderHandler;
import com.daltetra.dip.metrics.engines.BasicMetricsEngine;
import com.daltetra.dip.metrics.engines.DSSMetricsEngine;
import com.daltetra.dip.metrics.engines.HiveColumnMetricsEngine;
import com.daltetra.dip.metrics.engines.HiveMetricsEngine;
import com.daltetra.dip.metrics.engines.HiveProbeEngine;
import com.daltetra.dip.metrics.engines.ImpalaColumnMetricsEngine;
import com.daltetra.dip.metrics.engines.ImpalaMetricsEngine;
import com.daltetra.dip.metrics.engines.ImpalaProbeEngine;
import com.daltetra.dip.metrics.engines.JdbcEngine;
import com.daltetra.dip.metrics.engines.MetricsEngine;
import com.daltetra.dip.metrics.engines.MetricsEngineRun;
import com.daltetra.dip.metrics.engines.PythonProbeEngine;
import com.daltetra.dip.metrics.engines.SQLColumnMetricsEngine;
import com.daltetra.dip.metrics.engines.SQLMetricsEngine;
import com.daltetra.dip.metrics.engines.SQLProbeEngine;
import com.daltetra.dip.metrics.engines.SparkColumnMetricsEngine;
import com.daltetra.dip.metrics.engines.SparkMetricsEngine;
import com.daltetra.dip.metrics.engines.SparkProbeEngine;
import com.daltetra.dip.partitioning.Partition;
import com.daltetra.dip.security.AuthCtx;
import com.daltetra.dip.security.tickets.APITicketService.Ticket;
import com.daltetra.dip.server.SpringUtils;
import com.google.common.collect.Sets;

import java.util.List;
import java.util.Set;

/**
 * The constants below each subclass this anonymously. type is the identity key that equals and
 * hashCode compare, while displayName is the human-facing label.
 */
public abstract class MetricsEngineDesc {
    /**
     * Changing a constant's key changes its hash and which descriptors compare equal.
     */
    public final String type;
    public final String displayName;

    protected MetricsEngineDesc(String type, String displayName) {
        this.type = type;
        this.displayName = displayName;
    }

    public String getType() {
        return type;
    }

    /**
     * Builds an engine over a dataset. Each descriptor takes its own config block from
     * engineConfig and ignores the arguments its engine does not need, so several parameters go
     * unused by some engines.
     */
    public abstract MetricsEngine build(MetricsEngineRun engineRun, Dataset d, DatasetHandler dh, Partition p, MetricsEngineConfig engineConfig,
            Ticket ticket, MetricsEngineContext engineContext);

    /**
     * Builds an engine over a managed folder. Of the descriptors here only Basic and Python return
     * an engine and every other one returns null, so callers must check the result.
     */
    public abstract MetricsEngine build(MetricsEngineRun engineRun, ManagedFolder folder, ManagedFolderHandler folderHandler, Partition p,
            MetricsEngineConfig engineConfig, Ticket ticket, MetricsEngineContext engineContext);

    // Settings
    public static class MetricsEngineConfig {
        public boolean padRunsWithMetrics = false;

        /**
         * One config object per engine family, created eagerly so builders can dereference them
         * without null checks. The fields are package-private. The hive field uses JdbcEngine's
         * Hive config, and its active flag gates the Hive engines in getAvailableEngines.
         */
        JdbcEngine.HiveMetricsEngineConfig hive = new JdbcEngine.HiveMetricsEngineConfig();
        BasicMetricsEngine.BasicMetricsEngineConfig basic = new BasicMetricsEngine.BasicMetricsEngineConfig();
        DSSMetricsEngine.DSSMetricsEngineConfig dss = new DSSMetricsEngine.DSSMetricsEngineConfig();
        JdbcEngine.SQLMetricsEngineConfig sql = new JdbcEngine.SQLMetricsEngineConfig();
        JdbcEngine.ImpalaMetricsEngineConfig impala = new JdbcEngine.ImpalaMetricsEngineConfig();
        JdbcEngine.SparkMetricsEngineConfig spark = new JdbcEngine.SparkMetricsEngineConfig();
        /**
         * Passed to PythonProbeEngine for both datasets and folders. getAvailableEngines offers
         * the Python engine without reading any flag from it.
         */
        PythonProbeEngine.PythonMetricsEngineConfig python = new PythonProbeEngine.PythonMetricsEngineConfig();

    }

    /**
     * Per-run data shared with builders. user is fixed at construction, while partitions and
     * clusterSettings are public mutable fields set afterwards. clusterSettings must be non-null
     * before building the Spark per-column or Spark query engine, because both call
     * getSparkSettings on it.
     */
    public static class MetricsEngineContext {
        public List<Partition> partitions;
        public final AuthCtx user;
        public ClusterSettings clusterSettings;

        public MetricsEngineContext(AuthCtx user) {
            this.user = user;
        }
    }

    /**
     * Basic engine serves both datasets and folders, passing the handler, the basic config and the
     * context through unchanged.
     */
    public static final MetricsEngineDesc BasicEngine = new MetricsEngineDesc("Basic", "Basic") {

        @Override
        public MetricsEngine build(MetricsEngineRun engineRun, Dataset d, DatasetHandler dh, Partition p, MetricsEngineConfig engineConfig,
                Ticket ticket, MetricsEngineContext engineContext) {
            return new BasicMetricsEngine(d, dh, p, engineConfig.basic, engineContext);
        }

        @Override
        public MetricsEngine build(MetricsEngineRun engineRun, ManagedFolder folder, ManagedFolderHandler folderHandler, Partition p,
                MetricsEngineConfig engineConfig, Ticket ticket, MetricsEngineContext engineContext) {
            return new BasicMetricsEngine(folder, folderHandler, p, engineConfig.basic, engineContext);
        }
    };

    /**
     * Type key "DSS" is shown as "Stream". The dataset builder uses neither the handler nor
     * engineRun, and the folder builder returns null.
     */
    public static final MetricsEngineDesc DSSEngine = new MetricsEngineDesc("DSS", "Stream") {

        @Override
        public MetricsEngine build(MetricsEngineRun engineRun, Dataset d, DatasetHandler dh, Partition p, MetricsEngineConfig engineConfig,
                Ticket ticket, MetricsEngineContext engineContext) {
            return new DSSMetricsEngine(d, p, engineConfig.dss, engineContext);
        }

        @Override
        public MetricsEngine build(MetricsEngineRun engineRun, ManagedFolder folder, ManagedFolderHandler folderHandler, Partition p,
                MetricsEngineConfig engineConfig, Ticket ticket, MetricsEngineContext engineContext) {
            return null;
        }
    };

    public static final MetricsEngineDesc SQLMetricsEngine = new MetricsEngineDesc("SQL_Metrics", "SQL") {

        @Override
        public MetricsEngine build(MetricsEngineRun engineRun, Dataset d, DatasetHandler dh, Partition p, MetricsEngineConfig engineConfig,
                Ticket ticket, MetricsEngineContext engineContext) {
            // This builder and the Hive, Impala and Spark metrics builders are the four that hand
            // engineRun on to their engine.
            return new com.daltetra.dip.metrics.engines.SQLMetricsEngine(engineRun, d, p, engineConfig.sql);
        }

        @Override
        public MetricsEngine build(MetricsEngineRun engineRun, ManagedFolder folder, ManagedFolderHandler folderHandler, Partition p,
                MetricsEngineConfig engineConfig, Ticket ticket, MetricsEngineContext engineContext) {
            return null;
        }
    };

    public static final MetricsEngineDesc HiveMetricsEngine = new MetricsEngineDesc("Hive_Metrics", "Hive") {

        @Override
        public MetricsEngine build(MetricsEngineRun engineRun, Dataset d, DatasetHandler dh, Partition p, MetricsEngineConfig engineConfig,
                Ticket ticket, MetricsEngineContext engineContext) {
            HiveMetricsEngine engine = new HiveMetricsEngine(engineRun, d, p, engineConfig.hive);
            // The new engine goes through SpringUtils autowiring before use. All three Hive
            // builders and all three Spark builders do this, while the Impala, SQL, Basic, DSS and
            // Python builders return the engine as constructed.
            SpringUtils.getInstance().autowire(engine);
            return engine;
        }

        @Override
        public MetricsEngine build(MetricsEngineRun engineRun, ManagedFolder folder, ManagedFolderHandler folderHandler, Partition p,
                MetricsEngineConfig engineConfig, Ticket ticket, MetricsEngineContext engineContext) {
            return null;
        }
    };

    public static final MetricsEngineDesc ImpalaMetricsEngine = new MetricsEngineDesc("Impala_Metrics", "Impala") {

        @Override
        public MetricsEngine build(MetricsEngineRun engineRun, Dataset d, DatasetHandler dh, Partition p, MetricsEngineConfig engineConfig,
                Ticket ticket, MetricsEngineContext engineContext) {
            return new ImpalaMetricsEngine(engineRun, d, p, engineConfig.impala);
        }

        @Override
        public MetricsEngine build(MetricsEngineRun engineRun, ManagedFolder folder, ManagedFolderHandler folderHandler, Partition p,
                MetricsEngineConfig engineConfig, Ticket ticket, MetricsEngineContext engineContext) {
            return null;
        }
    };

    public static final MetricsEngineDesc SparkMetricsEngine = new MetricsEngineDesc("Spark_Metrics", "Spark") {
        @Override
        public MetricsEngine build(MetricsEngineRun engineRun, Dataset d, DatasetHandler dh, Partition p, MetricsEngineConfig engineConfig,
                Ticket ticket, MetricsEngineContext engineContext) {
            SparkMetricsEngine engine = new SparkMetricsEngine(engineRun, d, p, engineConfig.spark);
            SpringUtils.getInstance().autowire(engine);
            return engine;
        }

        @Override
        public MetricsEngine build(MetricsEngineRun engineRun, ManagedFolder folder, ManagedFolderHandler folderHandler, Partition p,
                MetricsEngineConfig engineConfig, Ticket ticket, MetricsEngineContext engineContext) {
            return null;
        }
    };

    /**
     * Per-column variants are built from the dataset, the partition and the family config only,
     * with neither engineRun nor the dataset handler.
     */
    public static final MetricsEngineDesc SQLColumnMetricsEngine = new MetricsEngineDesc("SQL_ColumnmMetrics", "SQL per column") {

        @Override
        public MetricsEngine build(MetricsEngineRun engineRun, Dataset d, DatasetHandler dh, Partition p, MetricsEngineConfig engineConfig,
                Ticket ticket, MetricsEngineContext engineContext) {
            return new SQLColumnMetricsEngine(d, p, engineConfig.sql);
        }

        @Override
        public MetricsEngine build(MetricsEngineRun engineRun, ManagedFolder folder, ManagedFolderHandler folderHandler, Partition p,
                MetricsEngineConfig engineConfig, Ticket ticket, MetricsEngineContext engineContext) {
            return null;
        }
    };

    public static final MetricsEngineDesc HiveColumnMetricsEngine = new MetricsEngineDesc("Hive_ColumnmMetrics", "Hive per column") {

        @Override
        public MetricsEngine build(MetricsEngineRun engineRun, Dataset d, DatasetHandler dh, Partition p, MetricsEngineConfig engineConfig,
                Ticket ticket, MetricsEngineContext engineContext) {
            HiveColumnMetricsEngine engine = new HiveColumnMetricsEngine(d, p, engineConfig.hive);
            SpringUtils.getInstance().autowire(engine);
            return engine;
        }

        @Override
        public MetricsEngine build(MetricsEngineRun engineRun, ManagedFolder folder, ManagedFolderHandler folderHandler, Partition p,
                MetricsEngineConfig engineConfig, Ticket ticket, MetricsEngineContext engineContext) {
            return null;
        }
    };

    /**
     * Reads the same impala config block as the Impala metrics and Impala query engines.
     */
    public static final MetricsEngineDesc ImpalaColumnMetricsEngine = new MetricsEngineDesc("Impala_ColumnMetrics", "Impala per column") {

        @Override
        public MetricsEngine build(MetricsEngineRun engineRun, Dataset d, DatasetHandler dh, Partition p, MetricsEngineConfig engineConfig,
                Ticket ticket, MetricsEngineContext engineContext) {
            return new ImpalaColumnMetricsEngine(d, p, engineConfig.impala);
        }

        @Override
        public MetricsEngine build(MetricsEngineRun engineRun, ManagedFolder folder, ManagedFolderHandler folderHandler, Partition p,
                MetricsEngineConfig engineConfig, Ticket ticket, MetricsEngineContext engineContext) {
            return null;
        }
    };

    public static final MetricsEngineDesc SparkColumnMetricsEngine = new MetricsEngineDesc("Spark_ColumnMetrics", "Spark per column") {

        @Override
        public MetricsEngine build(MetricsEngineRun engineRun, Dataset d, DatasetHandler dh, Partition p, MetricsEngineConfig engineConfig,
                Ticket ticket, MetricsEngineContext engineContext) {
            // Takes Spark settings from engineContext.clusterSettings. If that field was never
            // set, this line throws NullPointerException.
            SparkColumnMetricsEngine engine = new SparkColumnMetricsEngine(d, p, engineConfig.spark, engineContext.clusterSettings.getSparkSettings());
            SpringUtils.getInstance().autowire(engine);
            return engine;
        }

        @Override
        public MetricsEngine build(MetricsEngineRun engineRun, ManagedFolder f, ManagedFolderHandler folderHandler, Partition p,
                MetricsEngineConfig engineConfig, Ticket ticket, MetricsEngineContext engineContext) {
            return null;
        }
    };

    /**
     * Besides Basic, this is the only descriptor with a folder builder, and the only one that
     * passes the API ticket to its engine.
     */
    public static final MetricsEngineDesc PythonEngine = new MetricsEngineDesc("Python", "Python") {
        @Override
        public MetricsEngine build(MetricsEngineRun engineRun, Dataset d, DatasetHandler dh, Partition p, MetricsEngineConfig engineConfig,
                Ticket ticket, MetricsEngineContext engineContext) {
            return new PythonProbeEngine(d, dh, p, engineConfig.python, ticket);
        }

        @Override
        public MetricsEngine build(MetricsEngineRun engineRun, ManagedFolder f, ManagedFolderHandler folderHandler, Partition p,
                MetricsEngineConfig engineConfig, Ticket ticket, MetricsEngineContext engineContext) {
            return new PythonProbeEngine(f, folderHandler, p, engineConfig.python, ticket);
        }
    };

    /**
     * The query engines for SQL, Impala, Hive and Spark all receive the dataset handler, unlike
     * the metrics and per-column variants of the same families.
     */
    public static final MetricsEngineDesc SQLQueryEngine = new MetricsEngineDesc("SQLQuery", "SQL query") {
        @Override
        public MetricsEngine build(MetricsEngineRun engineRun, Dataset d, DatasetHandler dh, Partition p, MetricsEngineConfig engineConfig,
                Ticket ticket, MetricsEngineContext engineContext) {
            return new SQLProbeEngine(d, dh, p, engineConfig.sql);
        }

        @Override
        public MetricsEngine build(MetricsEngineRun engineRun, ManagedFolder f, ManagedFolderHandler folderHandler, Partition p,
                MetricsEngineConfig engineConfig, Ticket ticket, MetricsEngineContext engineContext) {
            return null;
        }
    };

    public static final MetricsEngineDesc ImpalaQueryEngine = new MetricsEngineDesc("ImpalaQuery", "Impala query") {
        @Override
        public MetricsEngine build(MetricsEngineRun engineRun, Dataset d, DatasetHandler dh, Partition p, MetricsEngineConfig engineConfig,
                Ticket ticket, MetricsEngineContext engineContext) {
            return new ImpalaProbeEngine(d, dh, p, engineConfig.impala);
        }

        @Override
        public MetricsEngine build(MetricsEngineRun engineRun, ManagedFolder f, ManagedFolderHandler folderHandler, Partition p,
                MetricsEngineConfig engineConfig, Ticket ticket, MetricsEngineContext engineContext) {
            return null;
        }
    };

    public static final MetricsEngineDesc HiveQueryEngine = new MetricsEngineDesc("HiveQuery", "Hive query") {
        @Override
        public MetricsEngine build(MetricsEngineRun engineRun, Dataset d, DatasetHandler dh, Partition p, MetricsEngineConfig engineConfig,
                Ticket ticket, MetricsEngineContext engineContext) {
            HiveProbeEngine engine = new HiveProbeEngine(d, dh, p, engineConfig.hive);
            SpringUtils.getInstance().autowire(engine);
            return engine;
        }

        @Override
        public MetricsEngine build(MetricsEngineRun engineRun, ManagedFolder f, ManagedFolderHandler folderHandler, Partition p,
                MetricsEngineConfig engineConfig, Ticket ticket, MetricsEngineContext engineContext) {
            return null;
        }
    };

    public static final MetricsEngineDesc SparkQueryEngine = new MetricsEngineDesc("SparkQuery", "Spark query") {
        @Override
        public MetricsEngine build(MetricsEngineRun engineRun, Dataset d, DatasetHandler dh, Partition p, MetricsEngineConfig engineConfig,
                Ticket ticket, MetricsEngineContext engineContext) {
            // Same precondition as the Spark per-column builder: clusterSettings must be set on
            // the context.
            SparkProbeEngine engine = new SparkProbeEngine(d, dh, p, engineConfig.spark, engineContext.clusterSettings.getSparkSettings());
            SpringUtils.getInstance().autowire(engine);
            return engine;
        }

        @Override
        public MetricsEngine build(MetricsEngineRun engineRun, ManagedFolder f, ManagedFolderHandler folderHandler, Partition p,
                MetricsEngineConfig engineConfig, Ticket ticket, MetricsEngineContext engineContext) {
            return null;
        }
    };

    /**
     * Global switches for the Hive, Impala and Spark integrations. getAvailableEngines checks each
     * one together with its family's active flag.
     */
    public static class MetricsEngineGeneralSettings {
        public boolean hiveEnabled;
        public boolean impalaEnabled;
        public boolean sparkEnabled;

        /**
         * True when any of the three switches is on. For example, only sparkEnabled set gives
         * true, and all three false gives false.
         */
        public boolean couldUseHiveMetastore() {
            return hiveEnabled || impalaEnabled || sparkEnabled;
        }

    }

    /**
     * Returns a new mutable HashSet on each call, so its order is unspecified. Basic and Python
     * are always present, and DSS and the three SQL engines need only their config's active flag.
     * Impala, Hive and Spark engines need both the config active flag and the matching general
     * switch. For example, hive.active true with hiveEnabled false adds no Hive engine; with both
     * true, the Hive metrics, per-column and query descriptors are all added.
     */
    public static Set<MetricsEngineDesc> getAvailableEngines(MetricsEngineGeneralSettings settings, MetricsEngineConfig engineConfig) {
        Set<MetricsEngineDesc> engines = Sets.newHashSet(BasicEngine, PythonEngine);
        if (engineConfig.dss.active) {
            engines.add(DSSEngine);
        }
        if (engineConfig.sql.active) {
            engines.add(SQLMetricsEngine);
            engines.add(SQLColumnMetricsEngine);
            engines.add(SQLQueryEngine);
        }
        if (engineConfig.impala.active && settings.impalaEnabled) {
            engines.add(ImpalaMetricsEngine);
            engines.add(ImpalaColumnMetricsEngine);
            engines.add(ImpalaQueryEngine);
        }
        if (engineConfig.hive.active && settings.hiveEnabled) {
            engines.add(HiveMetricsEngine);
            engines.add(HiveColumnMetricsEngine);
            engines.add(HiveQueryEngine);
        }
        if (engineConfig.spark.active && settings.sparkEnabled) {
            engines.add(SparkMetricsEngine);
            engines.add(SparkColumnMetricsEngine);
            engines.add(SparkQueryEngine);
        }

        return engines;
    }

    @Override
    public int hashCode() {
        // The hash depends only on type: 31 * 1 + type.hashCode(). This agrees with equals, which
        // also compares only type, and a null type would throw here.
        final int prime = 31;
        int result = 1;
        result = prime * result + type.hashCode();
        return result;
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj)
            return true;
        if (obj == null)
            return false;
        // Comparing classes makes descriptors from different anonymous classes unequal even when
        // their type strings match. Since each anonymous class here is instantiated once, each
        // constant equals only itself.
        if (getClass() != obj.getClass())
            return false;
        MetricsEngineDesc other = (MetricsEngineDesc) obj;
        if (!type.equals(other.type))
            return false;
        return true;
    }
}

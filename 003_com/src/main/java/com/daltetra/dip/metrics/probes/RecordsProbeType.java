/*
 * Defines the "records" probe, which offers one record-count metric for datasets, and the
 * computers that can calculate it on different engines. Each computer's handles method first
 * checks that the metric is COUNT_RECORDS on a dataset, then either declines with null or returns
 * an engine run wrapping a MetricComputation tagged with a fixed number per computer. The SQL,
 * Hive, Impala and Spark computers delegate to a SQLBasedRecordCountComputer: addAggregations adds
 * a COUNT(*) column and stores its position in the computation's session, and getAggregate later
 * reads that position back, so the two calls must happen in that order on the same computation.
 * The grouper computer instead counts rows one by one in its own session. RecordsMetricSerializer
 * converts metrics to and from ids built from the probe type and the metric name.
 */
package com.daltetra.dip.metrics.probes;

import com.daltetra.dip.CodedRuntimeException;
import com.daltetra.dip.coremodel.Dataset;
import com.daltetra.dip.coremodel.SchemaColumn;
import com.daltetra.dip.datalayer.Row;
import com.daltetra.dip.datasets.DatasetCodes;
import com.daltetra.dip.datasets.DatasetInspector;
import com.daltetra.dip.datasets.Type;
import com.daltetra.dip.datasets.fs.AbstractFSDatasetHandler;
import com.daltetra.dip.datasets.fs.HDFSDatasetHandler;
import com.daltetra.dip.datasets.sql.AbstractSQLDatasetHandler.AbstractSQLConfig;
import com.daltetra.dip.exceptions.CodedException;
import com.daltetra.dip.exceptions.DKUSecurityException;
import com.daltetra.dip.input.DatasetHandlerFactory;
import com.daltetra.dip.meanings.IBasicMeaningsService;
import com.daltetra.dip.metrics.Metric;
import com.daltetra.dip.metrics.Metric.MetricIdSerializer;
import com.daltetra.dip.metrics.MetricComputation;
import com.daltetra.dip.metrics.MetricComputer;
import com.daltetra.dip.metrics.MetricComputer.HiveMetricsEngineComputer;
import com.daltetra.dip.metrics.MetricComputer.ImpalaMetricsEngineComputer;
import com.daltetra.dip.metrics.MetricComputer.SQLMetricsEngineComputer;
import com.daltetra.dip.metrics.MetricComputer.SparkMetricsEngineComputer;
import com.daltetra.dip.metrics.MetricMetadata;
import com.daltetra.dip.metrics.MetricTargetType;
import com.daltetra.dip.metrics.MetricsComputationService;
import com.daltetra.dip.metrics.engines.BasicMetricsEngine.BasicMetricsEngineCallbacks;
import com.daltetra.dip.metrics.engines.BasicMetricsEngine.BasicMetricsEngineComputer;
import com.daltetra.dip.metrics.engines.BasicMetricsEngine.BasicMetricsEngineRun;
import com.daltetra.dip.metrics.engines.BasicMetricsEngine.DangerousBasicMetricsEngineComputer;
import com.daltetra.dip.metrics.engines.DSSMetricsEngine.DSSMetricsEngineCallbacks;
import com.daltetra.dip.metrics.engines.DSSMetricsEngine.DSSMetricsEngineComputer;
import com.daltetra.dip.metrics.engines.DSSMetricsEngine.DSSMetricsEngineComputer.DSSComputerSession;
import com.daltetra.dip.metrics.engines.DSSMetricsEngine.DSSMetricsEngineRun;
import com.daltetra.dip.metrics.engines.HiveMetricsEngine.HiveMetricsEngineRun;
import com.daltetra.dip.metrics.engines.ImpalaMetricsEngine.ImpalaMetricsEngineRun;
import com.daltetra.dip.metrics.engines.MetricsEngineRun;
import com.daltetra.dip.metrics.engines.MetricsQueryBuilder.MetricsQueryBuilderEngine;
import com.daltetra.dip.metrics.engines.SQLMetricsEngine.SQLMetricsEngineRun;
import com.daltetra.dip.metrics.engines.SparkMetricsEngine.SparkMetricsEngineRun;
import com.daltetra.dip.partitioning.Partition;
import com.daltetra.dip.queries.QueryRunResult;
import com.daltetra.dip.security.AuthCtx;
import com.daltetra.dip.sql.SQLDialect;
import com.daltetra.dip.sql.queries.ExpressionBuilder.ExpressionBuilderFactory;
import com.daltetra.dip.sql.queries.SelectQueryBuilder;
import com.daltetra.dip.sql.queries.SelectQueryBuilder.SelectRefBuilder;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonObject;
import com.google.gson.JsonSerializationContext;

import java.io.IOException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.Validate;
import org.apache.log4j.Logger;

/**
 * Probe type with no parameters and one metric; it is never offered for user selection, and its
 * metric metadata lives in a static map filled by the constructor.
 */
public class RecordsProbeType extends ProbeType {
    public static final String TYPE = "records";
    /**
     * Shared by every computer below for both progress and failure messages.
     */
    private static Logger logger = Logger.getLogger("dku.datasets.metrics.records");
    
    /**
     * Empty on purpose: getParamsClazz reports this class, and getMatchingProbe attaches a fresh
     * instance.
     */
    public static class RecordsProbeConfiguration implements ProbeConfiguration {
    }
    
    /**
     * Returned by listSelectableMetrics; hasCountRecords is only set for dataset targets.
     */
    public static class RecordsProbeHint {
        boolean hasCountRecords;
    }

    @Override
    public List<MetricComputer> getComputers(IBasicMeaningsService basicMeaningsService) {
        // One computer per engine is returned. Each SQL-family computer gets its own
        // SQLBasedRecordCountComputer, but the per-run data is kept in MetricComputation.session
        // rather than in that instance.
        List<MetricComputer> computers = Lists.newArrayList();

        computers.add(new DatasetHandlerRecordCountComputer());
        computers.add(new SQLRecordCountComputer(new SQLBasedRecordCountComputer()));
        computers.add(new HiveRecordCountComputer(new SQLBasedRecordCountComputer()));
        computers.add(new ImpalaRecordCountComputer(new SQLBasedRecordCountComputer()));
        computers.add(new SparkRecordCountComputer(new SQLBasedRecordCountComputer()));
        computers.add(new GrouperRecordCountComputer());

        return computers;
    }

    /**
     * COUNT_RECORDS is the only member, so each metric of this probe is the record count.
     */
    public static enum RecordsMetrics {
        COUNT_RECORDS
    }
    
    public static class RecordsMetric extends Metric {
        public RecordsMetrics metricType;

        public RecordsMetric(RecordsMetrics metricType) {
            // The metric is registered under the "records" probe type with a BIGINT value type;
            // the id is built only after metricType has been assigned.
            super(RecordsProbeType.TYPE, Type.BIGINT);
            this.metricType = metricType;
            this.id = serializeMetric(this);
        }
        
        public RecordsMetrics getMetricType() {
            return metricType;
        }

        @Override
        public String getColumn() {
            // Not a column metric
            return null;
        }

        /**
         * There is no column, so the column-invariant id is the plain id and the argument is
         * ignored.
         */
        @Override
        public String getColumnInvariantId(String ignoredDeprecated) {
            return this.getId();
        }

        @Override
        public MetricMetadata getMeta() {
            // The map is filled by the RecordsProbeType constructor; if no instance has been built
            // yet, this returns null.
            return metadataPerType.get(metricType);
        }

        @Override
        public Probe getMatchingProbe(List<Probe> probes) {
            // The given probes are not searched: a new Probe is built each time, with an empty
            // configuration and the metadata of the registered "records" probe type.
            return new Probe(getType())
                    .withConfiguration(new RecordsProbeConfiguration())
                    .withMeta(ProbeType.getProbeType(TYPE).getMeta());
        }

    }

    /**
     * Static and shared by all instances; each constructor puts the same key again, so the map
     * keeps a single entry.
     */
    private static Map<RecordsMetrics, MetricMetadata> metadataPerType = Maps.newHashMap();

    public RecordsProbeType() {
        metadataPerType.put(RecordsMetrics.COUNT_RECORDS, new MetricMetadata()
                .withName("Record count")
                .withFullName("Record count")
                .withFormat("longReadableNumber"));

        // Stores "records" as this probe's type for the base class.
        this.type = TYPE;
    }

    @Override
    public List<Metric> listBuildableMetrics(Object object, MetricTargetType objectType) {
        List<Metric> metrics = Lists.newArrayList();
        // Only dataset targets get a buildable metric; any other target type gets an empty list.
        if (objectType == MetricTargetType.DATASET) {
            metrics.add(new RecordsMetric(RecordsMetrics.COUNT_RECORDS));
        }
        return metrics;
    }

    @Override
    public List<Metric> getMetricsToCompute(Probe probe, Object object, MetricTargetType objectType, boolean forDisplay) {
        List<Metric> metrics = Lists.newArrayList();
        // Unlike listBuildableMetrics, this does not check the target type or forDisplay, so it
        // returns the one record-count metric in every case.
        metrics.add(new RecordsMetric(RecordsMetrics.COUNT_RECORDS));
        return metrics;
    }

    @Override
    public Object listSelectableMetrics(Probe probe, Object object, MetricTargetType objectType) {
        // Datasets get a hint flagging the record count as available; any other target returns
        // null.
        if (objectType == MetricTargetType.DATASET) {
            RecordsProbeHint hint = new RecordsProbeHint();

            hint.hasCountRecords = true;
            return hint;
        } else {
            return null;
        }
    }

    @Override
    public ProbeConfiguration buildFullConfiguration(List<SchemaColumn> column, Probe probe) {
        // No column-based configuration exists for this probe, so null is returned whatever the
        // columns or probe.
        return null;
    }

    @Override
    public ProbeType trimForSave() {
        // A fresh instance has no extra state to drop; building it also re-puts the metadata
        // entry.
        return new RecordsProbeType();
    }

    @Override
    public Class<? extends ProbeConfiguration> getParamsClazz() {
        return RecordsProbeConfiguration.class;
    }

    @Override
    public ProbeMetadata getMeta() {
        // Level 0 and the same display name as the metric metadata.
        return new ProbeMetadata().withLevel(0).withName("Record count");
    }

    @Override
    public boolean isUserSelectedProbe() {
        return false;
    }

    /**
     * Ids are made of two parts, the probe type and the enum name, joined and split by Metric's
     * helpers.
     */
    public static class RecordsMetricSerializer implements MetricIdSerializer {
        @Override
        public String serializeMetric(Metric metric) {
            // Any other Metric subclass is rejected with a coded dataset error that names both
            // classes.
            if (!(metric instanceof RecordsMetric))
                throw new CodedRuntimeException(DatasetCodes.ERR_DATASET_INVALID_METRIC_IDENTIFIER, "Probe type " + getClass().getSimpleName() + " does not handle " + metric.getClass().getSimpleName()); //NOSONAR NOI18N
            RecordsMetric recordsMetric = (RecordsMetric) metric;
            return Metric.buildMetricIdFromParts(TYPE, recordsMetric.getMetricType().name());
        }

        @Override
        public Metric deserializeMetric(String metricId) {
            // For example, parts ["records", "COUNT_RECORDS"] give a new COUNT_RECORDS metric. A
            // different part count or first part raises the coded error below. An unknown second
            // part makes valueOf throw IllegalArgumentException instead.
            List<String> parts = Metric.buildPartsFromMetricId(metricId);
            if (parts.size() == 2 && parts.get(0).equals(TYPE)) {
                return new RecordsMetric(RecordsMetrics.valueOf(parts.get(1)));
            } else {
                throw new CodedRuntimeException(DatasetCodes.ERR_DATASET_INVALID_METRIC_IDENTIFIER, "Probe type " + getClass().getSimpleName() + " does not handle " + metricId); //NOSONAR NOI18N
            }
        }
    }

    /**
     * Gets the count straight from the dataset's handler instead of running a query.
     */
    public static class DatasetHandlerRecordCountComputer extends BasicMetricsEngineComputer implements DangerousBasicMetricsEngineComputer {
        @Override
        public String getProbeType() {
            return TYPE;
        }
        
        @Override
        public MetricsEngineRun handles(AuthCtx authCtx, Probe probe, Metric metric, Object object, MetricTargetType objectType, Partition partition) {
            // The object is cast to Dataset only after the target type has been confirmed as
            // DATASET.
            if (metric instanceof RecordsMetric && ((RecordsMetric) metric).getMetricType() == RecordsMetrics.COUNT_RECORDS && objectType == MetricTargetType.DATASET) {
                Dataset ds = (Dataset) object;
                // Short-circuit evaluation means the SQL config is read only for SQL datasets, so
                // non-SQL datasets never reach getParamsAs.
                if(DatasetInspector.isSQL(ds) && ds.getParamsAs(AbstractSQLConfig.class).variablesExpansionLoopConfig.isEnabled()) {
                    // SQL datasets with a variables expansion loop are not handled here
                    return null;
                } else { 
                    // The run is marked unmergeable and the computation is tagged 6.
                    return new BasicMetricsEngineRun()
                            .withUnmergeable(true)
                            .with(new MetricComputation(probe, this, metric, 6));
                }
            } else {
                return null;
            }
        }

        @Override
        public String getAggregate(BasicMetricsEngineCallbacks engine, MetricComputation computation) throws Exception {
            // When the engine targets a single partition, only that partition is counted;
            // otherwise the handler counts the whole dataset.
            if (!MetricsComputationService.isFullDataset(engine.getDataset(), engine.getPartition())) { // single partition query
                logger.info("Record count of single partition " + engine.getPartition().id() + " using the dataset handler");
                long count = engine.getDatasetHandler().getPartitionRecords(engine.getPartition());
                return Long.toString(count);
            } else {
                logger.info("Record count using the dataset handler");
                long count = engine.getDatasetHandler().getRecords();
                return Long.toString(count);
            }
        }

    }

    /**
     * Per-computation state kept in MetricComputation.session between addAggregations and
     * getAggregate.
     */
    public static class SQLRecordCountComputerSession {
        public SQLDialect dialect;
        /**
         * The index reported by the query builder; getAggregate subtracts one before indexing the
         * result row.
         */
        public int offset;
    }
    
    /**
     * Adds a record count aggregation to SQL-based metric queries.
     * This class keeps no state between computations, hence one instance
     * is thread safe and can be used among multiple sessions.
     */
    public static class SQLBasedRecordCountComputer {
        /**
         * Creates a new session for each computation, so one instance can serve many computations
         * at once.
         */
        public void addAggregations(MetricComputation computation, SQLDialect dialect, SelectQueryBuilder queryBuilder) {
            SQLRecordCountComputerSession session = new SQLRecordCountComputerSession();
            computation.session = session;
            session.dialect = dialect;

            ExpressionBuilderFactory ef = new ExpressionBuilderFactory();
            // Adds COUNT(*) cast to BIGINT so every dialect returns the same integer type.
            SelectRefBuilder ref = queryBuilder.select(ef.expr("*").count().castToBigint());
            // Example: if the count is the third selected expression and getIndex returns 3,
            // getAggregate reads array slot 2.
            session.offset = ref.getIndex();
        }

        public String getAggregate(QueryRunResult rs, MetricComputation computation) {
            SQLRecordCountComputerSession session = (SQLRecordCountComputerSession) computation.session;
            // Reads the first result row only; fails with a cast error if addAggregations did not
            // set this session type on the computation.
            return rs.rows.get(0)[session.offset-1];
        }
    }
    
    /**
     * Runs the count as a SQL query on datasets that DatasetInspector reports as SQL-able.
     */
    public static class SQLRecordCountComputer extends SQLMetricsEngineComputer {
        private SQLBasedRecordCountComputer subComputer;
        
        SQLRecordCountComputer(SQLBasedRecordCountComputer subComputer) {
            this.subComputer = subComputer;
        }
        
        @Override
        public String getProbeType() {
            return TYPE;
        }
        
        @Override
        public MetricsEngineRun handles(AuthCtx authCtx, Probe probe, Metric metric, Object object, MetricTargetType objectType, Partition partition) {
            // The Dataset cast inside isSQLAble is reached only after the DATASET check passes.
            if (metric instanceof RecordsMetric && ((RecordsMetric) metric).getMetricType() == RecordsMetrics.COUNT_RECORDS && objectType == MetricTargetType.DATASET
                    && DatasetInspector.isSQLAble(authCtx, (Dataset) object)) { 
                Dataset ds = (Dataset) object;
                // This is the same variables-expansion-loop check as in the dataset-handler
                // computer, and such datasets are declined here too.
                if(DatasetInspector.isSQL(ds) && ds.getParamsAs(AbstractSQLConfig.class).variablesExpansionLoopConfig.isEnabled()) {
                    // SQL datasets with a variables expansion loop are not handled here
                    return null;
                } else { 
                    // Tagged 1, like the Impala computer.
                    return new SQLMetricsEngineRun().with(new MetricComputation(probe, this, metric, 1));
                }
            } else {
                return null;
            }
        }
        
        @Override
        public void addAggregations(AuthCtx authCtx, MetricsQueryBuilderEngine engine, MetricComputation computation, SQLDialect dialect, SelectQueryBuilder queryBuilder, Map<String, String> computedInDss) throws Exception {
            subComputer.addAggregations(computation, dialect, queryBuilder);
        }
        
        @Override
        public String getAggregate(QueryRunResult rs, MetricComputation computation) throws Exception {
            return subComputer.getAggregate(rs, computation);
        }
    }
    
    /**
     * Counts through Impala for HDFS datasets and Hive-table datasets; unlike Hive and Spark, no
     * size check is made.
     */
    public static class ImpalaRecordCountComputer extends ImpalaMetricsEngineComputer {
        private SQLBasedRecordCountComputer subComputer;
        
        ImpalaRecordCountComputer(SQLBasedRecordCountComputer subComputer) {
            this.subComputer = subComputer;
        }
        
        @Override
        public String getProbeType() {
            return TYPE;
        }
        
        @Override
        public MetricsEngineRun handles(AuthCtx authCtx, Probe probe, Metric metric, Object object, MetricTargetType objectType, Partition partition) {
            if (metric instanceof RecordsMetric && ((RecordsMetric) metric).getMetricType() == RecordsMetrics.COUNT_RECORDS && objectType == MetricTargetType.DATASET
                    && DatasetInspector.isHDFSDatasetOrHiveTableDataset((Dataset) object)) {
                return new ImpalaMetricsEngineRun(null).with(new MetricComputation(probe, this, metric, 1));
            } else {
                return null;
            }
        }
        
        @Override
        public void addAggregations(AuthCtx authCtx, MetricsQueryBuilderEngine engine, MetricComputation computation, SQLDialect dialect, SelectQueryBuilder queryBuilder, Map<String, String> computedInDss) throws Exception {
            subComputer.addAggregations(computation, dialect, queryBuilder);
        }
        
        @Override
        public String getAggregate(QueryRunResult rs, MetricComputation computation) throws Exception {
            return subComputer.getAggregate(rs, computation);
        }
    }

    /**
     * Counts through Spark for metastore-associated datasets that are larger than
     * MIN_DATASET_SIZE_FOR_HIVE.
     */
    public static class SparkRecordCountComputer extends SparkMetricsEngineComputer {
        private SQLBasedRecordCountComputer subComputer;
        
        SparkRecordCountComputer(SQLBasedRecordCountComputer subComputer) {
            this.subComputer = subComputer;
        }
        
        @Override
        public String getProbeType() {
            return TYPE;
        }
        
        @Override
        public MetricsEngineRun handles(AuthCtx authCtx, Probe probe, Metric metric, Object object, MetricTargetType objectType, Partition partition) {
            if (metric instanceof RecordsMetric && ((RecordsMetric) metric).getMetricType() == RecordsMetrics.COUNT_RECORDS && objectType == MetricTargetType.DATASET
                    && DatasetInspector.isMetastoreAssociatedType((Dataset) object)) {
                // try-with-resources closes the handler on every path. The cast assumes the
                // factory returns a filesystem handler, and a ClassCastException is not caught
                // here.
                try(AbstractFSDatasetHandler handler = (AbstractFSDatasetHandler) DatasetHandlerFactory.build(authCtx, (Dataset) object)) {
                    long lengthIfSmallerThan = handler.getLengthIfSmallerThan(partition, MIN_DATASET_SIZE_FOR_HIVE);
                    // Example: a 4 MiB dataset measures 4,194,304, which is at or below
                    // 10,485,760, so it is declined and left to other computers.
                    if (lengthIfSmallerThan <= MIN_DATASET_SIZE_FOR_HIVE) {
                        return null;
                    } else {
                        // Tagged 3.
                        return new SparkMetricsEngineRun().with(new MetricComputation(probe, this, metric, 3));
                    }
                } catch (IOException | DKUSecurityException | CodedException e) {
                    logger.error("Could not get file size", e);
                    return null;
                } catch (InterruptedException e) {
                    // Restores the interrupt flag so callers further up can still see the
                    // interruption.
                    Thread.currentThread().interrupt();
                    logger.error("Could not get file size", e);
                    return null;
                }
            } else {
                return null;
            }
        }

        @Override
        public void addAggregations(AuthCtx authCtx, MetricsQueryBuilderEngine engine, MetricComputation computation, SQLDialect dialect, SelectQueryBuilder queryBuilder, Map<String, String> computedInDss) throws Exception {
            subComputer.addAggregations(computation, dialect, queryBuilder);
        }
        
        @Override
        public String getAggregate(QueryRunResult rs, MetricComputation computation) throws Exception {
            return subComputer.getAggregate(rs, computation);
        }
    }
    
    /**
     * Counts through Hive; the size threshold applies only to datasets readable through HDFS.
     */
    public static class HiveRecordCountComputer extends HiveMetricsEngineComputer {
        private SQLBasedRecordCountComputer subComputer;
        
        HiveRecordCountComputer(SQLBasedRecordCountComputer subComputer) {
            this.subComputer = subComputer;
        }
        
        @Override
        public String getProbeType() {
            return TYPE;
        }
        
        @Override
        public MetricsEngineRun handles(AuthCtx authCtx, Probe probe, Metric metric, Object object, MetricTargetType objectType, Partition partition) {
            if (metric instanceof RecordsMetric && ((RecordsMetric) metric).getMetricType() == RecordsMetrics.COUNT_RECORDS
                    && objectType == MetricTargetType.DATASET) {
                // HDFS-readable datasets are measured, and those at or below the threshold are
                // declined.
                if (DatasetInspector.canHDFS((Dataset) object)) {
                    try(HDFSDatasetHandler handler = (HDFSDatasetHandler) DatasetHandlerFactory.build(authCtx, (Dataset) object)) {
                        long lengthIfSmallerThan = handler.getLengthIfSmallerThan(partition, MIN_DATASET_SIZE_FOR_HIVE);
                        if (lengthIfSmallerThan <= MIN_DATASET_SIZE_FOR_HIVE) {
                            return null;
                        } else {
                            // Tagged 2 on both accepting paths.
                            return new HiveMetricsEngineRun().with(new MetricComputation(probe, this, metric, 2));
                        }
                    } catch (IOException | DKUSecurityException | CodedException e) {
                        logger.error("Could not get file size", e);
                        return null;
                    } catch (InterruptedException e) {
                        Thread.currentThread().interrupt();
                        logger.error("Could not get file size", e);
                        return null;
                    }
                } else if (DatasetInspector.isHDFSDatasetOrHiveTableDataset((Dataset) object)) {
                    return new HiveMetricsEngineRun().with(new MetricComputation(probe, this, metric, 2));
                } else {
                    return null;
                }
            } else {
                return null;
            }
        }
        
        @Override
        public void addAggregations(AuthCtx authCtx, MetricsQueryBuilderEngine engine, MetricComputation computation, SQLDialect dialect, SelectQueryBuilder queryBuilder, Map<String, String> computedInDss) throws Exception {
            subComputer.addAggregations(computation, dialect, queryBuilder);
        }
        
        @Override
        public String getAggregate(QueryRunResult rs, MetricComputation computation) throws Exception {
            return subComputer.getAggregate(rs, computation);
        }
    }
    
    /**
     * Counts rows streamed through the engine one at a time, for any dataset target.
     */
    public static class GrouperRecordCountComputer extends DSSMetricsEngineComputer {

        public static class GrouperRecordCountComputerSession implements DSSComputerSession {
            public MetricComputation computation;
            /**
             * Starts at 0 in start and is incremented once per accumulated row.
             */
            private long count;
        }

        @Override
        public String getProbeType() {
            return TYPE;
        }

        @Override
        public MetricsEngineRun handles(AuthCtx authCtx, Probe probe, Metric metric, Object object, MetricTargetType objectType, Partition partition) {
            if (metric instanceof RecordsMetric && ((RecordsMetric) metric).getMetricType() == RecordsMetrics.COUNT_RECORDS && objectType == MetricTargetType.DATASET) {
                // Tagged 10.
                return new DSSMetricsEngineRun().with(new MetricComputation(probe, this, metric, 10));
            } else {
                return null;
            }
        }

        @Override
        public DSSComputerSession start(DSSMetricsEngineCallbacks engine, List<MetricComputation> computations, Map<String, String> computedInDss) throws Exception {
            // Each session is tied to exactly one computation; passing more throws
            // IllegalArgumentException from Validate.
            Validate.isTrue(computations.size() == 1, this.getClass().getSimpleName() + " can only compute one metric at a time");
            MetricComputation computation = computations.get(0);
            
            GrouperRecordCountComputerSession session = new GrouperRecordCountComputerSession();
            session.computation = computation;
            session.count = 0;
            // Stored on the computation as well as returned to the engine, which passes it back to
            // accumulate and getAggregates.
            computation.session = session;
            
            return session;
        }

        @Override
        public void cleanup(DSSComputerSession dssComputerSession) throws Exception {
            // Nothing to do
        }

        @Override
        public boolean accumulate(Row row, DSSComputerSession dssComputerSession) throws Exception {
            GrouperRecordCountComputerSession session = (GrouperRecordCountComputerSession) dssComputerSession;
            // Counts every row whatever its content, and returns true for each one.
            session.count++;
            return true;
        }

        @Override
        public Map<Metric, String> getAggregates(DSSComputerSession dssComputerSession) {
            GrouperRecordCountComputerSession session = (GrouperRecordCountComputerSession) dssComputerSession;
            // Only one metric is computed at a time
            Map<Metric, String> aggregates = new HashMap<Metric, String>();
            // Single entry: the session's metric mapped to the decimal count, for example 1523
            // accumulated rows give "1523".
            aggregates.put(session.computation.metric, Long.toString(session.count));
            return aggregates;
        }

        @Override
        public JsonObject writeJson(JsonSerializationContext ctx) {
            // No configuration to serialize, so an empty object is written and readJson ignores
            // it.
            return new JsonObject();
        }

        @Override
        public void readJson(JsonObject jsonObj, JsonDeserializationContext ctx) {
            // No state
        }
    }

    /**
     * 10 * 1024 * 1024 = 10,485,760. The Hive and Spark computers decline datasets whose measured
     * length is at or below this value.
     */
    public static final long MIN_DATASET_SIZE_FOR_HIVE = 10*1024*1024L;  // 10M

}

/*
 * Reports the raw values that chosen columns hold in the rows matching a filter, instead of an
 * aggregate over them. A probe's configuration (mode, filter, columns) yields one CellMetric per
 * column still in the schema. Each metric's id is built from the type, the column and the probe
 * name. Values are computed either by an in-process stream computer that collects matched values
 * row by row, or by SQL, Impala, Hive and Spark computers. Each of those checks in handles()
 * whether it applies, turns the filter into SQL in its dialect, and hands query building and
 * result reading to a shared CellSQLLikeEngineComputer. Both paths end in applyMode, which turns
 * the collected list into one string.
 */
package com.daltetra.dip.metrics.probes;

import com.daltetra.dip.CodedRuntimeException;
import com.daltetra.dip.coremodel.Dataset;
import com.daltetra.dip.coremodel.SchemaColumn;
import com.daltetra.dip.dataflow.exec.filter.FilterDesc;
import com.daltetra.dip.dataflow.exec.filter.FilterDescUtils;
import com.daltetra.dip.dataflow.exec.filter.GrelExpression;
import com.daltetra.dip.datalayer.Row;
import com.daltetra.dip.datalayer.streamimpl.StreamColumn;
import com.daltetra.dip.datasets.DatasetCodes;
import com.daltetra.dip.datasets.DatasetInspector;
import com.daltetra.dip.datasets.Type;
import com.daltetra.dip.expressions.Expression;
import com.daltetra.dip.input.formats.csv.CSVDeserializer;
import com.daltetra.dip.meanings.IBasicMeaningsService;
import com.daltetra.dip.metrics.Metric;
import com.daltetra.dip.metrics.MetricComputation;
import com.daltetra.dip.metrics.MetricComputer;
import com.daltetra.dip.metrics.MetricMetadata;
import com.daltetra.dip.metrics.MetricTargetType;
import com.daltetra.dip.metrics.engines.DSSMetricsEngine;
import com.daltetra.dip.metrics.engines.HiveMetricsEngine;
import com.daltetra.dip.metrics.engines.ImpalaMetricsEngine;
import com.daltetra.dip.metrics.engines.MetricsEngineRun;
import com.daltetra.dip.metrics.engines.MetricsQueryBuilder;
import com.daltetra.dip.metrics.engines.SQLMetricsEngine;
import com.daltetra.dip.metrics.engines.SparkMetricsEngine;
import com.daltetra.dip.partitioning.Partition;
import com.daltetra.dip.queries.QueryRunResult;
import com.daltetra.dip.security.AuthCtx;
import com.daltetra.dip.sql.HiveSQLDialect;
import com.daltetra.dip.sql.ImpalaSQLDialect;
import com.daltetra.dip.sql.SQLDialect;
import com.daltetra.dip.sql.SparkSQLDialect;
import com.daltetra.dip.sql.queries.ExpressionBuilder;
import com.daltetra.dip.sql.queries.SelectQueryBuilder;
import com.daltetra.dip.utils.DKUtils;
import com.daltetra.dip.utils.JSON;
import com.daltetra.dip.variables.VariablesContext;
import com.google.common.collect.Lists;
import com.google.common.collect.Sets;
import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonObject;
import com.google.gson.JsonSerializationContext;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;

public class CellProbeType extends ProbeType implements MetricBuilder {
    /**
     * Probe type key, also the first of the three parts of every cell metric id; deserializeMetric
     * rejects any id whose first part differs.
     */
    public static final String TYPE = "cell";
    private static Logger logger = Logger.getLogger("dku.datasets.metrics.cell");

    /**
     * Decides how the list of matched values becomes one metric value; the strict and or-none
     * modes only succeed when the filter selects at most one row (exactly one for strict).
     */
    public enum CellValueRetrievalMode {
        SINGLE_CELL_STRICT,             // => string
        SINGLE_CELL_OR_NONE,            // => string
        FIRST_CELL_OR_NONE,             // => string
        MULTI_CELL,                     // => ARRAY (stringified json list)
    }

    /**
     * Worked example with vals ["a","b"]: MULTI_CELL gives the JSON list, FIRST_CELL_OR_NONE gives
     * "a", and both single modes throw reporting 2. With an empty list, FIRST_CELL_OR_NONE and
     * SINGLE_CELL_OR_NONE give null while SINGLE_CELL_STRICT throws with "got 0". Exceptions reach
     * the caller, since both aggregate methods declare throws Exception.
     */
    private static String applyMode(CellValueRetrievalMode mode, List<String> vals) throws Exception {
        switch (mode)   {
            case MULTI_CELL:
                // The whole list is serialized as a JSON array string, which is why CellMetric
                // gives this mode the ARRAY data type.
                return JSON.json(vals);
            case FIRST_CELL_OR_NONE:
                return vals.size() > 0 ? vals.get(0) : null;
            case SINGLE_CELL_STRICT:
                if (vals.size() != 1) {
                    throw new Exception("Expected 1 value, got " + vals.size());
                }
                return vals.get(0);
            case SINGLE_CELL_OR_NONE:
                if (vals.size() > 1) {
                    throw new Exception("Expected at most 1 value, got " + vals.size());
                }
                return vals.size() > 0 ? vals.get(0) : null;
            default:
                return null;
        }

    }

    @Override
    public List<MetricComputer> getComputers(IBasicMeaningsService basicMeaningsService) {
        ArrayList<MetricComputer> computers = Lists.newArrayList();
        computers.add(new StreamCellValueComputer());
        computers.add(new CellSQLMetricsEngineComputer(new CellSQLLikeEngineComputer()));
        computers.add(new CellImpalaMetricsEngineComputer(new CellSQLLikeEngineComputer()));
        computers.add(new CellHiveMetricsEngineComputer(new CellSQLLikeEngineComputer()));
        computers.add(new CellSparkMetricsEngineComputer(new CellSQLLikeEngineComputer()));
        return computers;
    }

    /**
     * One metric per column and probe name. The retrieval mode is not stored; it only decides the
     * data type, ARRAY for MULTI_CELL and the column's own type otherwise.
     */
    public static class CellMetric extends Metric {
        public String probeName;
        public String column;
        
        public CellMetric(String column, Type columnType, String probeName, CellValueRetrievalMode mode) {
            super(TYPE, mode == CellValueRetrievalMode.MULTI_CELL ? Type.ARRAY : columnType);
            this.probeName = probeName;
            this.column = column;

            // The id is computed once, after probeName and column are set. Later writes to those
            // public fields do not update it.
            this.id = Metric.serializeMetric(CellMetric.this);
        }

        public String getProbeName() {
            return probeName;
        }

        @Override
        public Probe getMatchingProbe(List<Probe> probes) {
            return getProbeFromName(probes, getProbeName());
        }

        @Override
        public String getColumn() {
            return column;
        }

        @Override
        public MetricMetadata getMeta() {
            // For column "price" on a probe named "Top row" the full name is "price of Top row".
            return new MetricMetadata().withName("Cell value").withFullName(column + " of " + probeName);
        }

        @Override
        public String getColumnInvariantId(String placeholder) {
            // Builds a copy with the column swapped for the placeholder and the same probe name,
            // so metrics from one probe on different columns share this id. Passing a null mode
            // keeps the current dataType, because only MULTI_CELL changes it.
            return new CellMetric(placeholder, dataType, probeName, null).getId();
        }

    }

    /**
     * Defaults are strict mode, an empty filter and no columns, so a new probe yields no metrics
     * until columns are added.
     */
    public static class CellProbeConfiguration implements ProbeConfiguration {
        public CellValueRetrievalMode mode = CellValueRetrievalMode.SINGLE_CELL_STRICT;
        public FilterDesc filter = new FilterDesc();
        public List<String> columns = Lists.newArrayList();

        public CellValueRetrievalMode getMode() {
            return mode;
        }
    }

    public CellProbeType() {
        this.type = TYPE;
    }

    /**
     * One entry per schema column, returned by listSelectableMetrics; active tells whether the
     * column is among the configured ones.
     */
    public static class CellColumnProbeHint {
        public String column;
        public boolean active;

        public CellColumnProbeHint(String column, boolean active) {
            this.column = column;
            this.active = active;
        }
    }

    public static class CellProbeHint {
        public List<CellColumnProbeHint> columns = Lists.newArrayList();
    }

    @Override
    public boolean isUserSelectedProbe() {
        return true;
    }

    /**
     * Uses the probe's own name when it is not blank, otherwise a text form of its filter. This
     * name is part of every metric id, so renaming the probe, or editing the filter of an unnamed
     * probe, gives its metrics new ids.
     */
    private String getProbeName(Probe probe) {
        if (StringUtils.isNotBlank(probe.getMeta().getName())) {
            return probe.getMeta().getName();
        } else {
            CellProbeConfiguration cpc = probe.getConfigurationAs(CellProbeConfiguration.class);
            return FilterDescUtils.getFilterRepr(cpc.filter);
        }
    }

    @Override
    public List<Metric> getMetricsToCompute(Probe probe, Object target, MetricTargetType targetType, boolean forDisplay) {
        List<Metric> ret = Lists.newArrayList();
        Set<String>  columns = Sets.newHashSet();
        if(targetType == MetricTargetType.DATASET) {
            Dataset dataset = (Dataset) target;
            CellProbeConfiguration cpc = probe.getConfigurationAs(CellProbeConfiguration.class);
            for(String c : cpc.columns) {

                SchemaColumn col = dataset.getSchema().getColumn(c);
                if (col != null) {
                    // Name and type come from the schema column found for the configured name, so
                    // the metric reflects the current schema.
                    CellMetric m = new CellMetric(col.getName(), col.getType(), getProbeName(probe), probe.getConfigurationAs(CellProbeConfiguration.class).mode);
                    ret.add(m);
                    columns.add(m.getId());

                } else {
                    // A configured column that no longer exists is logged and skipped rather than
                    // failing the whole probe.
                    logger.warn("Configured a metric on '" + c + "' which has disappeared since. Skipping.");
                }
            }
        }
        return ret;
    }

    @Override
    public Object listSelectableMetrics(Probe probe, Object target, MetricTargetType targetType) {
        if(targetType == MetricTargetType.DATASET) {
            CellProbeConfiguration cpc = probe.getConfigurationAs(CellProbeConfiguration.class);
            CellProbeHint hints = new CellProbeHint();
            Dataset dataset = (Dataset) target;
            for(SchemaColumn c : dataset.getSchema().getColumns()) {
                CellColumnProbeHint h = new CellColumnProbeHint(c.getName(), cpc.columns.contains(c.getName()));
                hints.columns.add(h);
            }
            return hints;
        }
        return null;
    }

    @Override
    public Class<? extends ProbeConfiguration> getParamsClazz() {
        return CellProbeConfiguration.class;
    }

    /**
     * Ids have three parts: type, column and probe name. The data type and mode are not part of
     * the id, so deserializing cannot recover them.
     */
    public static class CellMetricSerializer implements Metric.MetricIdSerializer {
        @Override
        public String serializeMetric(Metric metric) {
            if(metric instanceof CellMetric) {
                CellMetric cm = (CellMetric) metric;
                return Metric.buildMetricIdFromParts(TYPE, cm.getColumn(), cm.getProbeName());
            } else {
                throw new CodedRuntimeException(DatasetCodes.ERR_DATASET_INVALID_METRIC_IDENTIFIER, "Probe type " + getClass().getSimpleName() + " does not handle " + metric.getClass().getSimpleName());
            }
        }

        @Override
        public Metric deserializeMetric(String id) {

            List<String> parts = Metric.buildPartsFromMetricId(id);

            // For example, parts ["cell","price","Top row"] give a STRING metric on "price" for
            // probe "Top row"; any other part count or first part throws a coded exception.
            if (parts.size() == 3 && parts.get(0).equals(TYPE)) {
                return new CellMetric(parts.get(1), Type.STRING, parts.get(2), null);
            } else {
                throw new CodedRuntimeException(DatasetCodes.ERR_DATASET_INVALID_METRIC_IDENTIFIER, "Probe type " + getClass().getSimpleName() + " does not handle " + id);
            }
        }
    }

    /**
     * The no-argument instance registered in getComputers only answers handles(). That call builds
     * a new instance carrying the probe's filter and mode, and that instance runs start,
     * accumulate and getAggregates.
     */
    public static class StreamCellValueComputer extends DSSMetricsEngine.DSSMetricsEngineComputer {
        private FilterDesc filter;
        private CellValueRetrievalMode mode;

        public StreamCellValueComputer() {}

        public StreamCellValueComputer(CellProbeConfiguration conf) {
            this.filter = conf.filter;
            this.mode = conf.mode;
        }

        @Override
        public String getProbeType() {
            return CellProbeType.TYPE;
        }

        @Override
        public com.daltetra.dip.metrics.engines.MetricsEngineRun handles(AuthCtx authCtx, Probe probe, Metric metric, Object target, MetricTargetType targetType, Partition modeSpec) {
            // Accepts any cell metric on a dataset, with no check on the storage kind.
            if(metric instanceof CellMetric &&  targetType == MetricTargetType.DATASET ) {
                CellProbeConfiguration cpc = probe.getConfigurationAs(CellProbeConfiguration.class);

                return new DSSMetricsEngine.DSSMetricsEngineRun().with(
                        new MetricComputation(probe, new StreamCellValueComputer(cpc), metric, 10)
                );
            } else {
                return null;
            }
        }

        @Override
        public DSSComputerSession start(DSSMetricsEngine.DSSMetricsEngineCallbacks ctx, List<MetricComputation> computations, Map<String, String> previousResults) throws Exception {
            StreamCellValueComputerSession session = new StreamCellValueComputerSession();
            computations.forEach((c) -> {
                c.session = session;
            });


            VariablesContext vc = ctx.getVariablesContext();
            // Variables are expanded before the filter is compiled just below, so the expression
            // is built from the expanded filter.
            FilterDescUtils.expand(filter, vc);
            session.computations = computations;
            session.filter = GrelExpression.build(FilterDescUtils.getGrelFilterExpression(filter), ctx.getDataset().getSchema());
            // The expression resolves columns through the engine's column factory, the same
            // factory that provides the tracked columns below.
            session.filter.setColumnFactory(ctx.getColumnFactory());
            session.engine = ctx;

            // A set, so two metrics on the same column read that column only once per row.
            session.columns = computations
                    .stream()
                    .map((c) -> c.metric)
                    .map(Metric::getColumn)
                    .map((x)->ctx.getColumnFactory().column(x)).collect(Collectors.toSet());

            return session;
        }


        @Override
        public boolean accumulate(Row row, DSSComputerSession _session) throws Exception {
            StreamCellValueComputerSession s = (StreamCellValueComputerSession) _session;

            if (!filter.enabled || s.filter.isTrueish(row)) {
                for (StreamColumn c : s.columns) {
                    // Lists are created on first use, so a column gets a map entry only once some
                    // row matches.
                    s.values.computeIfAbsent(c, cl -> new ArrayList<>());
                    s.values.get(c).add(row.get(c));
                }
            }
            // Every row is read.
            return true;
        }

        @Override
        public Map<Metric, String> getAggregates(DSSComputerSession _session) throws Exception {
            StreamCellValueComputerSession s = (StreamCellValueComputerSession) _session;
            Map<Metric, String> values = new HashMap<>();

            for (MetricComputation c : s.computations) {
                StreamColumn col = s.engine.getColumnFactory().column(c.metric.getColumn());

                // A column that received no row has no entry: treat it as no values
                values.put(c.metric, applyMode(mode, s.values.getOrDefault(col, new ArrayList<>())));
            }
            return values;
        }

        @Override
        public void cleanup(DSSComputerSession _session) throws Exception {
        }

        @Override
        public JsonObject writeJson(JsonSerializationContext ctx) {
            JsonObject root = new JsonObject();
            root.add("filter", ctx.serialize(filter, FilterDesc.class));
            root.add("mode", ctx.serialize(mode, CellValueRetrievalMode.class));
            return root;
        }

        @Override
        public void readJson(JsonObject root, JsonDeserializationContext ctx) {
            filter = ctx.deserialize(root.get("filter"), FilterDesc.class);
            mode = ctx.deserialize(root.get("mode"), CellValueRetrievalMode.class);
        }

        /**
         * Holds the per-run state: matched values per column in row order, the compiled filter,
         * the tracked columns and the engine callbacks that getAggregates uses to reach the column
         * factory.
         */
        public static class StreamCellValueComputerSession implements DSSComputerSession {
            public DSSMetricsEngine.DSSMetricsEngineCallbacks engine;
            public Set<StreamColumn> columns;
            public List<MetricComputation> computations;
            Map<StreamColumn, List<String>> values = new HashMap<>();
            Expression filter;
        }
    }

    @Override
    public ProbeConfiguration buildFullConfiguration(List<SchemaColumn> schema, Probe probe) {
        CellProbeConfiguration thisProbeConfig = probe.getConfigurationAs(CellProbeConfiguration.class);
        CellProbeConfiguration p = new CellProbeConfiguration();
        p.filter = thisProbeConfig.filter;
        for (SchemaColumn c : schema) {
            p.columns.add(c.getName());
        }
        return p;
    }

    @Override
    public ProbeType trimForSave() {
        return new CellProbeType();
    }

    @Override
    public ProbeMetadata getMeta() {
        return new ProbeMetadata().withLevel(9).withName("Cell value");
    }

    @Override
    public Metric build(String column, Type type, Probe probe) {
        return new CellMetric(column, type, getProbeName(probe), probe.getConfigurationAs(CellProbeConfiguration.class).mode);
    }
    
    /**
     * Shared by the four SQL-like computers. addAggregations selects the plain column, with no
     * aggregation, and records its position; getAggregate then reads that position from every
     * result row. addAggregations must run first on a computation, because it creates the session
     * that getAggregate casts.
     */
    public static class CellSQLLikeEngineComputer {
        public static class CellSQLLikeEngineComputerSession {
            public String column;
            public Type type;
            public SQLDialect dialect;
            public int offset;
        }

        public void addAggregations(Dataset dataset, MetricComputation computation, SQLDialect dialect, SelectQueryBuilder qb) throws Exception {
            CellSQLLikeEngineComputerSession session = new CellSQLLikeEngineComputerSession();
            computation.session = session;
            session.dialect = dialect;
            CellMetric c = (CellMetric) computation.metric;
            String col = c.getColumn();

            // The column is looked up by name and used directly, so the metric's column must exist
            // in the dataset schema.
            SchemaColumn scol = dataset.getSchema().getColumn(col);

            session.column = col;
            session.type = scol.getType();

            ExpressionBuilder.ExpressionBuilderFactory ebf = new ExpressionBuilder.ExpressionBuilderFactory();

            // The alias counts the items already selected: with two items before it, this column
            // is selected as "cell_2". This keeps aliases distinct when several metrics share one
            // query.
            SelectQueryBuilder.SelectRefBuilder ref = qb.select(ebf.col(scol.getName()), "cell_" + qb.getSelectedItemsCount());
            // The recorded index is read back with one subtracted, so it is treated as one-based.
            session.offset = ref.getIndex();
        }

        public String getAggregate(QueryRunResult result, MetricComputation computation) throws Exception {

            CellSQLLikeEngineComputerSession session = (CellSQLLikeEngineComputerSession) computation.session;
            CellProbeConfiguration conf = computation.probe.getConfigurationAs(CellProbeType.CellProbeConfiguration.class);
            Type dssType = session.type;

            List<String> values = Lists.newArrayList();
            // Every returned row contributes one value, in the order the query returned them; the
            // row selection comes from the filter set on the engine run.
            for (String[] r : result.rows) {
                String v = r[session.offset - 1];
                try {
                    // DATE values are parsed as Hive date text and rewritten to the ISO form. If
                    // parsing fails, the error is logged and the value is kept as returned.
                    if (dssType == Type.DATE) {
                        v = DKUtils.isoFormatReadableByDateFormat(CSVDeserializer.hiveDateParser.parseDateTime(v).getMillis());
                    }
                } catch (Exception e) {
                    logger.error("Failure while trying to harmonize hive date to ISO format");
                }
                values.add(v);
            }
            // The mode is read from the probe configuration when the result is read, not from the
            // metric.
            return applyMode(conf.mode, values);
        }
    }
    
    /**
     * Applies to datasets that can be queried with SQL; the dialect comes from the connection
     * found for the dataset.
     */
    public static class CellSQLMetricsEngineComputer extends MetricComputer.SQLMetricsEngineComputer {

        private final CellSQLLikeEngineComputer subComputer;

        public CellSQLMetricsEngineComputer(CellSQLLikeEngineComputer subComputer) {
            this.subComputer = subComputer;
        }

        @Override
        public String getProbeType() {
            return CellProbeType.TYPE;
        }

        @Override
        public MetricsEngineRun handles(AuthCtx authCtx, Probe probe, Metric metric, Object target, MetricTargetType targetType, Partition modeSpec) {
            if(targetType == MetricTargetType.DATASET && DatasetInspector.isSQLAble(authCtx, (Dataset) target)) {
                Dataset dataset = (Dataset) target;
                try {
                    CellProbeConfiguration cpc = probe.getConfigurationAs(CellProbeConfiguration.class);
                    SQLDialect sqlDialect = DatasetInspector.getSQLConnectionForSQLAbleDatasetOrHive(authCtx, dataset).getDialect();
                    // The probe filter is compiled to a SQL expression in the chosen dialect, and
                    // a blank result is turned into an empty string. Any exception during this
                    // preparation is logged, and the computer returns null, as when it does not
                    // apply.
                    String filter = FilterDescUtils.getSQLExpression(cpc.filter, sqlDialect, dataset, true);
                    filter = StringUtils.defaultIfBlank(filter, "");

                    return new SQLMetricsEngine.SQLMetricsEngineRun()
                            .withFilter(filter)
                            .with(new MetricComputation(probe, this, metric, 1));
                } catch (Exception e) {
                    logger.info("Could not prepare the filter for the SQL engine, skipping this engine", e);
                    return null;
                }
            } else {
                return null;
            }
        }

        @Override
        public void addAggregations(AuthCtx authCtx, MetricsQueryBuilder.MetricsQueryBuilderEngine ctx, MetricComputation computation, SQLDialect dialect, SelectQueryBuilder qb, Map<String, String> previousResults) throws Exception {
            subComputer.addAggregations(ctx.getDataset(), computation, dialect, qb);
        }

        @Override
        public String getAggregate(QueryRunResult result, MetricComputation computation) throws Exception {
            return subComputer.getAggregate(result, computation);
        }
    }

    /**
     * Applies to HDFS datasets and Hive table datasets, always with the Impala dialect, whatever
     * the dataset's connection.
     */
    public static class CellImpalaMetricsEngineComputer extends MetricComputer.ImpalaMetricsEngineComputer {

        private final CellSQLLikeEngineComputer subComputer;

        public CellImpalaMetricsEngineComputer(CellSQLLikeEngineComputer subComputer) {
            this.subComputer = subComputer;
        }

        @Override
        public String getProbeType() {
            return CellProbeType.TYPE;
        }

        @Override
        public MetricsEngineRun handles(AuthCtx authCtx, Probe probe, Metric metric, Object target, MetricTargetType targetType, Partition modeSpec) {
            if(targetType == MetricTargetType.DATASET && DatasetInspector.isHDFSDatasetOrHiveTableDataset(((Dataset) target))) {
                Dataset dataset = (Dataset) target;
                try {
                    CellProbeConfiguration cpc = probe.getConfigurationAs(CellProbeConfiguration.class);
                    SQLDialect sqlDialect = new ImpalaSQLDialect();
                    String filter = FilterDescUtils.getSQLExpression(cpc.filter, sqlDialect, dataset, true);
                    filter = StringUtils.defaultIfBlank(filter, "");

                    return new ImpalaMetricsEngine.ImpalaMetricsEngineRun(null)
                            .withFilter(filter)
                            .with(new MetricComputation(probe, this, metric, 1));
                } catch (Exception e) {
                    logger.info("Could not prepare the filter for the SQL engine, skipping this engine", e);
                    return null;
                }
            } else {
                return null;
            }
        }

        @Override
        public void addAggregations(AuthCtx authCtx, MetricsQueryBuilder.MetricsQueryBuilderEngine ctx, MetricComputation computation, SQLDialect dialect, SelectQueryBuilder qb, Map<String, String> previousResults) throws Exception {
            subComputer.addAggregations(ctx.getDataset(), computation, dialect, qb);
        }

        @Override
        public String getAggregate(QueryRunResult result, MetricComputation computation) throws Exception {
            return subComputer.getAggregate(result, computation);
        }
    }

    /**
     * Same applicability as the Impala computer, but the filter is compiled with the Hive dialect
     * and runs on the Hive engine.
     */
    public static class CellHiveMetricsEngineComputer extends MetricComputer.HiveMetricsEngineComputer {

        private final CellSQLLikeEngineComputer subComputer;

        public CellHiveMetricsEngineComputer(CellSQLLikeEngineComputer subComputer) {
            this.subComputer = subComputer;
        }


        @Override
        public String getProbeType() {
            return CellProbeType.TYPE;
        }

        @Override
        public MetricsEngineRun handles(AuthCtx authCtx, Probe probe, Metric metric, Object target, MetricTargetType targetType, Partition modeSpec) {
            if(targetType == MetricTargetType.DATASET && DatasetInspector.isHDFSDatasetOrHiveTableDataset(((Dataset) target))) {
                Dataset dataset = (Dataset) target;
                try {
                    CellProbeConfiguration cpc = probe.getConfigurationAs(CellProbeConfiguration.class);
                    SQLDialect sqlDialect = new HiveSQLDialect();
                    String filter = FilterDescUtils.getSQLExpression(cpc.filter, sqlDialect, dataset, true);
                    filter = StringUtils.defaultIfBlank(filter, "");

                    return new HiveMetricsEngine.HiveMetricsEngineRun()
                            .withFilter(filter)
                            .with(new MetricComputation(probe, this, metric, 2));
                } catch (Exception e) {
                    logger.info("Could not prepare the filter for the SQL engine, skipping this engine", e);
                    return null;
                }
            } else {
                return null;
            }
        }

        @Override
        public void addAggregations(AuthCtx authCtx, MetricsQueryBuilder.MetricsQueryBuilderEngine engine, MetricComputation computation, SQLDialect dialect, SelectQueryBuilder qb, Map<String, String> previousResults) throws Exception {
            subComputer.addAggregations(engine.getDataset(), computation, dialect, qb);
        }

        @Override
        public String getAggregate(QueryRunResult result, MetricComputation computation) throws Exception {
            return subComputer.getAggregate(result, computation);
        }
    }

    /**
     * Applies to any dataset target, with no storage check; the filter is compiled with the Spark
     * dialect.
     */
    public static class CellSparkMetricsEngineComputer extends MetricComputer.SparkMetricsEngineComputer{

        private final CellSQLLikeEngineComputer subComputer;

        public CellSparkMetricsEngineComputer(CellSQLLikeEngineComputer subComputer) {
            this.subComputer = subComputer;
        }

        @Override
        public String getProbeType() {
            return CellProbeType.TYPE;
        }

        @Override
        public MetricsEngineRun handles(AuthCtx authCtx, Probe probe, Metric metric, Object target, MetricTargetType targetType, Partition modeSpec) {
            // Any dataset is accepted; only a failure while preparing the filter makes this
            // computer decline.
            if(targetType == MetricTargetType.DATASET) {
                Dataset dataset = (Dataset) target;
                try {
                    CellProbeConfiguration cpc = probe.getConfigurationAs(CellProbeConfiguration.class);
                    SQLDialect sqlDialect = new SparkSQLDialect();
                    String filter = FilterDescUtils.getSQLExpression(cpc.filter, sqlDialect, dataset, true);
                    filter = StringUtils.defaultIfBlank(filter, "");

                    return new SparkMetricsEngine.SparkMetricsEngineRun()
                            .withFilter(filter)
                            .with(new MetricComputation(probe, this, metric, 3));
                } catch (Exception e) {
                    logger.info("Could not prepare the filter for the SQL engine, skipping this engine", e);
                    return null;
                }

            } else {
                return null;
            }
        }

        @Override
        public void addAggregations(AuthCtx authCtx, MetricsQueryBuilder.MetricsQueryBuilderEngine engine, MetricComputation computation, SQLDialect dialect, SelectQueryBuilder qb, Map<String, String> previousResults) throws Exception {
            subComputer.addAggregations(engine.getDataset(), computation, dialect, qb);
        }

        @Override
        public String getAggregate(QueryRunResult result, MetricComputation computation) throws Exception {
            return subComputer.getAggregate(result, computation);
        }
    }
}

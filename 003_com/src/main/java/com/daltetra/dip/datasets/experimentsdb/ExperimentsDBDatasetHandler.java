/*
 * Exposes a project's experiment tracking runs as a read-only dataset with a single partition.
 * Reads go through MLflowRunsSplit. Its push queries the experiment tracking database with the
 * dataset params and turns runs into rows: in LONG format one row per param, metric and tag, in
 * JSON format one row per run with the params, metrics and tags encoded as JSON maps. getSchema
 * builds the matching fixed schema, and the test handler also calls it. createManaged, buildOutput
 * and outputHandlesClear throw, and clear requests are only logged. getRecords, getSchema and push
 * read only the PROJECT scope; any other scope reaches a NotImplementedException branch.
 */
package com.daltetra.dip.datasets.experimentsdb;

import com.daltetra.dip.dataflow.ComputableHashComputer;
import com.daltetra.dip.coremodel.Dataset;
import com.daltetra.dip.coremodel.Schema;
import com.daltetra.dip.coremodel.SchemaColumn;
import com.daltetra.dip.datalayer.Column;
import com.daltetra.dip.datalayer.ColumnFactory;
import com.daltetra.dip.datalayer.ProcessorOutput;
import com.daltetra.dip.datalayer.Row;
import com.daltetra.dip.datalayer.RowFactory;
import com.daltetra.dip.datasets.DatasetCodes;
import com.daltetra.dip.datasets.DatasetHandler;
import com.daltetra.dip.datasets.DatasetReadiness;
import com.daltetra.dip.datasets.Type;
import com.daltetra.dip.exceptions.CodedException;
import com.daltetra.dip.exceptions.DKUSecurityException;
import com.daltetra.dip.experimenttracking.ExperimentTrackingInternalDB;
import com.daltetra.dip.experimenttracking.ExperimentTrackingInternalDBNoCreate;
import com.daltetra.dip.experimenttracking.Run;
import com.daltetra.dip.experimenttracking.DSSMLflowMetric;
import com.daltetra.dip.experimenttracking.RunParam;
import com.daltetra.dip.experimenttracking.RunTag;
import com.daltetra.dip.input.DatasetTestHandler;
import com.daltetra.dip.input.InputSplit;
import com.daltetra.dip.input.InputSplitProgressListener;
import com.daltetra.dip.input.filter.FilterResultWithSplits;
import com.daltetra.dip.input.filter.InputFilter;
import com.daltetra.dip.input.formats.ExtractionLimit;
import com.daltetra.dip.input.row.RowOrientedDatasetHandler;
import com.daltetra.dip.input.row.RowsInputSplit;
import com.daltetra.dip.output.Output;
import com.daltetra.dip.partitioning.Partition;
import com.daltetra.dip.server.SpringUtils;
import com.daltetra.dip.utils.JSON;
import com.daltetra.dip.utils.NotImplementedException;
import com.daltetra.dip.warnings.WarningsContext;
import com.daltetra.dss.shadelib.com.google.common.collect.Lists;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.stream.Collectors;

import org.apache.log4j.Logger;
import org.springframework.beans.factory.annotation.Autowired;

public class ExperimentsDBDatasetHandler implements RowOrientedDatasetHandler {
    /**
     * Column names shared by getSchema and push, so the declared schema and the emitted rows use
     * the same names; the first eight are LONG-format columns and the last three are JSON-format
     * columns.
     */
    public static final String METRIC_KEY = "metric_key";
    public static final String METRIC_VALUE = "metric_value";
    public static final String METRIC_STEP = "metric_step";
    public static final String METRIC_TIMESTAMP = "metric_timestamp";
    public static final String PARAM_KEY = "param_key";
    public static final String PARAM_VALUE = "param_value";
    public static final String TAG_KEY = "tag_key";
    public static final String TAG_VALUE = "tag_value";
    public static final String METRICS = "metrics";
    public static final String PARAMS = "params";
    public static final String TAGS = "tags";

    /**
     * Stays null when the handler is built with new, as ExperimentsDBDatasetMeta.build does;
     * getExperimentsDB fills it on first use, so read it only through that method.
     */
    @Autowired
    private ExperimentTrackingInternalDBNoCreate experimentTrackingInternalDBNoCreate;

    /**
     * Read once at construction; scope, format and every search argument come from here.
     */
    private final ExperimentsDBDatasetParams params;
    private final Dataset dataset;
    /**
     * One shared descriptor, returned by getMeta for every handler instance.
     */
    public static final ExperimentsDBDatasetMeta META = new ExperimentsDBDatasetMeta();

    public ExperimentsDBDatasetHandler(Dataset dataset) {
        this.dataset = dataset;
        this.params = dataset.getParamsAs(ExperimentsDBDatasetParams.class);
    }

    /**
     * Autowires this handler through Spring on the first call that finds the field null, then
     * returns the injected database; later calls skip the autowiring.
     */
    private ExperimentTrackingInternalDBNoCreate getExperimentsDB() {
        if(experimentTrackingInternalDBNoCreate == null) {
            SpringUtils.getInstance().autowire(this);
        }
        return experimentTrackingInternalDBNoCreate;
    }

    @Override
    public Dataset getDataset() {
        return dataset;
    }

    @Override
    public boolean isManaged() {
        return true;
    }

    @Override
    public DatasetMeta<?, ?> getMeta() {
        return META;
    }

    @Override
    public DatasetTestHandler buildTestHandler() throws IOException {
        return new ExperimentsDBDatasetTestHandler(this);
    }

    @Override
    public void checkConfiguration() throws IllegalArgumentException, IOException, CodedException, DKUSecurityException {
        // all is ok
    }

    @Override
    public String suggestName() {
        // Gives a default name that depends on the scope; any other scope throws.
        switch (params.scope) {
            case PROJECT: return "project_experiment_tracking_data";
            case INSTANCE: return "instance_experiment_tracking_data";
            default: throw new NotImplementedException("Unsupported scope " + params.scope);
        }
    }

    @Override
    public List<Partition> listPartitions() throws Exception {
        // The dataset is unpartitioned: one partition with a null id stands for all the data, and
        // partitionExists answers true for any partition passed in.
        return Lists.newArrayList(new Partition(null));
    }

    @Override
    public boolean partitionExists(Partition p) throws Exception {
        return true;
    }

    @Override
    public boolean isParallelWritable() throws Exception {
        return false;
    }

    @Override
    public boolean executeFastPostCreateOperations() throws Exception {
        return false;
    }

    @Override
    public boolean executeSlowPostCreateOperations_NT() throws Exception {
        return false;
    }

    @Override
    public void executePreRenameOperations() throws IOException {

    }

    @Override
    public void createManaged() throws Exception {
        // Rejected with ERR_DATASET_ACTION_NOT_SUPPORTED because the rows come from the experiment
        // tracking database, so there is no storage for the dataset to create.
        throw new CodedException(DatasetCodes.ERR_DATASET_ACTION_NOT_SUPPORTED, "Cannot manage an Experiment Tracking dataset");
    }

    @Override
    public void clearAllData() throws Exception {
        // Does nothing but log, since this handler never stores rows; each read queries the
        // experiment tracking database again.
        logger.info("Request to clear an experiment tracking dataset: ignored.");
    }

    @Override
    public void clearPartitions(List<Partition> partitions) throws Exception {
        logger.info("Request to clear partitions of an experiment tracking dataset: ignored.");
    }

    @Override
    public void clearAllDataAndStructure() throws Exception {
        logger.info("Request to clear an experiment tracking dataset and its structure: ignored.");
    }

    @Override
    public long getRecords() throws Exception {
        // Counts runs, not rows. The search uses the same project, experiments, view type, filter
        // and ordering as push, with a fixed 1000 in the argument where push passes its record
        // limit. In LONG format a run with 2 params, 3 metrics and 1 tag counts as 1 here but
        // yields 6 rows in push.
        switch (params.scope) {
            case PROJECT:
                List<Run> runs =
                        getExperimentsDB().searchRuns_NT(dataset.getProjectKey(), params.experimentIds, params.viewType, params.filter, 1000L, params.orderBy);
                return runs.size();
            default: throw new NotImplementedException("Unsupported scope " + params.scope);
        }
    }

    /**
     * Copies each shared run column before renaming it, so lowercasing leaves the objects in
     * ExperimentTrackingInternalDB.RUN_COLUMNS untouched; Locale.ENGLISH keeps the result
     * independent of the server's default locale, for example the Turkish dotless i.
     */
    final public static SchemaColumn[] RUN_COLUMNS_LOWERCASE = Arrays.stream(ExperimentTrackingInternalDB.RUN_COLUMNS)
            .map(c -> {
                SchemaColumn copy = new SchemaColumn(c);
                copy.setName(copy.getName().toLowerCase(Locale.ENGLISH)); return copy;
            })
            .toArray(SchemaColumn[]::new);

    /**
     * Builds the fixed schema without touching the database: the lowercase run columns first, then
     * either the eight LONG columns or the three JSON string columns. The names match those that
     * push and runInfoToRow write.
     */
    public static Schema getSchema(ExperimentsDBDatasetParams.RetrievalScope scope, ExperimentsDBDatasetParams.Format format) {
        switch (scope) {
            case PROJECT:
                switch (format) {
                    case LONG: {
                        // A LONG row fills only one key/value group (param, metric or tag); push
                        // leaves the other group columns of that row unset.
                        List<SchemaColumn> colmns = Lists.newArrayList(RUN_COLUMNS_LOWERCASE);
                        colmns.add(new SchemaColumn(METRIC_KEY, Type.STRING));
                        colmns.add(new SchemaColumn(METRIC_VALUE, Type.DOUBLE));
                        colmns.add(new SchemaColumn(METRIC_STEP, Type.INT));
                        colmns.add(new SchemaColumn(METRIC_TIMESTAMP, Type.BIGINT));
                        colmns.add(new SchemaColumn(PARAM_KEY, Type.STRING));
                        colmns.add(new SchemaColumn(PARAM_VALUE, Type.STRING));
                        colmns.add(new SchemaColumn(TAG_KEY, Type.STRING));
                        colmns.add(new SchemaColumn(TAG_VALUE, Type.STRING));
                        return new Schema(colmns, false);
                    }
                    case JSON: {
                        List<SchemaColumn> colmns = Lists.newArrayList(RUN_COLUMNS_LOWERCASE);
                        colmns.add(new SchemaColumn(METRICS, Type.STRING));
                        colmns.add(new SchemaColumn(PARAMS, Type.STRING));
                        colmns.add(new SchemaColumn(TAGS, Type.STRING));
                        return new Schema(colmns, false);
                    }
                    default : throw new NotImplementedException("Unsupported format " + format);
                }
            default: throw new NotImplementedException("Unsupported scope " + scope);
        }
    }

    @Override
    public long getPartitionRecords(Partition p) throws Exception {
        // Ignores the partition, since the single partition holds all runs.
        return getRecords();
    }

    public String getContentHash(Partition p) throws IOException, InterruptedException, DKUSecurityException, CodedException {
        return null;
    }

    @Override
    public DatasetReadiness getReadiness(Partition p, ComputableHashComputer.ReadinessComputationSession session) {
        // Reports ready for any partition, passing null rather than a hash.
        return DatasetReadiness.ready(null);
    }

    @Override
    public InputSplit getPartitionSplit(Partition partition) throws Exception {
        return getSingleSplit();
    }

    @Override
    public FilterResultWithSplits getFilterSplits(InputFilter filter) throws Exception {
        return new FilterResultWithSplits()
                .withMatchingPartition(new Partition(null))
                .withSplit(getSingleSplit());
    }

    @Override
    public Output buildOutput(Partition targetPartition, int targetSplit, int resplitFactor, WarningsContext warningsContext) throws Exception {
        throw new CodedException(DatasetCodes.ERR_DATASET_ACTION_NOT_SUPPORTED, "Cannot write on an experiment tracking dataset");
    }

    @Override
    public boolean outputHandlesClear() {
        // Throws an unchecked Error, not a CodedException, so callers get no boolean answer.
        throw new Error("Cannot write on an experiment tracking dataset");
    }

    @Override
    public RowsInputSplit getSingleSplit() throws Exception {
        return new MLflowRunsSplit();
    }

    @Override
    public RowsInputSplit getSampleSplit() throws Exception {
        return getSingleSplit();
    }

    @Override
    public void close() throws IOException {
    }

    /**
     * Per-point payload for the JSON metrics column; the metric key is left out because push uses
     * it as the map key.
     */
    public static class MetricJsonData {
        long step, timestamp;
        double value;

        MetricJsonData(DSSMLflowMetric metric) {
            this.step = metric.step;
            this.timestamp = metric.timestamp;
            this.value = metric.value;
        }
    }

    /**
     * Inner, non-static split: it reads the outer handler's dataset and params and reaches the
     * database through getExperimentsDB.
     */
    class MLflowRunsSplit extends RowsInputSplit {
        /**
         * Writes the run-level columns repeated on every row of a run, using names lowercased with
         * the same locale as RUN_COLUMNS_LOWERCASE; the project key comes from the dataset, not
         * from the run.
         */
        private void runInfoToRow(ColumnFactory cf, Row r, Run run) {
            r.put(cf.column("RUN_PROJECT_KEY".toLowerCase(Locale.ENGLISH)), dataset.getProjectKey());
            r.put(cf.column("RUN_EXP_ID".toLowerCase(Locale.ENGLISH)), run.info.experimentId);
            r.put(cf.column("RUN_UUID".toLowerCase(Locale.ENGLISH)), run.info.runUuid);
            r.put(cf.column("RUN_START_TIME".toLowerCase(Locale.ENGLISH)), run.info.startTime);
            r.put(cf.column("RUN_END_TIME".toLowerCase(Locale.ENGLISH)), run.info.endTime);
            r.put(cf.column("RUN_USER_ID".toLowerCase(Locale.ENGLISH)), run.info.userId);
            r.put(cf.column("RUN_STATUS".toLowerCase(Locale.ENGLISH)), run.info.status.toString());
            r.put(cf.column("RUN_ARTIFACT_URI".toLowerCase(Locale.ENGLISH)), run.info.artifactUri);
            r.put(cf.column("RUN_LIFECYCLE_STAGE".toLowerCase(Locale.ENGLISH)), run.info.lifecycleStage);
            r.put(cf.column("RUN_ID".toLowerCase(Locale.ENGLISH)), run.info.runId);
        }

        @Override
        public long push(ProcessorOutput out, ColumnFactory cf, RowFactory rf, ExtractionLimit limit, InputSplitProgressListener listener, WarningsContext warningsContext) throws Exception {
            // Counts emitted rows; it is compared with limit.maxRecords after each emit and
            // returned as the result of push.
            long rowsPushed = 0;

            // Declare the dataset schema columns up front so they keep their order
            for (SchemaColumn column: dataset.getSchema().getColumns()) {
                cf.column(column.getName());
            }

            switch (params.scope) {
                case PROJECT: {
                    // limit.maxRecords, or 0 when there is no limit, goes into the search's limit
                    // argument, and the same value is checked against the emitted rows below.
                    List<Run> runs = getExperimentsDB().searchRuns_NT(dataset.getProjectKey(), params.experimentIds, params.viewType,
                            params.filter, (limit != null ? limit.maxRecords : 0), params.orderBy);
                    switch (params.format) {
                        case LONG: {
                            // Each column is resolved once, outside the loop, and reused for every
                            // row.
                            Column paramKeyColumn = cf.column(PARAM_KEY);
                            Column paramValueColumn = cf.column(PARAM_VALUE);
                            Column metricKeyColumn = cf.column(METRIC_KEY);
                            Column metricValueColumn = cf.column(METRIC_VALUE);
                            Column metricStepColumn = cf.column(METRIC_STEP);
                            Column metricTimestampColumn = cf.column(METRIC_TIMESTAMP);
                            Column tagKeyColumn = cf.column(TAG_KEY);
                            Column tagValueColumn = cf.column(TAG_VALUE);
                            // For each run, params are emitted first, then metrics, then tags.
                            // Example: with 2 params, 3 metrics, 1 tag and maxRecords 4, push
                            // emits both params and two metrics, then returns 4 from inside the
                            // metrics loop.
                            for (Run run : runs) {
                                for (RunParam p : run.data.runParams) {
                                    Row r = rf.row();
                                    runInfoToRow(cf, r, run);
                                    r.put(paramKeyColumn, p.key);
                                    r.put(paramValueColumn, p.value);
                                    rowsPushed++;
                                    out.emitRow(r);
                                    // Checked right after each emit, so the row that reaches the
                                    // limit is still sent before returning; with maxRecords 0 the
                                    // count is already 1 here and never equals 0, so no row cap
                                    // applies.
                                    if (limit != null && rowsPushed == limit.maxRecords) {
                                        return rowsPushed;
                                    }
                                }
                                for (DSSMLflowMetric m : run.data.metrics) {
                                    Row r = rf.row();
                                    runInfoToRow(cf, r, run);
                                    r.put(metricKeyColumn, m.key);
                                    r.put(metricValueColumn, m.value);
                                    r.put(metricTimestampColumn, m.timestamp);
                                    r.put(metricStepColumn, m.step);
                                    rowsPushed++;
                                    out.emitRow(r);
                                    if (limit != null && rowsPushed == limit.maxRecords) {
                                        return rowsPushed;
                                    }
                                }
                                for (RunTag t : run.data.runTags) {
                                    Row r = rf.row();
                                    runInfoToRow(cf, r, run);
                                    r.put(tagKeyColumn, t.key);
                                    r.put(tagValueColumn, t.value);
                                    rowsPushed++;
                                    out.emitRow(r);
                                    if (limit != null && rowsPushed == limit.maxRecords) {
                                        return rowsPushed;
                                    }
                                }
                            }
                            break;
                        }
                        case JSON: {
                            Column metricsColumn = cf.column(METRICS);
                            Column paramsColumn = cf.column(PARAMS);
                            Column tagsColumn = cf.column(TAGS);
                            // One row per run, however many params, metrics or tags it has.
                            for (Run run : runs) {
                                Row r = rf.row();
                                runInfoToRow(cf, r, run);
                                // Groups metric points by key, each list keeping the order of
                                // run.data.metrics: points loss at step 0, loss at step 1 and acc
                                // at step 0 give loss two entries and acc one.
                                Map<String, List<MetricJsonData>> metricsMap = new HashMap<>();
                                run.data.metrics.forEach((m) -> {
                                    if (!metricsMap.containsKey(m.key)) {
                                        metricsMap.put(m.key, new ArrayList<MetricJsonData>());
                                    }
                                    metricsMap.get(m.key).add(new MetricJsonData(m));
                                });
                                r.put(metricsColumn, JSON.json(metricsMap));
                                // Collectors.toMap throws IllegalStateException when two entries
                                // share a key, which ends the push with that exception.
                                r.put(paramsColumn, JSON.json(run.data.runParams.stream().collect(Collectors.toMap((p) -> p.key, (p) -> p.value))));
                                r.put(tagsColumn, JSON.json(run.data.runTags.stream().collect(Collectors.toMap((t) -> t.key, (t) -> t.value))));
                                rowsPushed++;
                                out.emitRow(r);
                                // Same limit rule as in LONG format, but here each row is one run.
                                if (limit != null && rowsPushed == limit.maxRecords) {
                                    return rowsPushed;
                                }
                            }
                            break;
                        }
                        default: throw new NotImplementedException("Unsupported format " + params.format);
                    }
                    break;
                }
                default: throw new NotImplementedException("Unsupported scope " + params.scope);
            }

            // Reached when the runs are exhausted before any limit is hit.
            return rowsPushed;
        }

        @Override
        public String getDesc() {
            return "ExperimentsDB_runs";
        }
    }

    /**
     * Used only by the clear methods, to record the requests they ignore.
     */
    private static final Logger logger = Logger.getLogger("dku.datasets.metrics");
}

/*
 * Computes dataset metrics by streaming rows through pluggable computers inside a background
 * future thread. compute wraps the computations in a DSSMetricsEngineComputationThread, submits it
 * to the FutureService, blocks until the final response and turns the returned list of valued
 * metrics into a map. The thread can be written to JSON and rebuilt through a registered Gson
 * adapter, which stores each computer's class name so it can be instantiated again. Inside the
 * thread, the first computation's computer drives one session: start, then accumulate row by row
 * until it declines or rows run out, then getAggregates, with cleanup always run last.
 * DSSMetricsEngineRun decides which runs may be merged, capping the number of computations and
 * requiring the computers to agree.
 */
package com.daltetra.dip.metrics.engines;

import com.daltetra.dip.DKUApp;
import com.daltetra.dip.coremodel.Dataset;
import com.daltetra.dip.coremodel.SchemaColumn;
import com.daltetra.dip.coremodel.SerializedDataset;
import com.daltetra.dip.datalayer.Row;
import com.daltetra.dip.datalayer.RowInputStream;
import com.daltetra.dip.datalayer.streamimpl.StreamColumnFactory;
import com.daltetra.dip.datasets.DatasetSelection;
import com.daltetra.dip.datasets.StreamableDatasetSelection;
import com.daltetra.dip.datasets.UniversalSingleThreadPuller;
import com.daltetra.dip.futures.DSSFuturePayloadUtils;
import com.daltetra.dip.futures.FuturePayload;
import com.daltetra.dip.futures.FutureResponse;
import com.daltetra.dip.futures.FutureService;
import com.daltetra.dip.futures.SimpleFutureThread;
import com.daltetra.dip.metrics.Metric;
import com.daltetra.dip.metrics.MetricComputation;
import com.daltetra.dip.metrics.MetricComputer;
import com.daltetra.dip.metrics.MetricsComputationService;
import com.daltetra.dip.metrics.MetricsEngineDesc;
import com.daltetra.dip.metrics.probes.Probe;
import com.daltetra.dip.partitioning.Partition;
import com.daltetra.dip.security.AuthCtx;
import com.daltetra.dip.security.DSSAuthCtx;
import com.daltetra.dip.server.SpringUtils;
import com.daltetra.dip.utils.DKULogger;
import com.daltetra.dip.utils.JSON;
import com.daltetra.dip.variables.VariablesContext;
import com.daltetra.dip.variables.VariablesService;
import com.daltetra.dip.warnings.WarningsContext;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.gson.JsonArray;
import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;
import com.google.gson.JsonSerializationContext;
import com.google.gson.reflect.TypeToken;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.springframework.beans.factory.NoSuchBeanDefinitionException;

public class DSSMetricsEngine implements MetricsEngine {

    /**
     * A planned run on this engine; it overrides subset and merging so that batches respect a
     * configurable size cap and computer compatibility.
     */
    public static class DSSMetricsEngineRun extends MetricsEngineRun {

        public DSSMetricsEngineRun() {
            super(MetricsEngineDesc.DSSEngine);
        }

        public DSSMetricsEngineRun(double cost, List<MetricComputation> computations, int pass) {
            super(MetricsEngineDesc.DSSEngine, cost, computations, pass);
        }

        @Override
        protected MetricsEngineRun subset(double cost, List<MetricComputation> computations) {
            // The subset keeps the same pass as the run it was cut from.
            return new DSSMetricsEngineRun(cost, computations, pass);
        }

        @Override
        public boolean canMergeWith(MetricsEngineRun other, int pendingComputationCount) {
            // Cap on computations per run, read from the application parameters with 500 as the
            // default.
            int maxComputationCount = DKUApp.getParams().getIntParam("dku.metricsEngine.dss.maxMetricsPerRun", 500);
            // Merging needs the base check, the merged count to stay below the budget left after
            // pending computations, and the first computer of this run to accept the other run's
            // computations; with the default cap of 500 and 120 pending, the budget passed is 380.
            // Only the first computation's computer is consulted, and it must be a
            // DSSMetricsEngineComputer or the cast throws.
            return super.canMergeWith(other, pendingComputationCount) && countAfterMergeStaysBelow(other, maxComputationCount - pendingComputationCount)
                    && ((DSSMetricsEngineComputer) getComputations().get(0).computer).canComputeWith(getComputations(), other.getComputations());
        }
    }

    /**
     * A computer that evaluates a batch of computations in one pass over the rows: start creates a
     * session object, which is then handed back to accumulate, getAggregates and cleanup in that
     * order.
     */
    public static abstract class DSSMetricsEngineComputer extends MetricComputer.DSSEngineComputer {

        public static interface DSSComputerSession {};

        /**
         * Receives the whole batch and any values computed earlier, and returns the session state
         * that every later call works on.
         */
        public abstract DSSComputerSession start(DSSMetricsEngineCallbacks callbacks, List<MetricComputation> computations, Map<String, String> alreadyComputed) throws Exception;
        /**
         * Returning false ends the row loop early, so a computer can stop reading once it has
         * enough.
         */
        public abstract boolean accumulate(Row row, DSSComputerSession session) throws Exception;
        public abstract Map<Metric, String> getAggregates(DSSComputerSession session) throws Exception;
        public abstract void cleanup(DSSComputerSession session) throws Exception;

        /**
         * The adapter adds "computerClassName" and "probe" to the returned object afterward, so
         * properties written here under those names are overwritten.
         */
        public abstract JsonObject writeJson(JsonSerializationContext ctx);
        /**
         * Must restore from the object produced by writeJson, since a fresh instance built by the
         * no-argument constructor is filled only through this call.
         */
        public abstract void readJson(JsonObject computerObj, JsonDeserializationContext ctx);

        // Indicates if this computer can compute a probe batch along with other computers
        // This is checked by DSSMetricsEngineRun.canMergeWith() before merging runs
        public boolean canComputeWith(List<MetricComputation> handledComputations, List<MetricComputation> otherComputations) {
            // The default refuses, so runs using a computer that does not override this are never
            // merged.
            return false;
        }
    }

    /**
     * Gives computers access to the dataset, the column factory and schema lookup shared with the
     * row reader, and project variables.
     */
    public static interface DSSMetricsEngineCallbacks {
        Dataset getDataset();
        StreamColumnFactory getColumnFactory();
        Map<String, SchemaColumn> getColumnByName();
        VariablesContext getVariablesContext();
    }

    /**
     * Defaults make the engine active and read the full dataset.
     */
    public static class DSSMetricsEngineConfig {
        public boolean active = true;
        public StreamableDatasetSelection selection = StreamableDatasetSelection.full();
    }

    private final Dataset dataset;
    private final Partition partition;
    private final DSSMetricsEngineConfig config;
    private final MetricsEngineDesc.MetricsEngineContext context;

    public DSSMetricsEngine(Dataset dataset, Partition partition, DSSMetricsEngineConfig config, MetricsEngineDesc.MetricsEngineContext context) {
        this.dataset = dataset;
        this.partition = partition;
        this.config = config;
        this.context = context;
    }

    @Override
    public Map<Metric, String> compute(final List<MetricComputation> computations, MetricsComputationService.MetricsEngineRunReport engineReport, FutureService futureService, AuthCtx authCtx, Map<String, String> alreadyComputed) throws Exception {
        // The context user is cast to DSSAuthCtx, so this engine needs a DSS authentication
        // context.
        DSSMetricsEngineComputationThread ft = new DSSMetricsEngineComputationThread((DSSAuthCtx) context.user, dataset, config.selection, partition, computations, alreadyComputed);
        FutureResponse<List<MetricsComputationService.ValuedMetric>> fr = futureService.runFuture(ft, 100L, new TypeToken<FutureResponse<List<MetricsComputationService.ValuedMetric>>>(){});
        // Blocks until the future reaches its final response.
        fr = futureService.waitForFinalResponse(fr);
        // An empty result list yields an empty map; a missing result is treated as a failure.
        if (fr.hasResult && fr.result != null) {
            Map<Metric, String> metricsValues = Maps.newHashMap();
            for (MetricsComputationService.ValuedMetric valuedMetric: fr.result)
                metricsValues.put(valuedMetric.metric, valuedMetric.value);
            return metricsValues;
        }
        throw new Exception("No result from metric computation, check logs of the future thread");
    }

    /**
     * Describes the future for display and targeting, pointing at the dataset's "metrics" part.
     */
    public static FuturePayload buildFuturePayload(Dataset dataset) {
        FuturePayload fp = new FuturePayload();
        fp.action = "metrics_dss_computation";
        fp.targets.add(DSSFuturePayloadUtils.forDataset(dataset).withPart("metrics"));
        fp.displayName = "Compute metrics using Stream engine on " + dataset.getFullName();
        return fp;
    }

    public static class DSSMetricsEngineComputationThread extends SimpleFutureThread<List<MetricsComputationService.ValuedMetric>> {
        private final Dataset dataset;
        private final Partition partition;
        private final StreamableDatasetSelection selection;
        private final List<MetricComputation> computations;
        private final Map<String, String> alreadyComputed;

        static {
            // Registered when the class is loaded, so the thread can be serialized before being
            // run and rebuilt from JSON on the other side.
            JSON.registerAdapter(DSSMetricsEngineComputationThread.class, new JSON.Adapter<DSSMetricsEngineComputationThread>() {
                @Override
                public DSSMetricsEngineComputationThread deserialize(JsonElement jsonElement, Type scriptType, JsonDeserializationContext ctx) throws JsonParseException {
                    JsonObject jsonObj = jsonElement.getAsJsonObject();

                    DSSAuthCtx owner = ctx.deserialize(jsonObj.get("owner"), DSSAuthCtx.class);
                    String datasetFullName = jsonObj.get("datasetFullName").getAsString();
                    SerializedDataset serializedDataset = ctx.deserialize(jsonObj.get("dataset"), SerializedDataset.class);
                    // The dataset is rebuilt from its full name together with its serialized
                    // definition.
                    Dataset dataset = Dataset.fromSerialized(datasetFullName, serializedDataset);
                    StreamableDatasetSelection selection = ctx.deserialize(jsonObj.get("selection"), StreamableDatasetSelection.class);
                    String partitionId = jsonObj.get("partitionId").getAsString();
                    // The partition is rebuilt from its id only when the dataset has a
                    // partitioning schema; otherwise a not-partitioned partition is used.
                    Partition partition = dataset.getPartitioningSchema() != null ? MetricsComputationService.makePartitionFromId(dataset.getPartitioningSchema(), partitionId) : Partition.newNP();
                    ArrayList<MetricComputation> computations = Lists.newArrayList();
                    JsonArray computersArray = jsonObj.get("computers").getAsJsonArray();
                    JsonArray metricsArray = jsonObj.get("metrics").getAsJsonArray();
                    Map<String, String> alreadyComputed = ctx.deserialize(jsonObj.get("alreadyComputed"), new TypeToken<Map<String, String>>() {}.getType());
                    // The "computers" and "metrics" arrays are parallel: index i of each describes
                    // the same computation, as written by serialize.
                    for (int i = 0; i < computersArray.size(); i++) {
                        JsonObject computerObj = computersArray.get(i).getAsJsonObject();
                        String computerClassName = computerObj.get("computerClassName").getAsString();
                        DSSMetricsEngineComputer computer;
                        try {
                            // The computer class must have an accessible no-argument constructor;
                            // any failure to load or create it becomes a JsonParseException.
                            computer = (DSSMetricsEngineComputer) Class.forName(computerClassName).newInstance();
                        } catch (InstantiationException | IllegalAccessException | ClassNotFoundException e) {
                            throw new JsonParseException("Unknown computer class " + computerClassName, e);
                        }
                        computer.readJson(computerObj, ctx);
                        Metric metric = ctx.deserialize(metricsArray.get(i), Metric.class);
                        Probe probe = ctx.deserialize(computerObj.get("probe"), Probe.class);
                        // Rebuilt computations always get pass 0.
                        computations.add(new MetricComputation(probe, computer, metric, 0));
                    }
                    DSSMetricsEngineComputationThread ft = new DSSMetricsEngineComputationThread(owner, dataset, selection, partition, computations, alreadyComputed);

                    return ft;
                }

                @Override
                public JsonElement serialize(DSSMetricsEngineComputationThread ft, Type type, JsonSerializationContext ctx) {
                    JsonObject ret = new JsonObject();
                    ret.add("owner", ctx.serialize(ft.owner));
                    ret.addProperty("datasetFullName", ft.dataset.getFullName());
                    ret.add("dataset", ctx.serialize(ft.dataset.serialize()));
                    ret.add("selection", ctx.serialize(ft.selection));
                    // Only the partition id is stored; deserialize rebuilds the Partition from it
                    // and the dataset's partitioning schema.
                    ret.add("partitionId", ctx.serialize(ft.partition.id()));
                    JsonArray computersArray = new JsonArray();
                    JsonArray metricsArray = new JsonArray();
                    for (MetricComputation c: ft.computations) {
                        JsonObject computerObj = ((DSSMetricsEngineComputer) c.computer).writeJson(ctx);
                        // The class name is stored so deserialize can instantiate the same
                        // computer type by reflection.
                        computerObj.addProperty("computerClassName", c.computer.getClass().getName());
                        computerObj.add("probe", ctx.serialize(c.probe));
                        computersArray.add(computerObj);
                        metricsArray.add(ctx.serialize(c.metric, Metric.class));
                    }
                    ret.add("computers", computersArray);
                    ret.add("metrics", metricsArray);
                    ret.add("alreadyComputed", ctx.serialize(ft.alreadyComputed));
                    return ret;
                }
            });
        }

        private final FuturePayload futurePayload;

        /**
         * The future payload is built once here from the dataset and returned by getPayload.
         */
        public DSSMetricsEngineComputationThread(DSSAuthCtx user, Dataset dataset, StreamableDatasetSelection selection, Partition partition, List<MetricComputation> computations, Map<String, String> alreadyComputed) {
            super(user);
            this.dataset = dataset;
            this.partition = partition;
            this.selection = selection;
            this.computations = computations;
            this.alreadyComputed = alreadyComputed;
            this.futurePayload = buildFuturePayload(dataset);
        }

        @Override
        public double getDangerosity() {
            return 1;
        }

        @Override
        protected List<MetricsComputationService.ValuedMetric> compute() throws Exception {
            // One column factory is shared by the callbacks and the row puller, so computers and
            // the stream use the same factory.
            final StreamColumnFactory cf = new StreamColumnFactory();
            final HashMap<String, SchemaColumn> columnByName = Maps.newHashMap();
            // Maps schema column names to columns; if two columns share a name, the later one is
            // kept.
            for (SchemaColumn column: dataset.getSchema().getColumns()) columnByName.put(column.getName(), column);
            DSSMetricsEngineCallbacks callbacks = new DSSMetricsEngineCallbacks() {
                @Override
                public Dataset getDataset() { return dataset; }
                @Override
                public StreamColumnFactory getColumnFactory() { return cf; }
                @Override
                public Map<String, SchemaColumn> getColumnByName() { return columnByName; }
                @Override
                public VariablesContext getVariablesContext() {
                    try {
                        VariablesService variablesService = SpringUtils.getBean(VariablesService.class);
                        return variablesService != null ? variablesService.getForProject(dataset.getProjectKey()) : null;
                    } catch (NoSuchBeanDefinitionException e) {
                        logger.info("No variables context available for Daltetra Metrics engine", e);
                        return null;
                    }
                }
            };

            // This is the same selection object held in the field, so the partition change below
            // is made on it directly.
            StreamableDatasetSelection datasetSelection = selection;
            // For anything other than the full dataset, reading is restricted to exactly this one
            // partition id.
            if (!MetricsComputationService.isFullDataset(dataset, partition)) {
                datasetSelection.partitionSelectionMethod = DatasetSelection.PartitionSelectionMethod.SELECTED;
                datasetSelection.selectedPartitions = Lists.newArrayList(partition.id());
            }

            // The first computation's computer handles the whole batch, as agreed through
            // canComputeWith when runs were merged.
            DSSMetricsEngineComputer computer = (DSSMetricsEngineComputer) computations.get(0).computer;
            DSSMetricsEngineComputer.DSSComputerSession session = computer.start(callbacks, computations, alreadyComputed);

            WarningsContext warningsContext = new WarningsContext();
            List<MetricsComputationService.ValuedMetric> ret = null;
            RowInputStream is = null;
            try {
                is = UniversalSingleThreadPuller.pull(owner, dataset, datasetSelection, cf, warningsContext);

                Row row;
                while ((row = is.next()) != null && computer.accumulate(row, session));

                // Aggregates are collected only after the row loop ends, whether it stopped on end
                // of data or because accumulate returned false.
                Map<Metric, String> metricsValues = computer.getAggregates(session);
                ret = Lists.newArrayList();
                for (Map.Entry<Metric, String> e: metricsValues.entrySet()) {
                    ret.add(new MetricsComputationService.ValuedMetric(e.getKey(), e.getValue()));
                }
            } finally {
                // The stream is null only when pulling itself failed, in which case there is
                // nothing to cancel.
                if (is != null) {
                    // Stops the background push, which otherwise blocks on a full queue once reading stops.
                    try {
                        ((UniversalSingleThreadPuller.Stream) is).cancel();
                    } catch (Exception e) {
                        logger.error("Failed to cancel row input stream", e);
                    }
                }
                // Cleanup runs even when pulling or accumulating threw; its own failure is only
                // logged, so it does not hide an earlier exception.
                try {
                    computer.cleanup(session);
                } catch (Exception e) {
                    logger.error("Failed to cleanup metrics aggregator", e);
                }
            }
            // Reached only when no exception escaped the try block, so ret holds one entry per
            // aggregate returned.
            return ret;
        }

        @Override
        public FuturePayload getPayload() {
            return futurePayload;
        }
    }

    /**
     * Shared by all instances and used from the callbacks and the computation thread.
     */
    private static final DKULogger logger = DKULogger.getLogger("dku.metrics.stream");
}

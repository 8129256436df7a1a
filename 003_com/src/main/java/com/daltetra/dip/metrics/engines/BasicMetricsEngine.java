/*
 * Computes metrics for one partition of either a dataset or a managed folder by asking each
 * computation's computer for its aggregate through callbacks that expose the target and its
 * handler. Computers marked with the dangerous marker interface are not run inline: each becomes a
 * BasicMetricsEngineComputationThread submitted to the future service, and the engine blocks until
 * its final result arrives. The thread's registered JSON adapter lets it be written out and
 * rebuilt, recreating the dataset, partition, computer (by class name), metric and probe. The
 * partition list is listed at most once and shared back into the engine context.
 * BasicMetricsEngineRun describes a planned pass and can be marked so it is never merged with
 * another run.
 */
package com.daltetra.dip.metrics.engines;

import com.daltetra.dip.coremodel.Dataset;
import com.daltetra.dip.coremodel.SerializedDataset;
import com.daltetra.dip.datasets.DatasetHandler;
import com.daltetra.dip.futures.DSSFuturePayloadUtils;
import com.daltetra.dip.futures.FuturePayload;
import com.daltetra.dip.futures.FutureResponse;
import com.daltetra.dip.futures.FutureService;
import com.daltetra.dip.futures.SimpleFutureThread;
import com.daltetra.dip.input.DatasetHandlerFactory;
import com.daltetra.dip.managedfolder.ManagedFolder;
import com.daltetra.dip.managedfolder.ManagedFolderHandler;
import com.daltetra.dip.metrics.Metric;
import com.daltetra.dip.metrics.MetricComputation;
import com.daltetra.dip.metrics.MetricComputer;
import com.daltetra.dip.metrics.MetricsComputationService;
import com.daltetra.dip.metrics.MetricsEngineDesc;
import com.daltetra.dip.metrics.probes.Probe;
import com.daltetra.dip.partitioning.Partition;
import com.daltetra.dip.security.AuthCtx;
import com.daltetra.dip.security.DSSAuthCtx;
import com.daltetra.dip.utils.JSON;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;
import com.google.gson.JsonSerializationContext;
import com.google.gson.reflect.TypeToken;

import java.lang.reflect.Type;
import java.util.List;
import java.util.Map;

public class BasicMetricsEngine implements MetricsEngine {

    /**
     * Run descriptor for this engine; the unmergeable flag lets a run opt out of being combined
     * with other runs.
     */
    public static class BasicMetricsEngineRun extends MetricsEngineRun {
        boolean unmergeable = false;

        public BasicMetricsEngineRun() {
            super(MetricsEngineDesc.BasicEngine);
        }

        public BasicMetricsEngineRun(double cost, List<MetricComputation> computations, int pass) {
            super(MetricsEngineDesc.BasicEngine, cost, computations, pass);
        }
       
        /**
         * Fluent setter that returns the same run, so it can be chained after a constructor.
         */
        public BasicMetricsEngineRun withUnmergeable(boolean unmergeable) {
            this.unmergeable = unmergeable;
            return this;
        }
        
        @Override
        protected MetricsEngineRun subset(double cost, List<MetricComputation> computations) {
            // The subset keeps the pass number but is built through the constructor, so its
            // unmergeable flag starts at false.
            return new BasicMetricsEngineRun(cost, computations, pass);
        }
        
        @Override
        public boolean canMergeWith(MetricsEngineRun other, int pendingComputationCount) {
            // Merging is refused if either side is unmergeable. A non-basic other run is judged
            // only by the parent rule.
            if (unmergeable || ((other instanceof BasicMetricsEngineRun) && ((BasicMetricsEngineRun)other).unmergeable))
                return false;
            else
                return super.canMergeWith(other, pendingComputationCount);
        }
    }
   
    /**
     * The constructors set exactly one of dataset or folder (with its handler); the other pair
     * stays null.
     */
    private final Dataset dataset;
    private final Partition partition;
    private final DatasetHandler datasetHandler;
    private final ManagedFolderHandler folderHandler;
    private final ManagedFolder folder;
    /**
     * Not final: it starts as the context's shared list and is filled lazily by getPartitions when
     * that list is null.
     */
    private List<Partition> partitions;
    private MetricsEngineDesc.MetricsEngineContext context;

    public static abstract class BasicMetricsEngineComputer extends MetricComputer.BasicEngineComputer {
        /**
         * Returns the metric's value as a string computed from what the callbacks expose; compute
         * stores it directly as the result.
         */
        public abstract String getAggregate(BasicMetricsEngineCallbacks callbacks, MetricComputation computation) throws Exception;
    }

    /**
     * Marker only: computers implementing it are run in a separate future rather than in the
     * calling thread.
     */
    public interface DangerousBasicMetricsEngineComputer {
    }

    public static interface BasicMetricsEngineCallbacks {
        public Dataset getDataset();
        public ManagedFolder getFolder();
        public Partition getPartition();
        public DatasetHandler getDatasetHandler();
        public ManagedFolderHandler getManagedFolderHandler();
        List<Partition> getPartitions() throws Exception;
    }

    /**
     * Carries no settings; both constructors accept it without reading it.
     */
    public static class BasicMetricsEngineConfig {

    }
    
    public BasicMetricsEngine(Dataset dataset, DatasetHandler datasetHandler, Partition partition, BasicMetricsEngineConfig config, MetricsEngineDesc.MetricsEngineContext context) {
        this.context = context;
        this.folder = null;
        this.folderHandler = null;
        this.dataset = dataset;
        this.datasetHandler = datasetHandler;
        this.partition = partition;
        // Seeding from the context lets a partition list already listed for that context be
        // reused; the context must be non-null here.
        this.partitions = context.partitions;
    }

    public BasicMetricsEngine(ManagedFolder folder, ManagedFolderHandler folderHandler, Partition partition, BasicMetricsEngineConfig config, MetricsEngineDesc.MetricsEngineContext context) {
        this.folder = folder;
        this.folderHandler = folderHandler;
        this.partition = partition;
        this.context = context;
        this.dataset = null;
        this.datasetHandler = null;
        this.partitions = context.partitions;
    }

    @Override
    public Map<Metric, String> compute(List<MetricComputation> computations, MetricsComputationService.MetricsEngineRunReport _report, FutureService futureService,
            AuthCtx authCtx, Map<String, String> alreadyComputed) throws Exception {

        // Callbacks read the engine's fields live, so a partition list loaded by one computation
        // is seen by the following ones.
        BasicMetricsEngineCallbacks callbacks = new BasicMetricsEngineCallbacks() {
            @Override
            public Dataset getDataset() {
                return dataset;
            }

            @Override
            public ManagedFolder getFolder() {
                return folder;
            }

            @Override
            public Partition getPartition() {
                return partition;
            }

            @Override
            public DatasetHandler getDatasetHandler() {
                return datasetHandler;
            }

            @Override
            public ManagedFolderHandler getManagedFolderHandler() {
                return folderHandler;
            }
            
            @Override
            public List<Partition> getPartitions() throws Exception {
                // The list is fetched at most once per engine, preferring the dataset handler. It
                // is written back to the context only when the context has none, so later engines
                // sharing that context skip the listing. With both handlers null, the result stays
                // null.
                if (partitions == null) {
                    if (datasetHandler != null) {
                        partitions = datasetHandler.listPartitions();
                        if (context != null && context.partitions == null)
                            context.partitions = partitions;
                    } else if (folderHandler != null) {
                        partitions = folderHandler.listPartitions();
                        if (context != null && context.partitions == null)
                            context.partitions = partitions;
                    }
                }
                return partitions;
            }
        };

        Map<Metric, String> metricsValues = Maps.newHashMap();
            
        for (MetricComputation computation : computations) {
            // Every computer handed to this engine must extend BasicMetricsEngineComputer, or the
            // cast throws.
            BasicMetricsEngineComputer computer = (BasicMetricsEngineComputer) computation.computer;
            if (computer instanceof DangerousBasicMetricsEngineComputer) {
                // The thread receives the dataset and partition but not the folder, and runs as
                // the context's user cast to DSSAuthCtx.
                BasicMetricsEngineComputationThread ft = new BasicMetricsEngineComputationThread((DSSAuthCtx) context.user, dataset, partition, computation);
                FutureResponse<MetricsComputationService.ValuedMetric> fr = futureService.runFuture(ft, 100, new TypeToken<FutureResponse<MetricsComputationService.ValuedMetric>>() {});
                // Blocks until the future finishes; the stored key and value come from the
                // future's result rather than from this computation.
                fr = futureService.waitForFinalResponse(fr);
                metricsValues.put(fr.result.metric, fr.result.value);
            } else {
                // Inline path: the computer works directly against this engine's callbacks.
                metricsValues.put(computation.metric, computer.getAggregate(callbacks, computation));
            }            
        }
        // Keyed by Metric, so if two computations produce the same metric, the later value
        // replaces the earlier.
        return metricsValues;
    }

    /**
     * Describes the work to the future service: a fixed action name, the dataset as target with
     * the "metrics" part, and a readable display name.
     */
    public static FuturePayload buildFuturePayload(Dataset dataset) {
        FuturePayload fp = new FuturePayload();
        fp.action = "metrics_dss_computation";
        fp.targets.add(DSSFuturePayloadUtils.forDataset(dataset).withPart("metrics"));
        fp.displayName = "Compute metrics using DSS engine on " + dataset.getFullName();
        return fp;
    }

    /**
     * Runs one dangerous computation for one dataset partition and returns the metric paired with
     * its value.
     */
    public static class BasicMetricsEngineComputationThread extends SimpleFutureThread<MetricsComputationService.ValuedMetric> {
        private final Dataset dataset;
        private final Partition partition;
        private final MetricComputation computation;
        private final FuturePayload futurePayload;

        static {
            // Registered when the class is initialised, so the thread can be written to JSON and
            // rebuilt from it.
            JSON.registerAdapter(BasicMetricsEngineComputationThread.class, new JSON.Adapter<BasicMetricsEngineComputationThread>() {
                @Override
                public BasicMetricsEngineComputationThread deserialize(JsonElement jsonElement, Type scriptType, JsonDeserializationContext ctx)
                throws JsonParseException {
                    JsonObject jsonObj = jsonElement.getAsJsonObject();
                    DSSAuthCtx owner = ctx.deserialize(jsonObj.get("owner"), DSSAuthCtx.class);
                    String datasetFullName = jsonObj.get("datasetFullName").getAsString();
                    SerializedDataset serializedDataset = ctx.deserialize(jsonObj.get("dataset"), SerializedDataset.class);
                    Dataset dataset = Dataset.fromSerialized(datasetFullName, serializedDataset);
                    String partitionId = jsonObj.get("partitionId").getAsString();
                    // A dataset with no partitioning schema gets the non-partitioned partition
                    // whatever id was stored.
                    Partition partition = dataset.getPartitioningSchema() != null ?
                            MetricsComputationService.makePartitionFromId(dataset.getPartitioningSchema(), partitionId) : Partition.newNP();
                    JsonObject computerObj = jsonObj.get("computer").getAsJsonObject();
                    String computerClassName = computerObj.get("computerClassName").getAsString();
                    BasicMetricsEngineComputer computer;
                    try {
                        // Only the class name is stored, so the computer is rebuilt through its
                        // no-argument constructor; a missing or non-instantiable class becomes a
                        // JsonParseException.
                        computer = (BasicMetricsEngineComputer) Class.forName(computerClassName).newInstance();
                    } catch (InstantiationException | IllegalAccessException | ClassNotFoundException e) {
                        throw new JsonParseException("Unknown computer class " + computerClassName, e);
                    }
                    Metric metric = ctx.deserialize(jsonObj.get("metric"), Metric.class);
                    Probe probe = ctx.deserialize(jsonObj.get("probe"), Probe.class);
                    // The rebuilt computation has cost 0.0, since only the metric value matters at
                    // this point.
                    MetricComputation computation = new MetricComputation(probe, computer, metric, 0.0);
                    BasicMetricsEngineComputationThread ft = new BasicMetricsEngineComputationThread(owner, dataset, partition, computation);
                    return ft;
                }

                @Override
                public JsonElement serialize(BasicMetricsEngineComputationThread ft, Type type,
                        JsonSerializationContext ctx) {
                    JsonObject ret = new JsonObject();
                    ret.add("owner", ctx.serialize(ft.owner));
                    ret.addProperty("datasetFullName", ft.dataset.getFullName());
                    ret.add("dataset", ctx.serialize(ft.dataset.serialize()));
                    // Written through the serialization context and read back with getAsString, so
                    // it must serialize as a JSON string.
                    ret.add("partitionId", ctx.serialize(ft.partition.id()));
                    JsonObject computerObj = new JsonObject();
                    // Records the computer's runtime class so deserialize can instantiate the same
                    // type.
                    computerObj.addProperty("computerClassName", ft.computation.computer.getClass().getName());
                    ret.add("computer", computerObj);
                    ret.add("metric", ctx.serialize(ft.computation.metric, Metric.class));
                    ret.add("probe", ctx.serialize(ft.computation.probe));
                    return ret;
                }
            });
        }        
        
        public BasicMetricsEngineComputationThread(DSSAuthCtx user, Dataset dataset, Partition partition, MetricComputation computation) {
            super(user);
            this.dataset = dataset;
            this.partition = partition;
            this.computation = computation;
            // Built once at construction from the dataset, so the dataset must be non-null.
            futurePayload = buildFuturePayload(dataset);
        }
        
        @Override
        public double getDangerosity() {
            return 1.0;
        }

        @Override
        protected MetricsComputationService.ValuedMetric compute() throws Exception {
            // A fresh handler is opened with the owner's identity and closed by try-with-resources
            // once the aggregate is returned.
            try (DatasetHandler datasetHandler = DatasetHandlerFactory.build(owner, dataset)) {
                final List<Partition> partitions = Lists.newArrayList();
                BasicMetricsEngineCallbacks callbacks = new BasicMetricsEngineCallbacks() {
                    @Override
                    public Dataset getDataset() {
                        return dataset;
                    }

                    @Override
                    public ManagedFolder getFolder() {
                        return null;
                    }

                    @Override
                    public Partition getPartition() {
                        return partition;
                    }

                    @Override
                    public DatasetHandler getDatasetHandler() {
                        return datasetHandler;
                    }
                    
                    @Override
                    public ManagedFolderHandler getManagedFolderHandler() {
                        return null;
                    }
                    
                    @Override
                    public List<Partition> getPartitions() throws Exception {
                        // Fills the local list on first use; an empty listing is retried on every
                        // call because the size stays 0.
                        if (partitions.size() == 0 && datasetHandler != null)
                            partitions.addAll(datasetHandler.listPartitions());
                        return partitions;
                    }
                };
                // Pairs the computation's metric with the aggregate; this is the result the engine
                // waits for.
                return new MetricsComputationService.ValuedMetric(computation.metric, ((BasicMetricsEngineComputer)computation.computer).getAggregate(callbacks, computation));
            }
        }

        @Override
        public FuturePayload getPayload() {
            return futurePayload;
        }
    }
}

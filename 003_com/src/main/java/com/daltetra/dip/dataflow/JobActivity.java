/*
 * Represents one schedulable unit of a job that wraps a RunnableSubgraph, or no subgraph for the
 * root, and tracks its dependencies, lifecycle state, timers, first failure, warnings and the
 * reason it must run. initStatus builds a SerializedJobActivityStatus once from the subgraph's
 * sources and targets. getStatus refreshes the live fields on that same object each time it is
 * called. The fill*, set* and get*Status methods read or change entries inside that status, so
 * initStatus (directly or through getStatus) must run before them. getSerialized gives the static
 * definition, including dependency ids and the required reason set by the setRequired* methods.
 */
package com.daltetra.dip.dataflow;

import com.daltetra.common.server.APIError;
import com.daltetra.common.server.SerializedError;
import com.daltetra.dip.DKUApp;
import com.daltetra.dip.activity.ConnectionTasksService;
import com.daltetra.dip.coremodel.Dataset;
import com.daltetra.dip.coremodel.InfoMessage;
import com.daltetra.dip.dao.DatasetsDAO;
import com.daltetra.dip.dataflow.graph.FlowComputable;
import com.daltetra.dip.dataflow.graph.FlowDataset;
import com.daltetra.dip.dataflow.graph.FlowManagedFolder;
import com.daltetra.dip.dataflow.graph.FlowModelEvaluationStore;
import com.daltetra.dip.dataflow.graph.FlowRecipe;
import com.daltetra.dip.dataflow.graph.FlowSavedModel;
import com.daltetra.dip.dataflow.jobrunner.SerializedJobActivity;
import com.daltetra.dip.dataflow.jobrunner.status.SerializedJobActivityStatus;
import com.daltetra.dip.dataflow.pipeline.AbstractPipelineRunnableSubgraph;
import com.daltetra.dip.datasets.DatasetHandler;
import com.daltetra.dip.datasets.fs.AbstractFSDatasetHandler;
import com.daltetra.dip.exceptions.CodedException;
import com.daltetra.dip.exceptions.DKUSecurityException;
import com.daltetra.dip.exceptions.DataStoreIOException;
import com.daltetra.dip.input.DatasetHandlerFactory;
import com.daltetra.dip.partitioning.FilePartitioner;
import com.daltetra.dip.partitioning.Partition;
import com.daltetra.dip.transactions.TransactionContext;
import com.daltetra.dip.transactions.ifaces.RWTransactionRef;
import com.daltetra.dip.util.DatasetLocUtils;
import com.daltetra.dip.utils.ErrorContext;
import com.daltetra.dip.warnings.WarningsContext;
import com.google.gson.JsonObject;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.apache.log4j.Logger;

public class JobActivity {

    /**
     * Type recorded for "why" a particular activity is required to be run.
     */
    public static enum RequiredReasonType {
        /** Activity was not forced but has dependencies that make it required */
        HAS_REQUIRED_DEPS,
        /** Activity was forced (recursive) to be rebuilt */
        FORCED_RECURSIVE_BUILD,
        /** Activity was forced to be rebuilt since it is the target of a non-recursive build */
        NON_RECURSIVE_FORCED_BUILD,
        /** Activity has never been executed, ever */
        NEVER_EXECUTED,
        /** Target dataset settings have changed since last build */
        TARGET_DATASET_SETTINGS_HAVE_CHANGED,
        /** Recipe has changed since last build */
        RECIPE_HAS_CHANGED,
        /** A source dataset partition has changed since last build */
        SOURCE_DATASET_HAS_CHANGED,
        /** Source data is considered out of date */
        SOURCE_DATA_OUT_OF_DATE;
    }

    /**
     * Holder for the SQL and Hive runs an activity starts, which getStatus exposes as is. Only the
     * add methods synchronize on this holder; the lists are public fields.
     */
    public static class RecipeRunningThings {
        public List<ConnectionTasksService.SQLQueryRun> sql = new ArrayList<ConnectionTasksService.SQLQueryRun>();
        public List<ConnectionTasksService.HiveRun> hive = new ArrayList<ConnectionTasksService.HiveRun>();
        /**
         * Appends an empty HiveRun and returns it, so the caller can fill its fields in place
         * while the run goes on.
         */
        public synchronized ConnectionTasksService.HiveRun addHive() {
            ConnectionTasksService.HiveRun rrh = new ConnectionTasksService.HiveRun();
            hive.add(rrh);
            return rrh;
        }
        /**
         * Stamps the start time in epoch milliseconds and the connection before appending, so the
         * entry is complete as soon as it is visible in the list.
         */
        public synchronized ConnectionTasksService.SQLQueryRun addSQL(String connection) {
            ConnectionTasksService.SQLQueryRun rrh = new ConnectionTasksService.SQLQueryRun();
            rrh.startedOn = System.currentTimeMillis();
            rrh.connection = connection;
            sql.add(rrh);
            return rrh;
        }
    }

    /**
     * Which fields are filled depends on type: for example RECIPE_HAS_CHANGED sets only
     * previousRecordTime and previousRecordJobId, so targetFullName, sourceFullName and
     * sourcePartition stay null and times not set stay 0.
     */
    public static class RequiredReason {
        RequiredReasonType type;
        String targetFullName;
        String sourceFullName;
        String sourcePartition;
        long previousRecordTime;
        String previousRecordJobId;
    }

    /**
     * stopTimers fills the three time fields with millisecond totals taken from the activity
     * timers.
     */
    public static class ActivityRunSummary {
        public String activityId;
        public String state;
        public String failureCode;
        public String activityType;
        public String requiredReasonType;
        public String engineType;
        public Boolean engineIsFallbackFromSpark;
        public String containerConfType;
        public Long totalTime;
        public Long preparingTime;
        public Long waitingTime;
        public Long runningTime;
    }

    public ActivityRunSummary runSummary = new ActivityRunSummary();

    /**
     * This flag lets the JobRunner know that it should be able to skip this job activity if some of its outputs, but not all, are unbuildable
     */
    public boolean skipExplicitOrWriteProtected = false;

    /**
     * Gives "ROOT" when there is no subgraph. getSerialized relies on this, because it handles a
     * null subgraph while the status methods do not.
     */
    public String id() {
        if (subgraph == null) return "ROOT";
        return subgraph.id();
    }

    public RunnableSubgraph getSubgraph() {
        return subgraph;
    }

    /**
     * Null until initStatus runs, and after that never replaced, so every caller of getStatus
     * shares and sees the same mutable object.
     */
    private SerializedJobActivityStatus status;
    private RunnableSubgraph subgraph;

    /**
     * subgraph may be null only for the root activity; the status-building methods dereference it
     * without a check.
     */
    public JobActivity(RunnableSubgraph subgraph) {
        this.subgraph = subgraph;
    }

    public boolean topLevelActivity;

    /**
     * A pruned activity means that the particular activity is not going to be run as part of the job, and any activity depending on output of this one should
     * fail.
     */
    public boolean pruned;

    /**
     * getStatus converts this into a SerializedError each time the status is read.
     */
    public Throwable firstFailure;
    /**
     * Reported in the status as runningManagedThreads.
     */
    public int aliveThreads;
    /**
     * An endTime of 0 means not finished: getStatus computes totalTime only when endTime is
     * non-zero.
     */
    public long startTime, endTime;

    public ActivityState state = ActivityState.NOT_STARTED;

    public WarningsContext warnContext = new WarningsContext();
    /**
     * Only their ids are kept when the activity is serialized.
     */
    public List<JobActivity> dependencies = new ArrayList<JobActivity>();

    /**
     * Runtime information from the activity while it is running, used to build the status page
     */
    public RecipeRunningThings runningThings = new RecipeRunningThings();

    public RequiredReason requiredReason;

    /**
     * Appends to any dependencies already present rather than replacing them, and keeps
     * duplicates; it returns this so it can be chained after the constructor.
     */
    public JobActivity withDependencies(List<JobActivity> dependencies) {
        this.dependencies.addAll(dependencies);
        return this;
    }

    /**
     * Synchronized and idempotent: the first call builds the status and later calls return at
     * once. Sources and targets are therefore snapshotted from the subgraph a single time. The
     * subgraph must be non-null.
     */
    public synchronized void initStatus() {
        if (status != null) return;

        status = new SerializedJobActivityStatus();
        status.activityId = id();
        status.def = getSerialized();
        status.skipExplicitOrWriteProtected = skipExplicitOrWriteProtected;

        if (subgraph instanceof RecipeRunnableSubgraph) {
            status.activityType = SerializedJobActivityStatus.ActivityType.RECIPE;
            status.recipeProjectKey = ((RecipeRunnableSubgraph) subgraph).getRecipe().getProjectKey();
            status.recipeType = ((RecipeRunnableSubgraph) subgraph).getRecipe().getModel().type;
            status.recipeName = subgraph.getName();
        } else if (subgraph instanceof AbstractPipelineRunnableSubgraph) {
            AbstractPipelineRunnableSubgraph pipelineRunnableSubgraph = (AbstractPipelineRunnableSubgraph) subgraph;
            status.activityType = pipelineRunnableSubgraph.getActivityType();
            for (JobActivity subActivity : pipelineRunnableSubgraph.getAllIncludedActivitiesWithRoot()) {
                if (subActivity.getSubgraph() instanceof RecipeRunnableSubgraph) {
                    RecipeRunnableSubgraph subRecipe = (RecipeRunnableSubgraph) subActivity.getSubgraph();
                    SerializedJobActivityStatus.PipelineRecipe pr = new SerializedJobActivityStatus.PipelineRecipe();
                    pr.activityId = subActivity.id();
                    pr.recipeProjectKey = subRecipe.getRecipe().getProjectKey();
                    pr.recipeName = subRecipe.getRecipe().getName();
                    pr.recipeType = subRecipe.getRecipe().getModel().type;
                    // Only the first target is used for outputPartition, and it is cast to
                    // FlowDataset; when the sub-recipe has no target datasets the field is left
                    // unset.
                    if (subActivity.getSubgraph().getTargetsDatasets().size() > 0) {
                        FlowDataset firstTargetDataset = (FlowDataset) subActivity.getSubgraph().getTargetsDatasets().get(0);
                        pr.outputPartition = subRecipe.getTargetPartition(firstTargetDataset).id();
                    }
                    status.pipelineRecipes.add(pr);
                }
            }
        }

        // Each source starts with its partitions listed by id only; fillSourceTotalSizes and
        // setAllSourcesCompletelyRead fill the counters later.
        for (FlowComputable input : subgraph.getSources()) {
            SerializedJobActivityStatus.SerializedSourceDS source = new SerializedJobActivityStatus.SerializedSourceDS();
            source.type = input.getType();
            source.id = input.getFullId();
            for (Partition partition : subgraph.getSourcePartitions(input)) {
                SerializedJobActivityStatus.SourcePartitionStats partitionStats = new SerializedJobActivityStatus.SourcePartitionStats();
                partitionStats.id = partition.id();
                source.partitions.add(partitionStats);
            }
            status.sources.add(source);
        }

        for (FlowComputable target : subgraph.getTargets()) {
            SerializedJobActivityStatus.SerializedTargetDS targetST = new SerializedJobActivityStatus.SerializedTargetDS();
            targetST.type = target.getType();
            targetST.id = target.getFullId();
            // Only saved models, managed folders and model evaluation stores get a label here;
            // dataset targets keep no label.
            if (target instanceof FlowSavedModel) {
                targetST.label = ((FlowSavedModel) target).getSavedModel().name;
            } else if (target instanceof FlowManagedFolder) {
                targetST.label = ((FlowManagedFolder) target).getManagedFolder().name;
            } else if (target instanceof FlowModelEvaluationStore) {
                targetST.label = ((FlowModelEvaluationStore) target).getModelEvaluationStore().name;
            }
            // Each target carries exactly one partition entry, which setTargetWrittenData and
            // fillTargetWrittenSizes later update.
            targetST.partition = new SerializedJobActivityStatus.TargetPartitionStats();
            targetST.partition.id = subgraph.getTargetPartition(target).id();
            status.targets.add(targetST);
        }

    }

    /**
     * A recipe returns its own model variables, and a pipeline returns those of its root recipe.
     * In any other case, including a pipeline whose root is not a recipe, it logs a warning and
     * returns a new empty JsonObject.
     */
    public JsonObject getActivitySpecificVariables() {
        if (subgraph instanceof RecipeRunnableSubgraph){
            return ((RecipeRunnableSubgraph) subgraph).getRecipe().getModel().variables;
        }else if (subgraph instanceof AbstractPipelineRunnableSubgraph){
            AbstractPipelineRunnableSubgraph pipelineRunnableSubgraph = (AbstractPipelineRunnableSubgraph) subgraph;
            JobActivity root = pipelineRunnableSubgraph.getRoot();
            if (root.subgraph instanceof RecipeRunnableSubgraph) {
                return ((RecipeRunnableSubgraph) root.subgraph).getRecipe().getModel().variables;
            }else{
                logger.warn("Root of a pipeline subgraph is not a recipe but "+root.subgraph);
            }
        }
        logger.warn("Did not know how to return variables for subgraph of class "+subgraph.getClass());
        return new JsonObject();
    }

    /**
     * Works for the root activity as well: with a null subgraph the result holds only the id, the
     * dependency ids and the required reason.
     */
    public SerializedJobActivity getSerialized() {

        SerializedJobActivity sja = new SerializedJobActivity();
        sja.activityId = id();
        if (subgraph != null) {
            for (FlowRecipe recipe : subgraph.listRecipes()) {
                SerializedJobActivity.Recipe sjaRecipe = new SerializedJobActivity.Recipe();
                sjaRecipe.projectKey = recipe.getProjectKey();
                sjaRecipe.name = recipe.getName();
                sjaRecipe.type = recipe.getModel().type;
                sja.recipes.add(sjaRecipe);
            }
            // The single-recipe fields are filled from the first recipe
            if (!sja.recipes.isEmpty()) {
                SerializedJobActivity.Recipe recipe = sja.recipes.get(0);
                sja.recipeProjectKey = recipe.projectKey;
                sja.recipeName = recipe.name;
                sja.recipeType = recipe.type;
            }

            for (FlowComputable input : subgraph.getSources()) {
                SerializedJobActivity.Source src = new SerializedJobActivity.Source();
                // The project key and the dataset name are both split out of the full id of the
                // computable.
                src.projectKey = DatasetLocUtils.resolveFull(input.getFullId()).getProjectKey();
                src.datasetName = DatasetLocUtils.resolveFull(input.getFullId()).getName();
                for (Partition partition : subgraph.getSourcePartitions(input)) {
                    src.partitionIds.add(partition.id());
                }
                sja.sources.add(src);
            }

            for (FlowComputable target : subgraph.getTargets()) {
                SerializedJobActivity.Target tgt = new SerializedJobActivity.Target();
                tgt.projectKey = DatasetLocUtils.resolveFull(target.getFullId()).getProjectKey();
                tgt.datasetName = DatasetLocUtils.resolveFull(target.getFullId()).getName();
                tgt.partitionId = subgraph.getTargetPartition(target).id();
                sja.targets.add(tgt);
            }
        }

        for (JobActivity dep: dependencies) {
            sja.dependencies.add(dep.id());
        }
        // The RequiredReason object is shared with the serialized form, not copied.
        sja.requiredReason = requiredReason;

        return sja;
    }

    /**
     * Refreshes the live fields on the shared status at each call. Timer values include any
     * interval still counting, so repeated calls while the activity runs give growing times.
     */
    public SerializedJobActivityStatus getStatus() {
        assert this.subgraph != null;
        this.initStatus();
        assert this.status != null;
        status.runningTime = this.runningTimer.snapshot();
        status.waitingTime = this.waitingTimer.snapshot();
        status.preparingTime = this.preparingTimer.snapshot();
        status.state = this.state;
        status.endTime = this.endTime;
        status.startTime = this.startTime;
        // Example: startTime 1000 and endTime 4500 give totalTime 3500; while endTime is 0 the
        // earlier totalTime, if any, stays as it was.
        if (this.endTime != 0)
            status.totalTime = this.endTime - this.startTime;
        status.runningManagedThreads = this.aliveThreads;
        status.warnings = warnContext.getOutput();
        if (this.firstFailure != null) {
            // An error that already carries a SerializedError is reused as is; any other throwable
            // is wrapped in a new SerializedError on every call.
            if (this.firstFailure instanceof APIError.SerializedErrorException) {
                status.firstFailure = ((APIError.SerializedErrorException) this.firstFailure).error;
            } else {
                status.firstFailure = new SerializedError(this.firstFailure, true);
            }
        }

        status.runningThings = this.runningThings;

        return status;
    }

    /**
     * Linear search by full id. A missing id throws java.lang.Error, which handlers that catch
     * only Exception will not stop.
     */
    public SerializedJobActivityStatus.SerializedSourceDS getSourceStatus(String computableId) {
        assert this.status != null;
        for (SerializedJobActivityStatus.SerializedSourceDS ds : status.sources) {
            if (ds.id.equals(computableId))
                return ds;
        }
        throw new Error("Source status not found for " + computableId);
    }

    /**
     * Same lookup over targets, with the same Error when there is no match.
     */
    public SerializedJobActivityStatus.SerializedTargetDS getTargetStatus(String computableId) {
        assert this.status != null;
        for (SerializedJobActivityStatus.SerializedTargetDS ds : status.targets) {
            if (ds.id.equals(computableId))
                return ds;
        }
        throw new Error("Target status not found for " + computableId);
    }

    /**
     * Does nothing unless the dku.jobs.fillSourceSizesInStatus parameter is true (the default is
     * false). Only dataset sources are sized, and only through file-system handlers, whose file
     * count and total size are written per source partition. Any other handler leaves the counts
     * untouched.
     */
    public void fillSourceTotalSizes(DatasetsDAO dao) throws IOException, InterruptedException, DKUSecurityException, CodedException {
        if (!DKUApp.getParams().getBoolParam("dku.jobs.fillSourceSizesInStatus", false)) {
            return;
        }
        logger.debug("Filling source sizes");
        assert this.status != null;
        for (SerializedJobActivityStatus.SerializedSourceDS source : status.sources) {
            switch (source.type) {
            case DATASET:
                // Needs a write transaction in the current context, because the handler is built
                // for that transaction's user.
                RWTransactionRef rwt = TransactionContext.retrieveWrite();
                FlowDataset input = this.subgraph.getSourceDataset(source.id);
                DatasetHandler dh = null;
                try {
                    dh = DatasetHandlerFactory.build(rwt.getUser(), input.getMandatory(dao));
                } catch (Exception e) {
                    // If the handler cannot be built for any reason, this source is skipped
                    // silently and keeps unfilled stats.
                    continue;
                }
                try {
                    for (Partition partition : this.subgraph.getSourcePartitions(input)) {
                        SerializedJobActivityStatus.SourcePartitionStats partitionStats = null;
                        // Matches the subgraph partition to the entry that initStatus created with
                        // the same id.
                        for (SerializedJobActivityStatus.SourcePartitionStats stats : source.partitions) {
                            if (stats.id.equals(partition.id())) {
                                partitionStats = stats;
                                break;
                            }
                        }

                        if (dh instanceof AbstractFSDatasetHandler) {
                            // Every partition is expected to have an entry from initStatus; a
                            // mismatch fails the whole call with an IllegalArgumentException.
                            if (partitionStats == null) {
                                throw ErrorContext.iae("Source partition stats not found for:" + partition.id());
                            }
                            try {
                                source.statsType = SerializedJobActivityStatus.SourceStatsType.FILES_WITHOUT_PROGRESS;
                                AbstractFSDatasetHandler fsdh = (AbstractFSDatasetHandler) dh;
                                // Example: a partition that resolves to 3 files of 1000, 2000 and
                                // 500 bytes gets totalFiles 3 and totalSize 3500. A storage error
                                // here only logs a warning and moves on to the next partition.
                                FilePartitioner.ResolvedFilesFilterResult res = fsdh.getRequiredFiles(partition);
                                partitionStats.totalFiles = res.getAllPaths().size();
                                partitionStats.totalSize = res.getTotalSize();
                            } catch (DataStoreIOException e) {
                                logger.warn("Failed to fill source size " + input.getFullId() + " / " + partition.id(), e);
                            }
                        }
                    }
                } finally {
                    // Closes the handler even when the partition loop throws.
                    dh.close();
                }
                // Goes on to the next source, so control never reaches the streaming case below.
                continue;
            case STREAMING_ENDPOINT:
                throw new Error("shouldn't be building a streaming endpoint");
            default:
                break;
            }
        }
        logger.debug("Done filling source sizes");
    }

    /**
     * Does nothing unless dku.jobs.fillTargetSizesInStatus is true. For each readable dataset
     * target stored on a file system, it replaces the written file count and byte count with what
     * the target partition holds now. Other target types are skipped.
     */
    public void fillTargetWrittenSizes(DatasetsDAO dao) throws IOException, InterruptedException, DKUSecurityException, CodedException {
        if (!DKUApp.getParams().getBoolParam("dku.jobs.fillTargetSizesInStatus", false)) {
            return;
        }
        for (SerializedJobActivityStatus.SerializedTargetDS targetDS : status.targets) {
            switch (targetDS.type) {
            case DATASET:
                FlowDataset output = this.subgraph.getTargetDataset(targetDS.id);
                Dataset dataset = output.getMandatory(dao);
                // Datasets whose handler meta says they are not readable are skipped before any
                // handler is built.
                if (!DatasetHandlerFactory.getMeta(dataset).isReadable()) {
                    continue;
                }
                RWTransactionRef rwt = TransactionContext.retrieveWrite();
                // try-with-resources closes the handler whether sizing succeeds or throws.
                try (DatasetHandler dh = DatasetHandlerFactory.build(rwt.getUser(), output.getMandatory(dao))) {
                    if (dh.getMeta().isFS()) {
                        try {
                            AbstractFSDatasetHandler fsdh = (AbstractFSDatasetHandler) dh;
                            // A storage error while listing files only logs a warning, so the
                            // target keeps any counters set earlier, for example by
                            // setTargetWrittenData.
                            FilePartitioner.ResolvedFilesFilterResult res = fsdh.getRequiredFiles(this.subgraph.getTargetPartition(output));
                            targetDS.partition.writtenFiles = res.getAllPaths().size();
                            targetDS.partition.writtenBytes = res.getTotalSize();
                        } catch (DataStoreIOException e) {
                            logger.warn("Failed to fill written size for " + output.getFullId(), e);
                        }
                    }
                }
                break;
            default:
                break;
            }
        }

    }

    /**
     * Sets the read counters to the totals only where a total is known and positive. Example:
     * totalSize 2048 gives readBytes 2048, while a totalRecords of 0 leaves readRecords unchanged.
     */
    public void setAllSourcesCompletelyRead() {
        for (SerializedJobActivityStatus.SerializedSourceDS source : status.sources) {
            for (SerializedJobActivityStatus.SourcePartitionStats sps : source.partitions) {
                if (sps.totalRecords > 0)
                    sps.readRecords = sps.totalRecords;
                if (sps.totalSize > 0)
                    sps.readBytes = sps.totalSize;
            }
        }
    }

    /**
     * Overwrites the written counters of each target whose id matches; when no id matches, the
     * call changes nothing and reports nothing.
     */
    public void setTargetWrittenData(String targetDatasetFullName, int files, long bytes, long records) {
        for (SerializedJobActivityStatus.SerializedTargetDS targetST : status.targets) {
            if (targetST.id.equals(targetDatasetFullName)) {
                targetST.partition.writtenFiles = files;
                targetST.partition.writtenBytes = bytes;
                targetST.partition.writtenRecords = records;
            }
        }
    }

    /**
     * Adds up milliseconds over several start/stop intervals. Example: start at 1000 and stop at
     * 1500 adds 500; start again at 2000 and a snapshot at 2300 returns 800.
     */
    private static class ActivityTimer {
        long accumulated;
        boolean counting;
        long countingStartTime;

        /**
         * Calling start while already counting resets the interval start, so the time since the
         * earlier start is not added.
         */
        synchronized void start() {
            counting = true;
            countingStartTime = System.currentTimeMillis();
        }

        /**
         * Does nothing when not counting, so stopTimers can stop all three timers whatever their
         * state.
         */
        synchronized void stop() {
            if (counting) {
                counting = false;
                accumulated += System.currentTimeMillis() - countingStartTime;
                countingStartTime = 0;
            }
        }

        /**
         * Adds the interval still in progress without ending it.
         */
        synchronized long snapshot() {
            if (counting)
                return accumulated + (System.currentTimeMillis() - countingStartTime);
            return accumulated;
        }
    }

    ActivityTimer preparingTimer = new ActivityTimer();
    ActivityTimer runningTimer = new ActivityTimer();
    ActivityTimer waitingTimer = new ActivityTimer();

    /**
     * Stops all timers before copying their totals, so the summary holds settled values rather
     * than values still counting.
     */
    public void stopTimers() {
        preparingTimer.stop();
        runningTimer.stop();
        waitingTimer.stop();
        runSummary.preparingTime = preparingTimer.snapshot();
        runSummary.waitingTime = waitingTimer.snapshot();
        runSummary.runningTime = runningTimer.snapshot();
    }

    /**
     * Changes only the text and clears the message code; the detailed state and the timers are
     * left as they were.
     */
    public void setStatusMessage(String message) {
        status.messageCode = null;
        status.message = message;
    }

    /**
     * Stops every timer first and then starts only the one that matches the new state, so time
     * moves from one category to the next. Example: PREPARING then ACTIVE stops the preparing
     * timer and starts the running one. A null state or any other state leaves all timers stopped.
     * Because stopTimers runs, each call also refreshes the run summary times.
     */
    public void setStatusMessage(SerializedJobActivityStatus.DetailedActivityState state, InfoMessage.MessageCode code, String message) {
        stopTimers();
        if (state != null) {
            switch (state) {
            case ACTIVE:
                runningTimer.start();
                break;
            case PREPARING:
                preparingTimer.start();
                break;
            case WAITING_RESOURCES:
                waitingTimer.start();
                break;
            default:
                break;
            }
        }
        status.detailedState = state;
        if (code != null) {
            status.messageCode = code.getCode();
        } else {
            status.messageCode = null;
        }
        status.message = message;
    }

    // **** Required reason logic ****

    public void setRequiredNonRecursiveForcedBuild() {
        // Each setter replaces the whole RequiredReason, so the last call wins and fields set by
        // an earlier reason do not carry over.
        this.requiredReason = new RequiredReason();
        this.requiredReason.type = RequiredReasonType.NON_RECURSIVE_FORCED_BUILD;
    }
    public void setRequiredRecursiveForcedBuild() {
        this.requiredReason = new RequiredReason();
        this.requiredReason.type = RequiredReasonType.FORCED_RECURSIVE_BUILD;
    }
    public void setRequiredForDeps() {
        this.requiredReason = new RequiredReason();
        this.requiredReason.type = RequiredReasonType.HAS_REQUIRED_DEPS;
    }
    public void setRequiredNeverExecuted() {
        this.requiredReason = new RequiredReason();
        this.requiredReason.type = RequiredReasonType.NEVER_EXECUTED;
    }
    /**
     * Records which target's settings changed and the time and job id of the previous build record
     * it was compared with.
     */
    public void setRequiredTargetSettingsChanged(String targetFullName, long previousRecordTime, String previousRecordJobId) {
        this.requiredReason = new RequiredReason();
        this.requiredReason.type = RequiredReasonType.TARGET_DATASET_SETTINGS_HAVE_CHANGED;
        this.requiredReason.targetFullName = targetFullName;
        this.requiredReason.previousRecordTime = previousRecordTime;
        this.requiredReason.previousRecordJobId = previousRecordJobId;
    }
    public void setRequiredRecipeChanged(long previousRecordTime, String previousRecordJobId) {
        this.requiredReason = new RequiredReason();
        this.requiredReason.type = RequiredReasonType.RECIPE_HAS_CHANGED;
        this.requiredReason.previousRecordTime = previousRecordTime;
        this.requiredReason.previousRecordJobId = previousRecordJobId;
    }
    /**
     * Records the source and the partition that changed, together with the previous record it was
     * compared with.
     */
    public void setRequiredSourceChanged(String sourceFullName, String sourcePartition, long previousRecordTime, String previousRecordJobId) {
        this.requiredReason = new RequiredReason();
        this.requiredReason.type = RequiredReasonType.SOURCE_DATASET_HAS_CHANGED;
        this.requiredReason.sourceFullName = sourceFullName;
        this.requiredReason.sourcePartition = sourcePartition;
        this.requiredReason.previousRecordTime = previousRecordTime;
        this.requiredReason.previousRecordJobId = previousRecordJobId;
    }
    public void setRequiredSourceOutOfDate(long previousRecordTime, String previousRecordJobId) {
        this.requiredReason = new RequiredReason();
        this.requiredReason.type = RequiredReasonType.SOURCE_DATA_OUT_OF_DATE;
        this.requiredReason.previousRecordTime = previousRecordTime;
        this.requiredReason.previousRecordJobId = previousRecordJobId;
    }


    /**
     * Shared by all instances; it logs the variable and source-size fallbacks above.
     */
    private static Logger logger = Logger.getLogger("dku.job.activity");
}

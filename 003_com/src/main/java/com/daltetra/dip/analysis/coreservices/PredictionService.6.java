package com.daltetra.dip.analysis.coreservices;

import static com.daltetra.dip.DSSMetrics.timeCtx;

import com.daltetra.common.server.APIError;
import com.daltetra.dip.DSSMetrics;
import com.daltetra.dip.DSSMetrics.TimeCtx;
import com.daltetra.dip.analysis.coreservices.MLBaseService.MLTaskWorkThread;
import com.daltetra.dip.analysis.coreservices.MLBaseService.QueuedSessionMetadata;
import com.daltetra.dip.analysis.ml.DKUMLUtils;
import com.daltetra.dip.analysis.ml.FullModelId;
import com.daltetra.dip.analysis.ml.MLPaths;
import com.daltetra.dip.analysis.ml.MLTaskHandler;
import com.daltetra.dip.analysis.ml.MLTaskLoc;
import com.daltetra.dip.analysis.ml.prediction.PredictionResultsReader;
import com.daltetra.dip.analysis.ml.prediction.guess.PredictionGuesser;
import com.daltetra.dip.analysis.ml.shared.AnalysisRetrainWorkSetPreparator;
import com.daltetra.dip.analysis.ml.shared.AnalysisWorkSetPreparator;
import com.daltetra.dip.analysis.ml.shared.EvaluationLabelsHelper;
import com.daltetra.dip.analysis.model.GuessStatus;
import com.daltetra.dip.analysis.model.GuessStatus.GuessState;
import com.daltetra.dip.analysis.model.MLTask;
import com.daltetra.dip.analysis.model.MLTask.MLTaskType;
import com.daltetra.dip.analysis.model.ModelTrainInfo;
import com.daltetra.dip.analysis.model.ModelTrainInfo.ModelTrainState;
import com.daltetra.dip.analysis.model.core.AnalysisCoreParams;
import com.daltetra.dip.analysis.model.core.ModelUserMeta;
import com.daltetra.dip.analysis.model.prediction.CausalPredictionModelDetails;
import com.daltetra.dip.analysis.model.prediction.ClassicalPredictionModelDetails;
import com.daltetra.dip.analysis.model.prediction.DeepHubPredictionModelDetails;
import com.daltetra.dip.analysis.model.prediction.MultiTargetRegressionModelDetails;
import com.daltetra.dip.analysis.model.prediction.PredictionMLTask;
import com.daltetra.dip.analysis.model.prediction.PredictionMLTask.PredictionType;
import com.daltetra.dip.analysis.model.prediction.PredictionMLTaskStatus;
import com.daltetra.dip.analysis.model.prediction.PredictionModelDetails;
import com.daltetra.dip.analysis.model.prediction.PredictionModelSnippetData;
import com.daltetra.dip.analysis.model.prediction.SingleTargetPredictionMLTask;
import com.daltetra.dip.analysis.model.prediction.TimeseriesForecastingModelDetails;
import com.daltetra.dip.coremodel.SerializedDataset;
import com.daltetra.dip.dao.DatasetsDAO;
import com.daltetra.dip.distributed.metrics.ContainerUsageMetrics;
import com.daltetra.dip.futures.FutureAborter;
import com.daltetra.dip.futures.FutureAborter.AutoCloseableAbortHook;
import com.daltetra.dip.futures.FuturePayload;
import com.daltetra.dip.security.AuthCtx;
import com.daltetra.dip.security.DSSAuthCtx;
import com.daltetra.dip.server.notifications.backend.MLTaskStateChangedEvent;
import com.daltetra.dip.server.services.PubSubService;
import com.daltetra.dip.server.services.TransactionService;
import com.daltetra.dip.transactions.ifaces.RWTransaction;
import com.daltetra.dip.transactions.ifaces.Transaction;
import com.daltetra.dip.util.AnyLoc;
import com.daltetra.dip.utils.DKUFileUtils;
import com.daltetra.dip.utils.DKULogger;
import com.daltetra.dip.utils.ErrorContext;
import com.daltetra.dip.utils.ErrorContext.ACNDC;
import com.daltetra.dip.utils.JSON;
import com.daltetra.dss.shadelib.org.apache.commons.io.FileUtils;
import com.google.common.collect.Lists;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import org.jspecify.annotations.Nullable;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class PredictionService {
    @Autowired private AnalysisCRUDService crudService;
    @Autowired private TransactionService transactionService;
    @Autowired private MLBaseService mlBaseService;
    @Autowired private PubSubService pubSub;
    @Autowired private DatasetsDAO datasetsDAO;
    @Autowired private TrainingSessionDetailsService trainingSessionDetailsService;

    private static final DKULogger logger = DKULogger.getLogger("dku.analysis.prediction");

    public void enqueueSession(AuthCtx user, AnalysisCoreParams cp, MLTaskLoc loc, PredictionMLTask task, boolean pauseQueue, String userSessionName, String userSessionDescription, Boolean forceRefresh) throws Exception {
        // Checked before any session id or folder is allocated, so a refused request leaves
        // nothing on disk.
        mlBaseService.failIfWorking(loc, true);

        String sessionId = mlBaseService.getNextSessionIdAndCreateSessionFolder(loc);

        DKUMLUtils.dumpParamsOnDisk(cp, loc, task, sessionId);

        try {
            QueuedSessionMetadata queuedSessionMetadata = new QueuedSessionMetadata();
            queuedSessionMetadata.userSessionName=userSessionName;
            queuedSessionMetadata.userSessionDescription=userSessionDescription;
            queuedSessionMetadata.forceSplitRefresh=forceRefresh;
            queuedSessionMetadata.sessionOwner=user.getIdentifier();
            JSON.prettyToFile(queuedSessionMetadata, new File(loc.getSessionFolder(sessionId), "queue_info.json"));
        } catch (IOException e) {
            logger.error("Failed to mark session as queued", e);
        }

        // The session stays enqueued; only the queue's running state is switched off.
        if (pauseQueue) {
            mlBaseService.setQueueState(loc, false);
        }
    }

    public String trainQueue(AnalysisCoreParams cp, MLTaskLoc loc) throws Exception {
        // While training is running the queue is left untouched and null is returned, the same
        // result as an empty queue.
        if (mlBaseService.isTraining(loc)) {
            return null;
        }
        String nextSessionId = mlBaseService.getNextQueuedSessionId(loc);
        PredictionMLTask task = null;
        if (nextSessionId != null) {
            try (Transaction t = transactionService.beginRead()) {
                task = crudService.getPMLSessionTask(loc, nextSessionId, false);
            } catch(Exception e) {
                logger.info("Failed to get ML task", e);
            }

            if (task != null) {
                QueuedSessionMetadata queuedSessionMetadata = new QueuedSessionMetadata();
                // Remove the queue_info
                try {
                    File sessionFolder = loc.getSessionFolder(nextSessionId);
                    File queueInfoFile = new File(sessionFolder, "queue_info.json");
                    // If reading the file fails, the delete below is skipped and the metadata
                    // stays a fresh default object, so owner, name, description and
                    // forceSplitRefresh are all null from here on.
                    queuedSessionMetadata = JSON.parseFile(queueInfoFile, QueuedSessionMetadata.class);
                    DKUFileUtils.delete(queueInfoFile);
                } catch(IOException e) {
                    logger.info("Failed to delete queue_info.json", e);
                }


                // Enable queue
                mlBaseService.setQueueState(loc, true);

                DSSAuthCtx user = null;
                try (Transaction t = transactionService.beginRead()) {
                    user = mlBaseService.getQueuedSessionUser(queuedSessionMetadata.sessionOwner, loc);
                }

                // Rebuild the split
                if (queuedSessionMetadata.forceSplitRefresh != null && queuedSessionMetadata.forceSplitRefresh) {
                    try (RWTransaction t = transactionService.beginWriteAsLoggedInUser(user)) {
                        // Bumping instanceIdRefresher changes the saved split settings; this
                        // counter is the only thing done here to rebuild the split.
                        task.splitParams.instanceIdRefresher++;
                        crudService.saveMLTask(loc, task, true);
                        t.commit("Saved settings of ML task " + task.id + " in " + loc.analysisProjectKey + "." + loc.analysisId);
                    }
                }

                trainStart_NT(user, cp, loc, task, nextSessionId, queuedSessionMetadata.userSessionName, queuedSessionMetadata.userSessionDescription, true);
            }
        }
        // With no queued session, or a session whose task could not be read, the queue is turned
        // off. The session id is still returned when only the task was unreadable.
        if (nextSessionId == null || task == null) {
            mlBaseService.setQueueState(loc, false);
        }
        return nextSessionId;
    }

    public List<FullModelId> listTaskModelIds(MLTaskLoc taskLoc) {
        List<FullModelId> ret = new ArrayList<>();
        Set<String> modelsBeingTrained = new HashSet<>();
        MLTaskWorkThread thread = mlBaseService.getWorkingThread(taskLoc);
        if (thread != null) {
            // Models still training come first. Completed ids are skipped when their string form
            // matches one of them, so a model is listed once even while it is both training and on
            // disk.
            for (FullModelId fmi : thread.modelsBeingTrained()) {
                modelsBeingTrained.add(fmi.toString());
                ret.add(fmi);
            }
        }
        for (FullModelId fmi : mlBaseService.listCompletedModelIds(taskLoc)) {
            // Deduplication compares toString() values, not FullModelId equality.
            if (!modelsBeingTrained.contains(fmi.toString())) {
                ret.add(fmi);
            }
        }
        return ret;
    }

    public Map<String, PredictionModelSnippetData> getSnippets_NT(PredictionMLTask task, List<FullModelId> fullModelIdList) {
        Map<String, PredictionModelSnippetData> snippets = new HashMap<>();
        for (FullModelId fmi : fullModelIdList) {
            try {
                // don't compute snippet for a model partition, it will be done for the whole model
                if (fmi.isModelPartition()) {
                    continue;
                }
                // First compute details of the model
                PredictionModelDetails details = PredictionResultsReader.makeModelDetails(fmi);
                PredictionModelSnippetData pms;
                // Then make a snippet for each type of model
                if (details instanceof ClassicalPredictionModelDetails) {
                    ClassicalPredictionModelDetails modelDetails = (ClassicalPredictionModelDetails) details;
                    // The cost matrix weights come from the head task, not from the model, so the
                    // snippet reflects the task's current metric settings.
                    modelDetails.headTaskCMW = ((SingleTargetPredictionMLTask.ClassicalPredictionMLTask)task).modeling.metrics.costMatrixWeights;
                    pms = PredictionResultsReader.makeSnippet(details);
                    PredictionResultsReader.addGridsearchData(pms, modelDetails, fmi);
                    PredictionResultsReader.addKerasModelTrainingInfo(pms, fmi);
                    PredictionResultsReader.addPartitionedBaseModelInfo(pms, fmi);

                } else if (details instanceof DeepHubPredictionModelDetails) {
                    pms = PredictionResultsReader.makeSnippet(details);
                    PredictionResultsReader.addDeepHubModelTrainingInfo(pms, fmi);
                } else if (details instanceof CausalPredictionModelDetails) {
                    pms = PredictionResultsReader.makeSnippet(details);
                    PredictionResultsReader.addGridsearchData(pms, details, fmi);
                } else if (details instanceof TimeseriesForecastingModelDetails) {
                    pms = PredictionResultsReader.makeSnippet(details);
                    PredictionResultsReader.addGridsearchData(pms, details, fmi);
                    PredictionResultsReader.addPartitionedBaseModelInfo(pms, fmi);
                } else if (details instanceof MultiTargetRegressionModelDetails) {
                    pms = PredictionResultsReader.makeSnippet(details);
                    PredictionResultsReader.addGridsearchData(pms, details, fmi);
                } else {
                    throw new IllegalArgumentException("Unsupported model details: "+details.getClass().getSimpleName());
                }
                snippets.put(fmi.toString(), pms);
            } catch (Exception e) {
                // The model may be broken: report it as a failed snippet instead of dropping it
                logger.warn("Failed to get status for model " + fmi, e);
                PredictionModelSnippetData errorSnippet = new PredictionModelSnippetData();
                errorSnippet.fullModelId = fmi.toString();
                errorSnippet.sessionId = fmi.getSessionId();
                errorSnippet.trainInfo = new ModelTrainInfo();
                errorSnippet.trainInfo.state = ModelTrainState.FAILED;
                errorSnippet.trainInfo.failure = new APIError(e, true);
                errorSnippet.userMeta = new ModelUserMeta();
                errorSnippet.userMeta.name = "Unreadable model";
                snippets.put(fmi.toString(), errorSnippet);
            }
        }
        return snippets;
    }

    public FullModelId getLatestModelId(PredictionMLTask task, List<FullModelId> fullModelIdList) {
        // Partitions are skipped by getSnippets_NT, so they are never returned here. An empty
        // list, or snippets without trainInfo, yields null.
        Map<String, PredictionModelSnippetData> snippets = getSnippets_NT(task, fullModelIdList);
        PredictionModelSnippetData latestVersion = snippets.values().stream()
                .filter(v -> v.trainInfo != null)
                .max(Comparator.comparing(v -> v.trainInfo.endTime))
                .orElse(null);
        if (latestVersion == null) {
            return null;
        }
        return FullModelId.parse(latestVersion.fullModelId);
    }

    public PredictionMLTaskStatus getLightMLTaskStatus_NT(MLTaskLoc taskLoc) {
        PredictionMLTaskStatus ret = new PredictionMLTaskStatus();
        ret.guessing = mlBaseService.isGuessing(taskLoc);
        ret.training = mlBaseService.isTraining(taskLoc);
        ret.queueStatus = mlBaseService.getQueueStatus(taskLoc);
        // While a guess is running, guessStatus stays null rather than showing a status the guess
        // thread has not written yet.
        if (!ret.guessing) {
            ret.guessStatus = taskLoc.getGuessStatus();
        }
        return ret;
    }

    public PredictionMLTaskStatus getMLTaskStatus_NT(MLTaskLoc taskLoc) throws IOException {
        PredictionMLTaskStatus ret = getLightMLTaskStatus_NT(taskLoc);
        HashSet<String> modelsBeingTrained = new HashSet<>();
        MLTaskWorkThread thread = mlBaseService.getWorkingThread(taskLoc);
        if (thread != null) {
            Map<FullModelId, ContainerUsageMetrics> containerUsageMetricsPerModel = thread.getContainerUsageMetricsPerModel();
            for (FullModelId fmi : thread.modelsBeingTrained()) {
                modelsBeingTrained.add(fmi.toString());
                ret.addModelIdInfo(fmi, true, containerUsageMetricsPerModel.get(fmi));
            }
        }

        for (FullModelId fmi : mlBaseService.listCompletedModelIds(taskLoc)) {
            if (!modelsBeingTrained.contains(fmi.toString())) {
                ret.addModelIdInfo(fmi, false, null);
            }
        }

        File lastSessionFolder = taskLoc.getLastSessionFolder();
        // With no session yet, headSessionTask stays null. A present but unreadable mltask.json
        // throws IOException to the caller.
        if (lastSessionFolder  != null) {
            ret.headSessionTask = (PredictionMLTask) JSON.parseFile(new File(lastSessionFolder, "mltask.json"), MLTask.class);

        }
        return ret;
    }

    /**
     * Runs the initial settings guess for a new prediction task. It trains nothing, so it reports
     * no models, no result and no pids.
     */
    class InitialGuessWorkThread extends MLTaskWorkThread {

        final PredictionMLTask task;
        final PredictionType predictionType;

        InitialGuessWorkThread(DSSAuthCtx user, MLTaskLoc loc, AnalysisCoreParams cp, PredictionMLTask task, @Nullable PredictionType predictionType) {
            super(user, loc, cp);
            this.task = task;
            this.predictionType = predictionType;
        }

        @Override public synchronized List<FullModelId> modelsBeingTrained() {
            return Lists.newArrayList(); // not possible before initGuess is finished
        }

        @Override public void init() {}

        public void execute() {
            try (ACNDC acndc = ErrorContext.pushWithNDC("IGT-" + task.id)) {
                logger.info("Start initial guess");
                try {
                    PredictionGuesser<? extends PredictionMLTask> guesser = getGuesser(cp, task, owner);
                    // A null prediction type lets the guesser choose one; a given type is forced.
                    if (predictionType != null) {
                        guesser.guessAllSettings(predictionType, false);
                    } else {
                        guesser.guessAllSettings(false);
                    }
                    selectDefaultCodeEnv_NT(owner, cp.projectKey, task);
                    GuessStatus gs = guesser.checkStatus();

                    // The task is saved and committed before the guess status is written, so a
                    // status reader never sees a finished guess whose task is not yet stored.
                    try (RWTransaction rw = transactionService.beginWriteAsLoggedInUser(owner)) {
                        crudService.prepareMLTaskCreation(loc, task, owner);
                        crudService.saveMLTask(loc, task, false);
                        rw.commit("Create prediction task for " + task.targetsToString() + " in " + cp.projectKey + "."
                                + cp.id + "(" + cp.name + ")");
                    }
                    // Mark guess state as complete at the very end, once the task is saved
                    loc.writeGuessStatus(gs);
                } catch (Exception e) {
                    logger.error("Failed to guess", e);
                    mlBaseService.setNotWorking(loc);
                    GuessStatus gs = new GuessStatus();
                    gs.state = GuessState.BROKEN;
                    gs.error = new APIError(e, true);
                    loc.writeGuessStatus(gs);
                } finally {
                    mlBaseService.removeGuessing(loc);
                }
                logger.info("Done initial guess");
            }
        }

        @Override
        public FuturePayload buildFuturePayload(MLTaskLoc loc, AnalysisCoreParams cp) {
            return MLBaseService.buildBaseFuturePayload(loc, "Guessing prediction training parameters", "guess", "prediction");
        }

        @Override
        public Void getResult() {
            return null;
        }

        @Override
        public List<Integer> getPids() {
            return null;
        }
    }

    /**
     * Trains one session. trainHandler is null until init succeeds; execute, abort and the abort
     * hook rely on init having run first.
     */
    class TrainWorkThread extends MLTaskWorkThread {
        final PredictionMLTask task;
        final String userSessionName;
        final String userSessionDescription;
        String initiator;
        MLTaskHandler<? extends PredictionMLTask> trainHandler;
        String sessionId;

        TrainWorkThread(DSSAuthCtx user, MLTaskLoc loc, AnalysisCoreParams cp, PredictionMLTask task, String sessionId, String userSessionName, String userSessionDescription) {
            super(user, loc, cp);
            this.task = task;
            this.userSessionName = userSessionName;
            this.userSessionDescription = userSessionDescription;
            this.sessionId = sessionId;
        }

        @Override public synchronized List<FullModelId> modelsBeingTrained() {
            if(trainHandler != null)
                return trainHandler.getTrainedModelIds();
            else
                return Lists.newArrayList();
        }

        @Override public synchronized Map<FullModelId, ContainerUsageMetrics> getContainerUsageMetricsPerModel() {
            if(trainHandler == null)
                return new HashMap<FullModelId, ContainerUsageMetrics>();
            return trainHandler.getContainerUsageMetricsPerModel();
        }

        @Override
        public void init() throws Exception {
            try {
                mlBaseService.startLogAppender();
                // A null session id means no folder was prepared by enqueueSession, so a new
                // session folder is allocated here.
                if (sessionId == null) {
                    sessionId = mlBaseService.getNextSessionIdAndCreateSessionFolder(loc);
                }
                MLTaskHandler<? extends PredictionMLTask> tmpTrainHandler = buildMLTaskHandler(cp, loc, task, sessionId, Collections.emptyList(), owner);
                AnalysisWorkSetPreparator preparator = new AnalysisWorkSetPreparator(MLTaskType.PREDICTION, loc, sessionId, userSessionName, userSessionDescription, EvaluationLabelsHelper.getTrainTimeLabels(loc, task, cp));
                tmpTrainHandler.init(preparator);
                // Save input dataset schema when creating the session
                try (Transaction t = transactionService.beginRead()) {
                    // The input dataset schema is stored in the session folder when the session is
                    // created, next to the session's other files.
                    SerializedDataset dataset = datasetsDAO.getMandatory(AnyLoc.resolveSmart(cp.projectKey, cp.inputDatasetSmartName));
                    JSON.prettyToFile(dataset.getSchema(), new File(MLPaths.sessionFolder(loc, sessionId), "input_dataset_schema.json"));
                }
                // The handler is published only after init has fully succeeded, and under the same
                // lock as the synchronized getters, so modelsBeingTrained and
                // getContainerUsageMetricsPerModel see either no handler or a ready one.
                synchronized (this) {
                    trainHandler = tmpTrainHandler;
                }
            } catch (Exception e) {
                mlBaseService.setNotWorking(loc);
                mlBaseService.setQueueState(loc, false);
                throw e;
            }
        }

        void executeProcess() {
            try (ACNDC acndc = ErrorContext.pushWithNDC("T-" + task.id)) {
                // The hook stays registered only while training runs; an abort in that window
                // stops the handler.
                try (AutoCloseableAbortHook aborting = FutureAborter.pushAutoCloseableHook(new Runnable() {
                    @Override
                    public void run() {
                        assert trainHandler != null;
                        logger.info("Abort training thread");
                        trainHandler.abort();
                    }
                })) {
                    // Publish that the session starts
                    pubSub.publish(new MLTaskStateChangedEvent(task, cp.projectKey, cp.id, sessionId, cp.inputDatasetSmartName, true, initiator, null));
                    trainHandler.train();
                    logger.info("Train done");
                } catch (Exception e) {
                    // An InterruptedException leaves the queue state as it is; any other training
                    // failure pauses the queue so the next queued session does not start by
                    // itself.
                    if (!(e instanceof InterruptedException)) {
                        mlBaseService.setQueueState(loc, false);
                    }
                    logger.error("Failed to train", e);
                } finally {
                    mlBaseService.setNotWorking(loc);
                    try {
                        FileUtils.touch(new File(loc.getSessionFolder(sessionId), "done.txt"));
                    } catch (IOException e) {
                        logger.error("Failed to mark session as complete", e);
                    }
                    trainingSessionDetailsService.publishPredictionSession(loc, sessionId, initiator, cp, task);
                }
            }
        }

        public void execute() {
            // The ids are read from the handler, which must have been set by init.
            mlTaskContext.set(new MLTaskContext(trainHandler.getTrainedModelIds()));
            logger.info("******************************************");
            logger.info("** Start train session " + sessionId);
            logger.info("******************************************");
            // The counter goes up before training and down in finally, so it counts sessions in
            // progress even when training throws.
            DSSMetrics.registry().counter("dku.ml.predictionTrain.training").inc();
            try(TimeCtx tctx = timeCtx("dku.ml.predictionTrain.trainSession")) {
                executeProcess();
            } finally {
                DSSMetrics.registry().counter("dku.ml.predictionTrain.training").dec();
            }
        }

        @Override
        public void abort(List<FullModelId> fullModelIdSet) throws IOException {
            trainHandler.abort(fullModelIdSet);
        }

        @Override
        public FuturePayload buildFuturePayload(MLTaskLoc loc, AnalysisCoreParams cp) {
            return MLBaseService.buildBaseFuturePayload(loc, "Training prediction model", "train", "prediction");
        }

        @Override
        public Void getResult() {
            return null;
        }

        @Override
        public List<Integer> getPids() {
            // Null until init has built the handler.
            return trainHandler != null ? trainHandler.getKernelPids() : null;
        }

    }

    /**
     * Retrains the given models in an existing session. sessionId must be set, because this init
     * never allocates a folder.
     */
    class ReTrainWorkThread extends TrainWorkThread {
        final List<FullModelId> fullModelIds;

        ReTrainWorkThread(AuthCtx user, MLTaskLoc loc, AnalysisCoreParams cp, PredictionMLTask task, String sessionId, List<FullModelId> fullModelIds) {
            // A retrain carries no session name or description. The cast fails with
            // ClassCastException unless user is a DSSAuthCtx.
            super((DSSAuthCtx) user, loc, cp, task, sessionId, null, null);
            this.fullModelIds = fullModelIds;
        }

        @Override
        public void init() throws Exception {
            try {
                mlBaseService.startLogAppender();
                MLTaskHandler<? extends PredictionMLTask> tempTrainHandler = buildMLTaskHandler(cp, loc, task, sessionId, fullModelIds, owner);
                AnalysisWorkSetPreparator preparator =  new AnalysisRetrainWorkSetPreparator(MLTaskType.PREDICTION, loc, sessionId, EvaluationLabelsHelper.getTrainTimeLabels(loc, task, cp));
                tempTrainHandler.init(preparator);
                synchronized (this) {
                    trainHandler = tempTrainHandler;
                }
            } catch (Exception e) {
                // Unlike a fresh training, a failed retrain init leaves the queue state unchanged.
                mlBaseService.setNotWorking(loc);
                throw e;
            }
        }

        @Override
        public void execute() {
            // When specific models are given, the context holds exactly those. An empty list falls
            // back to the handler's trained ids.
            if (!fullModelIds.isEmpty()) {
                mlTaskContext.set(new MLTaskContext(fullModelIds));
            } else {
                mlTaskContext.set(new MLTaskContext(trainHandler.getTrainedModelIds()));
            }
            logger.info("******************************************");
            logger.info("** Start retraining session " + sessionId);
            logger.info("******************************************");
            // The training counter and timer are not updated for retraining sessions.
            executeProcess();
        }
    }
}

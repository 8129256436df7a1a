/*
 * Manages clustering ML tasks in an analysis. It creates and duplicates tasks and runs the
 * settings guesser on them. It starts training, retraining, rescoring and queued sessions as
 * background futures, and reports pre-train and live status. Guess operations set the guessing
 * flag for the task location around the guesser call, then save the changed task in a write
 * transaction. Training goes through trainStartHelper_NT: it registers a work thread as the
 * location's working thread, lets the thread build a backend-specific MLTaskHandler in init, and
 * runs it through FutureService; the thread clears the working flag when it ends. Status methods
 * merge the models reported by the working thread with the completed models, and in-progress
 * entries take precedence.
 */
package com.daltetra.dip.analysis.coreservices;

import com.daltetra.common.server.APIError;
import com.daltetra.dip.ApplicationConfigurator;
import com.daltetra.dip.analysis.ml.DKUMLUtils;
import com.daltetra.dip.analysis.ml.FullModelId;
import com.daltetra.dip.analysis.ml.MLPaths;
import com.daltetra.dip.analysis.ml.MLSparkParams;
import com.daltetra.dip.analysis.ml.MLTaskHandler;
import com.daltetra.dip.analysis.ml.MLTaskLoc;
import com.daltetra.dip.analysis.ml.clustering.ClusteringParamsExpander;
import com.daltetra.dip.analysis.ml.clustering.ClusteringRescoringHandler;
import com.daltetra.dip.analysis.ml.clustering.ClusteringResultsReader;
import com.daltetra.dip.analysis.ml.clustering.MLLibClusteringMLTaskHandler;
import com.daltetra.dip.analysis.ml.clustering.PythonClusteringMLTaskHandler;
import com.daltetra.dip.analysis.ml.clustering.guess.ClusteringGuessPolicy;
import com.daltetra.dip.analysis.ml.clustering.guess.ClusteringGuesser;
import com.daltetra.dip.analysis.ml.shared.AnalysisRetrainWorkSetPreparator;
import com.daltetra.dip.analysis.ml.shared.AnalysisWorkSetPreparator;
import com.daltetra.dip.analysis.ml.shared.EvaluationLabelsHelper;
import com.daltetra.dip.analysis.model.GuessStatus;
import com.daltetra.dip.analysis.model.MLTask;
import com.daltetra.dip.analysis.model.ModelTrainInfo;
import com.daltetra.dip.analysis.model.clustering.ClusteringMLTask;
import com.daltetra.dip.analysis.model.clustering.ClusteringMLTaskStatus;
import com.daltetra.dip.analysis.model.clustering.ClusteringModelDetails;
import com.daltetra.dip.analysis.model.clustering.ClusteringModelSnippetData;
import com.daltetra.dip.analysis.model.core.AnalysisCoreParams;
import com.daltetra.dip.analysis.model.core.WorkSet;
import com.daltetra.dip.analysis.model.prediction.PreTrainStatus;
import com.daltetra.dip.analysis.model.preprocessing.FeaturePreprocessingParams;
import com.daltetra.dip.code.CodeEnvSelection;
import com.daltetra.dip.coremodel.InfoMessage;
import com.daltetra.dip.datasets.SamplingParam;
import com.daltetra.dip.exceptions.DKUSecurityException;
import com.daltetra.dip.futures.FutureAborter;
import com.daltetra.dip.futures.FuturePayload;
import com.daltetra.dip.futures.FutureResponse;
import com.daltetra.dip.futures.FutureService;
import com.daltetra.dip.futures.FutureThreadBase;
import com.daltetra.dip.io.PortRangeParams;
import com.daltetra.dip.io.SingleCommandKernelLink;
import com.daltetra.dip.io.SocketBlockLinkException;
import com.daltetra.dip.security.AuthCtx;
import com.daltetra.dip.security.DSSAuthCtx;
import com.daltetra.dip.security.impersonation.FilesystemACLUtils;
import com.daltetra.dip.server.notifications.backend.MLTaskStateChangedEvent;
import com.daltetra.dip.server.services.IJupyterService;
import com.daltetra.dip.server.services.JupyterUtils;
import com.daltetra.dip.server.services.ProjectsService;
import com.daltetra.dip.server.services.PubSubService;
import com.daltetra.dip.server.services.TransactionService;
import com.daltetra.dip.shaker.server.MemScriptRunner;
import com.daltetra.dip.transactions.fs.RelFile;
import com.daltetra.dip.transactions.ifaces.RWTransaction;
import com.daltetra.dip.transactions.ifaces.Transaction;
import com.daltetra.dip.util.AnyLoc;
import com.daltetra.dip.util.SecretKeyGenerator;
import com.daltetra.dip.utils.DKUFileUtils;
import com.daltetra.dip.utils.DKULogger;
import com.daltetra.dip.utils.ErrorContext;
import com.daltetra.dip.utils.ExceptionUtils;
import com.daltetra.dip.utils.JSON;
import com.daltetra.dip.utils.StringTransmogrifier;
import com.daltetra.dss.shadelib.org.apache.commons.io.FileUtils;
import com.google.common.collect.Lists;
import com.google.gson.JsonObject;
import com.google.gson.reflect.TypeToken;

import java.io.File;
import java.io.IOException;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.Callable;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.lang3.tuple.Pair;
import org.jspecify.annotations.Nullable;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class ClusteringService {
    private static final DKULogger logger = DKULogger.getLogger("dku.analysis.clustering");

    @Autowired private ISplitsStatusService splitsService;
    @Autowired private AnalysisDataService dataService;
    @Autowired private AnalysisCRUDService crudService;
    @Autowired private TransactionService transactionService;
    @Autowired private MLBaseService mlBaseService;
    @Autowired private PubSubService pubSub;
    @Autowired private FutureService futureService;
    @Autowired private IJupyterService jupyterService;
    @Autowired private ProjectsService projectsService;
    @Autowired private TrainingSessionDetailsService trainingSessionDetailsService;

    /**
     * Sets the new policy on the task before building the guesser, because getGuesser picks the
     * guesser from task.guessPolicy.meta. The policy therefore decides which reguessAlgorithms
     * runs. The caller's task object is changed in place and then saved.
     */
    public void changeGuessPolicy(AuthCtx user, AnalysisCoreParams acp, MLTaskLoc loc, ClusteringMLTask task, ClusteringGuessPolicy guessPolicy) throws Exception {
        logger.info("Start changing clustering task guess policy");

        // The deep copy is only used to log a before/after view at trace level; it is taken before
        // the policy is overwritten.
        ClusteringMLTask taskBefore = JSON.deepCopy(task);

        task.guessPolicy = guessPolicy;

        // The guessing flag is removed in finally, so a guesser that throws does not leave the
        // location marked as guessing.
        mlBaseService.addGuessing(loc);
        try {
            ClusteringGuesser guesser = getGuesser(acp, task, user);
            guesser.reguessAlgorithms();
        } finally {
            mlBaseService.removeGuessing(loc);
        }

        logger.trace(() -> "Before changing policy\n " + JSON.prettyLog(taskBefore));
        logger.trace(() -> "After changing policy\n " + JSON.prettyLog(task));

        // Saving happens only after the guesser returns normally; if reguessAlgorithms throws, the
        // exception propagates and nothing is written.
        try (RWTransaction rw = transactionService.beginWriteAsLoggedInUser(user)) {
            crudService.saveMLTask(loc, task, true);
            rw.commit("Changed clustering task guess policy for " + acp.projectKey + "." + acp.id + " (" + acp.name + ")");
        }
    }

    /**
     * Runs a full settings guess on the given task in place, saves it, and returns the same
     * instance the caller passed in.
     */
    public ClusteringMLTask reguess_NT(AuthCtx user, AnalysisCoreParams cp, MLTaskLoc loc, ClusteringMLTask task) throws Exception {
        logger.info("Start reguess");

        ClusteringMLTask taskBefore = JSON.deepCopy(task);

        mlBaseService.addGuessing(loc);
        try {
            getGuesser(cp, task, user).guessAllSettings(false);
        } finally {
            mlBaseService.removeGuessing(loc);
        }

        logger.trace(() -> "Before reguess\n " + JSON.prettyLog(taskBefore));
        logger.trace(() -> "After reguess\n " + JSON.prettyLog(task));

        try (RWTransaction rw = transactionService.beginWriteAsLoggedInUser(user)) {
            crudService.saveMLTask(loc, task, true);
            rw.commit("Reguessed clustering task settings for " + cp.projectKey + "." + cp.id + " (" + cp.name + ")");
        }

        return task;
    }

    /**
     * Turns the incoming task object itself into the duplicate. It runs fixupAfterDuplication,
     * then replaces id, name and initiator, so the object is saved as a new task in the same
     * analysis. The guessing flag is held on the source location loc the whole time, not on the
     * new one.
     */
    public String duplicate(AnalysisCoreParams acp, AuthCtx user, MLTaskLoc loc, ClusteringMLTask task) throws Exception {
        MLTaskLoc newLoc;
        mlBaseService.addGuessing(loc);
        try {
            getGuesser(acp, task, user).fixupAfterDuplication();

            // The fresh 8-character id keys the new MLTaskLoc; newTaskName then changes the copied
            // name so it differs from the existing tasks' names.
            task.id = SecretKeyGenerator.generate(8);
            task.name = newTaskName(acp, task.name);
            task.initiator = user.getIdentifier();

            try (RWTransaction rw = transactionService.beginWriteAsLoggedInUser(user)) {
                newLoc = new MLTaskLoc(acp.projectKey, acp.id, task.id);
                crudService.prepareMLTaskCreation(newLoc, task, user);
                crudService.saveMLTask(newLoc, task, true);
                rw.commit("Duplicate task " + loc.analysisId + "." + loc.mlTaskId + " into " + acp.id + "." + task.id);
            }

            // Runs after the commit and outside the transaction: the duplicate starts with the
            // same guess status as the source task.
            newLoc.writeGuessStatus(loc.getGuessStatus());
        } finally {
            mlBaseService.removeGuessing(loc);
        }
        return task.id;
    }


    /**
     * Collects the names of every ML task in the analysis inside a read transaction and registers
     * them with a StringTransmogrifier. The wanted name is then altered until it differs from all
     * of them; names repeated among existing tasks are accepted without error.
     */
    private String newTaskName(AnalysisCoreParams acp, String wantedName) throws Exception {
        List<AnalysisCRUDService.MLTaskHead> mlTasks;
        try (Transaction t = transactionService.beginRead()) {
            mlTasks = crudService.listMLTasks(acp.projectKey, acp.id, false);
        }
        StringTransmogrifier transmogrifier = new StringTransmogrifier(" ", 1);
        for (AnalysisCRUDService.MLTaskHead head : mlTasks) {
            transmogrifier.addAlreadyTransmogrifiedAcceptDupes(head.name);
        }
        return transmogrifier.transmogrify(wantedName);
    }

    /**
     * Creates and saves a skeleton task right away, then starts the settings guess in the
     * background. It returns the new task id before guessing finishes, so callers must poll the
     * guess status.
     */
    public String createAndGuess_NT(AuthCtx user, AnalysisCoreParams cp, MLTask.BackendType mlBackendType, MLSparkParams sparkParams, ClusteringGuessPolicy guessPolicy) throws Exception {
        ClusteringMLTask task = new ClusteringMLTask();
        task.id = SecretKeyGenerator.generate(8);
        task.name = newTaskName(cp, "Cluster data");
        task.initiator = user.getAssociatedDSSUserOrIdentifier();
        task.backendType = mlBackendType;
        task.guessPolicy = guessPolicy;

        // Spark parameters are stored only for Spark-based backends; for other backends
        // sparkParams stays unset.
        if (mlBackendType.isSparkBased()) {
            task.backendType = mlBackendType;
            task.sparkParams = sparkParams;
        }

        MLTaskLoc loc = new MLTaskLoc(cp.projectKey, cp.id, task.id);

        try (RWTransaction rw = transactionService.beginWriteAsLoggedInUser(user)) {
            crudService.prepareMLTaskCreation(loc, task, user);
            crudService.saveMLTask(loc, task, true);
            rw.commit("Create clustering task in " + cp.projectKey + "." + cp.id + "(" + cp.name + ")");
        }

        // The task folder must exist before read ACLs can be granted on its data folder.
        MLPaths.createIfNeededMLTaskFolderAndRestrictPermissions(loc);
        FilesystemACLUtils.grantFSReadACLs(user, cp.projectKey, loc.getDataFolder());

        // The cast requires the caller's AuthCtx to be a DSSAuthCtx; any other implementation
        // fails here with a ClassCastException.
        InitialGuessWorkThread thread = new InitialGuessWorkThread((DSSAuthCtx) user, loc, cp, task);
        // The flag is set on this calling thread, but the matching removeGuessing runs in
        // InitialGuessWorkThread.execute's finally. Status calls therefore report guessing until
        // the background guess ends.
        mlBaseService.addGuessing(loc);
        thread.init();
        futureService.runFuture(thread, 0, new TypeToken<FutureResponse<Void>>() {});

        return task.id;
    }


    /**
     * Background work unit that runs the first full guess on a freshly created task and records
     * the outcome as a GuessStatus for the location. It trains nothing, so it reports no models
     * and no process ids.
     */
    class InitialGuessWorkThread extends MLBaseService.MLTaskWorkThread {
        final ClusteringMLTask task;

        InitialGuessWorkThread(DSSAuthCtx user,
                               MLTaskLoc loc, AnalysisCoreParams cp, ClusteringMLTask task) {
            super(user, loc, cp);
            this.task = task;
        }

        @Override
        synchronized public List<FullModelId> modelsBeingTrained() {
            return Lists.newArrayList();
        }

        public void execute() {
            // The "IGT-<taskId>" NDC tag labels every log line of this guess; it is popped when
            // the try block closes.
            try (ErrorContext.ACNDC acndc = ErrorContext.pushWithNDC("IGT-" + task.id)) {
                GuessStatus gs = new GuessStatus();
                logger.info("Start initial guess");
                try {
                    getGuesser(cp, task, owner).guessAllSettings(false);

                    // The guessed settings are saved in a new write transaction run as the owner
                    // captured at construction, not as the thread that scheduled the future.
                    try (RWTransaction rw = transactionService.beginWriteAsLoggedInUser(owner)) {
                        crudService.prepareMLTaskCreation(loc, task, owner);
                        crudService.saveMLTask(loc, task, false);
                        rw.commit("Create clustering task in " + cp.projectKey + "." + cp.id + "(" + cp.name + ")");
                    }

                    gs.state = GuessStatus.GuessState.OK;
                    loc.writeGuessStatus(gs);
                } catch (Exception e) {
                    logger.error("Failed to guess", e);

                    mlBaseService.setNotWorking(loc);
                    gs.state = GuessStatus.GuessState.CAN_CHANGE_SETTINGS;
                    gs.error = new APIError(e, true);
                    loc.writeGuessStatus(gs);

                } finally {
                    mlBaseService.removeGuessing(loc);
                }
                logger.info("Done initial guess");
            }
        }

        /**
         * Nothing to prepare: createAndGuess_NT sets the guessing flag itself before the future
         * runs.
         */
        @Override public void init() throws Exception {}

        @Override
        public Void getResult() {
            return null;
        }

        @Override
        public FuturePayload buildFuturePayload(MLTaskLoc loc, AnalysisCoreParams cp) {
            return MLBaseService.buildBaseFuturePayload(loc, "Guessing clustering training parameters", "guess", "clustering");
        }

        /**
         * No kernel process is started for guessing, so there are no pids to report.
         */
        @Override
        public List<Integer> getPids() {
            return null;
        }
    }

    /**
     * Re-guesses after input changes and returns whether the task actually changed. A save happens
     * only when it did.
     */
    public boolean update_NT(AuthCtx user, AnalysisCoreParams cp, MLTaskLoc loc, ClusteringMLTask task) throws Exception {
        logger.info("Start update guess");

        ClusteringMLTask taskBefore = JSON.deepCopy(task);

        mlBaseService.addGuessing(loc);
        try {
            getGuesser(cp, task, user).updateGuess(loc.getGuessStatus());
        } finally {
            mlBaseService.removeGuessing(loc);
        }

        logger.trace(() -> "Before updateGuess\n " + JSON.prettyLog(taskBefore));
        logger.trace(() -> "After updateGuess\n " + JSON.prettyLog(task));

        // Compares the full JSON serialisations before and after. If nothing serialised changed,
        // the method skips the write transaction and returns false; otherwise it saves and returns
        // true.
        if (JSON.json(taskBefore).equals(JSON.json(task))) {
            return false;
        }

        try (RWTransaction rw = transactionService.beginWriteAsLoggedInUser(user)) {
            crudService.saveMLTask(loc, task, true);
            rw.commit("Updated clustering task (preparation script changed): " + cp.projectKey + "." + cp.id + "(" + cp.name + ")");
        }

        return true;
    }

    /**
     * Builds the report shown before training. It loads core params and the task in one read
     * transaction, validates the task, counts input features, expands the work set to count models
     * and estimated fits, and adds runtime and split checks. If validation fails, it returns at
     * once with a single fatal message and runs none of the later checks.
     */
    public PreTrainStatus getPreTrainStatus_NT(MLTaskLoc taskLoc, AuthCtx user) throws Exception {
        PreTrainStatus pts = new PreTrainStatus();

        AnalysisCoreParams coreParams = null;
        ClusteringMLTask task = null;
        try (Transaction t = transactionService.beginRead()) {
            coreParams = crudService.getCoreMandatory(taskLoc.analysisProjectKey, taskLoc.analysisId);
            task = crudService.getCMLTask(taskLoc);
        }

        try {
            DKUMLUtils.checkClusteringTask(task);
        } catch (Exception e) {
            logger.warn("Check task failed", e);
            pts.messages.add(InfoMessage.fatal(e.getMessage()));
            return pts;
        }

        GuessStatus guessStatus = taskLoc.getGuessStatus();
        InfoMessage guessWarning = null;
        // error is read whenever the state is CAN_CHANGE_SETTINGS; InitialGuessWorkThread sets an
        // error each time it writes that state.
        if(guessStatus != null && GuessStatus.GuessState.CAN_CHANGE_SETTINGS.equals(guessStatus.state)) {
            if(StringUtils.isNotBlank(guessStatus.error.message)) {
                guessWarning = InfoMessage.warning(guessStatus.error.message);
                // The warning is added here and again after expansion. On success pts.messages is
                // replaced by ws.messages, which would drop this first add; if expansion fails,
                // the original list keeps it.
                pts.messages.add(guessWarning);
            }
        }

        // Only features whose role is INPUT are counted: per_feature entries with roles INPUT,
        // INPUT and any other role give nbInputFeatures 2.
        for (FeaturePreprocessingParams params: task.preprocessing.per_feature.values()) {
            if (params.role == FeaturePreprocessingParams.Role.INPUT) {
                pts.nbInputFeatures++;
            }
        }

        try {
            // No training session exists yet, so a placeholder session name is passed; the
            // expansion is only used to count models and collect messages.
            WorkSet ws = new ClusteringParamsExpander(task, "__no_session__").expand();

            pts.messages = ws.messages;
            if (guessWarning != null) {
                pts.messages.add(guessWarning);
            }

            // Example: two preprocessing sets with 2 and 1 modeling sets whose estimatedTrains are
            // 3, 1 and 4 give nbModelsPreGS 3 and estimatedTotalFits 8.
            for (WorkSet.PreprocessingSet pps : ws.preprocessingSets) {
                for (WorkSet.ModelingSet ms : pps.modelingSets) {
                    pts.nbModelsPreGS++;
                    pts.estimatedTotalFits += ms.estimatedTrains;
                }
            }

            if (pts.nbModelsPreGS == 0) {
                pts.messages.add(InfoMessage.warning("You have not selected any algorithm"));
            }
        } catch (Exception e) {
            logger.warn("Expansion failed", e);
            pts.messages.add(InfoMessage.fatal("Could not prepare models", ExceptionUtils.getMessageWithCauses(e)));
        }

        // The runtime check runs only on a design node and only for Python-based backends.
        if (ApplicationConfigurator.getNodeType() == ApplicationConfigurator.DSSNodeType.DESIGN && task.backendType.isPythonBased()) {
            mlBaseService.checkVisualMlRuntime(user, pts, taskLoc.analysisProjectKey, task);
        }

        // The split status is computed even when expansion failed, so the report still carries it
        // next to the fatal message.
        pts.splitStatus = splitsService.getCSplitStatus_NT(coreParams, taskLoc, task, user);

        return pts;
    }

    /**
     * Starts training in a new session and returns the session id created while the thread is
     * initialised.
     */
    public String trainStart_NT(AuthCtx user, AnalysisCoreParams cp, MLTaskLoc loc, ClusteringMLTask task, String userSessionName, String userSessionDescription, boolean runQueue) throws Exception {
        return trainStartHelper_NT(user, cp, loc, task, null, userSessionName, userSessionDescription, runQueue);
    }

    /**
     * Starts training in an existing session, such as a queued one; the session id chosen by the
     * helper is not returned.
     */
    public void trainStart_NT(
            AuthCtx user,
            AnalysisCoreParams cp,
            MLTaskLoc loc,
            ClusteringMLTask task,
            String sessionId,
            String userSessionName, String userSessionDescription, boolean runQueue) throws Exception {

        trainStartHelper_NT(user, cp, loc, task, sessionId, userSessionName, userSessionDescription, runQueue);
    }

    /**
     * The order matters: check that nothing is working, validate, prepare the folder and ACLs,
     * register the thread as working, set the queue state, init, and only then run the future. If
     * init throws, TrainWorkThread.init resets the working and queue state and the future is never
     * started. The returned id is filled in by init when sessionId was null.
     */
    private String trainStartHelper_NT(AuthCtx user,
                                      AnalysisCoreParams cp,
                                      MLTaskLoc loc,
                                      ClusteringMLTask task,
                                      @Nullable String sessionId,
                                      String userSessionName, String userSessionDescription, boolean runQueue) throws Exception {

        // The working check and task validation happen before any folder, ACL or state change, so
        // a rejected start leaves nothing behind.
        mlBaseService.failIfWorking(loc, false);

        DKUMLUtils.checkClusteringTask(task);

        MLPaths.createIfNeededMLTaskFolderAndRestrictPermissions(loc);
        // Grant the user filesystem read access to the task data folder
        FilesystemACLUtils.grantFSReadACLs(user, cp.projectKey, loc.getDataFolder());

        TrainWorkThread thread = new TrainWorkThread((DSSAuthCtx) user, loc, cp, task, sessionId, userSessionName, userSessionDescription);
        thread.initiator = user.getIdentifier();
        // Registered before init, so listTaskModelIds and status calls can already ask this thread
        // for models in progress; init undoes the registration on failure.
        mlBaseService.setWorking(loc, thread);
        mlBaseService.setQueueState(loc, runQueue);
        thread.init();
        futureService.runFuture(thread, 0, new TypeToken<FutureResponse<Void>>() { });
        return thread.sessionId;
    }

    /**
     * Work thread for one training session. init builds and initialises the backend handler on the
     * calling thread, and execute trains it, publishes a state-change event, and then marks the
     * session done. trainHandler is assigned under this object's monitor because
     * modelsBeingTrained is synchronized and can be called by status requests while init is still
     * running.
     */
    class TrainWorkThread extends MLBaseService.MLTaskWorkThread {
        final ClusteringMLTask task;
        final String userSessionName;
        final String userSessionDescription;
        /**
         * Null until init creates a new session, unless the caller passed an existing session id.
         */
        String sessionId;
        /**
         * Set by the callers right after construction; used in the state-change event and the
         * published session details.
         */
        String initiator;

        MLTaskHandler<? extends ClusteringMLTask> trainHandler;

        TrainWorkThread(DSSAuthCtx user, MLTaskLoc loc, AnalysisCoreParams cp, ClusteringMLTask task, String sessionId, String userSessionName, String userSessionDescription) {
            super(user, loc, cp);
            this.task = task;
            this.userSessionName = userSessionName;
            this.userSessionDescription = userSessionDescription;
            this.sessionId = sessionId;
        }

        /**
         * Returns an empty list until init has installed a handler, and the handler's model ids
         * after that.
         */
        @Override
        synchronized public List<FullModelId> modelsBeingTrained() {
            if (trainHandler != null) {

                List<FullModelId> modelIds = trainHandler.getTrainedModelIds();
                return modelIds;
            } else {
                return Lists.newArrayList();
            }
        }

        /**
         * On any exception this clears the working flag and pauses the queue, then rethrows, so
         * the location is not left marked as working.
         */
        @Override
        public void init() throws Exception {
            try {
                mlBaseService.startLogAppender();

                // A new session id and folder are created only when none was given; queued
                // sessions reuse theirs.
                if (sessionId == null) {
                    sessionId = mlBaseService.getNextSessionIdAndCreateSessionFolder(loc);
                }
                // A fresh session gets an empty set of model ids, unlike a retrain, which passes
                // the models to redo.
                MLTaskHandler<? extends ClusteringMLTask> tempTrainHandler = buildMLTaskHandler(cp, loc, task, sessionId, Collections.emptySet(), owner);
                AnalysisWorkSetPreparator preparator = new AnalysisWorkSetPreparator(MLTask.MLTaskType.CLUSTERING, loc, sessionId, userSessionName, userSessionDescription, EvaluationLabelsHelper.getTrainTimeLabels(loc, task, cp));
                tempTrainHandler.init(preparator);
                // The handler becomes visible only after its init succeeds, so modelsBeingTrained
                // never sees a half-initialised handler.
                synchronized (this) {
                    this.trainHandler = tempTrainHandler;
                }
            } catch (Exception e) {
                mlBaseService.setNotWorking(loc);
                mlBaseService.setQueueState(loc, false);
                throw e;
            }
        }

        /**
         * Stores the handler's model ids in the inherited mlTaskContext before training starts.
         */
        public void execute() {
            mlTaskContext.set(new MLTaskContext(trainHandler.getTrainedModelIds()));

            logger.info("******************************************");
            logger.info("** Start train session " + sessionId);
            logger.info("******************************************");

            try (ErrorContext.ACNDC acndc = ErrorContext.pushWithNDC("T-" + task.id)) {
                // While training runs, an abort of the future calls trainHandler.abort(); the hook
                // is removed when this try block closes.
                try (FutureAborter.AutoCloseableAbortHook aborting = FutureAborter.pushAutoCloseableHook(new Runnable() {
                    @Override
                    public void run() {
                        assert trainHandler != null;
                        logger.info("Abort training thread");
                        trainHandler.abort();
                    }}
                )) {
                    pubSub.publish(new MLTaskStateChangedEvent(task, cp.projectKey, cp.id, sessionId, cp.inputDatasetSmartName, true, initiator, null));

                    trainHandler.train();
                    logger.info("Train done");
                } catch (Exception e) {
                    // An InterruptedException leaves the queue state unchanged; any other failure
                    // sets it to false.
                    if (!(e instanceof InterruptedException)) {
                        mlBaseService.setQueueState(loc, false);
                    }

                    logger.error("Failed to train", e);
                }
                finally {
                    // Runs on success and on failure: it clears the working flag, writes the
                    // done.txt marker in the session folder, and publishes the session details. A
                    // failure to write the marker is only logged, so publishing still happens.
                    mlBaseService.setNotWorking(loc);
                    try {
                        FileUtils.touch(new File(loc.getSessionFolder(sessionId), "done.txt"));
                    } catch (IOException e) {
                        logger.error("Failed to mark session as complete", e);
                    }
                    trainingSessionDetailsService.publishClusteringSession(loc, sessionId,
                            initiator, cp, task);
                }
            }
        }

        @Override
        public FuturePayload buildFuturePayload(MLTaskLoc loc, AnalysisCoreParams cp) {
            return MLBaseService.buildBaseFuturePayload(loc, "Training clustering model", "train", "clustering");
        }

        @Override
        public Void getResult() {
            return null;
        }

        /**
         * Null before the handler exists; after that, the handler's kernel pids.
         */
        @Override
        public List<Integer> getPids() {
            return trainHandler != null ? trainHandler.getKernelPids() : null;
        }
    }

    /**
     * Prepares an existing session for retraining. For each given model it deletes the stop_search
     * file if present, rewrites train_info.json with state PENDING, and collects the id. It then
     * starts a ReTrainWorkThread in that session. A null array gives an empty id set. Unlike
     * trainStartHelper_NT, it does not touch the queue state.
     */
    public void retrainStart_NT(AuthCtx user, AnalysisCoreParams cp, MLTaskLoc loc, String sessionId, ClusteringMLTask task, String[] fullModelIdArray) throws Exception {

        mlBaseService.failIfWorking(loc, false);

        DKUMLUtils.checkClusteringTask(task);

        // reset job
        HashSet<String> fullModelIdSet = new HashSet<>();

        if (fullModelIdArray != null) {
            for (String fullModelId: fullModelIdArray) {
                FullModelId fmi = FullModelId.parse(fullModelId);
                File stopSearchFile = fmi.getStopSearchFile();
                // If a stop_search file cannot be deleted, the method throws before any thread
                // starts; models earlier in the array keep their PENDING state.
                if (stopSearchFile.exists()) {
                    if (!stopSearchFile.delete()) {
                        throw new Exception("Could not delete stop_search file");
                    }
                }

                // The other fields of train_info.json are written back as parsed; only state
                // changes.
                ModelTrainInfo mti = fmi.parseModelFile("train_info.json", ModelTrainInfo.class);
                mti.state = ModelTrainInfo.ModelTrainState.PENDING;
                JSON.prettyToFile(mti, new File(fmi.getModelFolder(), "train_info.json"));
                fullModelIdSet.add(fullModelId);
            }
        }

        ReTrainWorkThread thread = new ReTrainWorkThread((DSSAuthCtx) user, loc, cp, task, sessionId, fullModelIdSet);
        thread.initiator = user.getIdentifier();
        mlBaseService.setWorking(loc, thread);
        thread.init();
        futureService.runFuture(thread, 0, new TypeToken<FutureResponse<Void>>() { });
    }


    /**
     * Reuses TrainWorkThread.execute but with its own init: the handler gets the selected model
     * ids and a retrain preparator for the existing session. No session is created, and no session
     * name or description is given.
     */
    class ReTrainWorkThread extends TrainWorkThread {
        final Set<String> fullModelIds;

        ReTrainWorkThread(DSSAuthCtx user, MLTaskLoc loc, AnalysisCoreParams cp, ClusteringMLTask task, String sessionId, Set<String>fullModelIds) {
            super(user, loc, cp, task, sessionId, null /*userSessionName */, null /* userSessionDescription */);
            this.sessionId = sessionId;
            this.fullModelIds = fullModelIds;
        }

        @Override
        public void init() throws Exception {
            try {
                logger.info("Start retraining session " + sessionId);

                MLTaskHandler<? extends ClusteringMLTask> localTrainHandler= buildMLTaskHandler(cp, loc, task, sessionId, fullModelIds, owner);
                AnalysisWorkSetPreparator preparator = new AnalysisRetrainWorkSetPreparator(MLTask.MLTaskType.CLUSTERING, loc, sessionId, EvaluationLabelsHelper.getTrainTimeLabels(loc, task, cp));
                localTrainHandler.init(preparator);
                synchronized (this) {
                    this.trainHandler = localTrainHandler;
                }
            } catch (Exception e) {
                // Unlike the parent init, only the working flag is cleared here; the queue state
                // is left as it is.
                mlBaseService.setNotWorking(loc);
                throw e;
            }
        }
    }

    /**
     * H2O and MLLIB share the MLlib handler, which is not given fullModelIds; only PY_MEMORY
     * receives them. Any other backend throws, and a null backendType fails the checkNotNull
     * first.
     */
    private MLTaskHandler<? extends ClusteringMLTask> buildMLTaskHandler(
            AnalysisCoreParams acp, MLTaskLoc taskLoc, ClusteringMLTask task, String sessionId,
            Set<String> fullModelIds, AuthCtx user) {
        ErrorContext.checkNotNull(task.backendType);

        switch (task.backendType) {
            case H2O:
            case MLLIB:
                return new MLLibClusteringMLTaskHandler(acp, taskLoc, task, sessionId, user);
            case PY_MEMORY:
                return new PythonClusteringMLTaskHandler(acp, taskLoc, task, sessionId, fullModelIds, user);
            default:
                throw ErrorContext.iaef("Unsupported clustering ML backend: %s", task.backendType);
        }
    }

    /**
     * Scans every running future for a clustering rescoring thread on the same model, comparing
     * ids in string form, and refuses with IllegalStateException if one exists; otherwise it runs
     * a new rescoring future and returns its response.
     */
    public FutureResponse<Void> rescoreStart(AuthCtx user, FullModelId modelId) throws Exception {
        for (FutureThreadBase<?> ft : futureService.getAllThreads().values()) {
            if (ft instanceof ClusteringRescoringHandler.RescoringWorkThread) {
                if (((ClusteringRescoringHandler.RescoringWorkThread) ft).getModelId().equals(modelId.toString())) {
                    throw new IllegalStateException("Already rescoring this model !");
                }
            }
        }
        ClusteringRescoringHandler.RescoringWorkThread thread = new ClusteringRescoringHandler.RescoringWorkThread((DSSAuthCtx) user, modelId);
        return futureService.runFuture(thread, 0, new TypeToken<FutureResponse<Void>>() {});
    }


    /**
     * Queues a session without training it. It allocates the next session id and folder, dumps the
     * task parameters for that session, and writes queue_info.json with the name, description,
     * forceRefresh flag and owner id, which trainQueue later reads.
     */
    public void enqueueSession(AuthCtx user, AnalysisCoreParams cp, MLTaskLoc loc, ClusteringMLTask task, boolean pauseQueue, String userSessionName, String userSessionDescription, Boolean forceRefresh) throws Exception {
        mlBaseService.failIfWorking(loc, true);

        String sessionId = mlBaseService.getNextSessionIdAndCreateSessionFolder(loc);

        DKUMLUtils.dumpParamsOnDisk(cp, loc, task, sessionId);

        try {
            MLBaseService.QueuedSessionMetadata queuedSessionMetadata = new MLBaseService.QueuedSessionMetadata();
            queuedSessionMetadata.userSessionName = userSessionName;
            queuedSessionMetadata.userSessionDescription = userSessionDescription;
            queuedSessionMetadata.forceSplitRefresh = forceRefresh;
            queuedSessionMetadata.sessionOwner = user.getIdentifier();

            JSON.prettyToFile(queuedSessionMetadata, new File(loc.getSessionFolder(sessionId), "queue_info.json"));
        } catch (IOException e) {
            logger.error("Failed to mark session as queued", e);
        }

        // pauseQueue true sets the queue state to false; false leaves the current state unchanged.
        if (pauseQueue) {
            mlBaseService.setQueueState(loc, false);
        }
    }

    /**
     * Starts the next queued session when nothing is training. It returns null while training is
     * in progress or when nothing is queued. If the session's task cannot be loaded, the queue is
     * paused and the session id is still returned, although no training starts.
     */
    public String trainQueue(AnalysisCoreParams cp, MLTaskLoc loc) throws Exception {
        if (mlBaseService.isTraining(loc)) {
            return null;
        }

        String nextSessionId = mlBaseService.getNextQueuedSessionId(loc);
        ClusteringMLTask task = null;
        if (nextSessionId != null) {
            try (Transaction t = transactionService.beginRead()) {
                task = crudService.getCMLSessionTask(loc, nextSessionId, false);
            } catch (Exception e) {
                logger.info("Failed to get ML task", e);
            }

            if (task != null) {

                MLBaseService.QueuedSessionMetadata queuedSessionMetadata = new MLBaseService.QueuedSessionMetadata();
                try {
                    File sessionFolder = loc.getSessionFolder(nextSessionId);
                    File queueInfoFile = new File(sessionFolder, "queue_info.json");
                    // The metadata is read and then the file is deleted, consuming the queue
                    // entry. On IOException the empty metadata built above is used, so name,
                    // description, owner and forceSplitRefresh are all null.
                    queuedSessionMetadata = JSON.parseFile(queueInfoFile, MLBaseService.QueuedSessionMetadata.class);

                    DKUFileUtils.delete(queueInfoFile);

                } catch (IOException e) {
                    logger.info("Failed to delete queue_info.json", e);
                }

                mlBaseService.setQueueState(loc, true);

                DSSAuthCtx user = null;
                try (Transaction t = transactionService.beginRead()) {
                    user = mlBaseService.getQueuedSessionUser(queuedSessionMetadata.sessionOwner, loc);
                }

                // A null forceSplitRefresh counts as false. When it is true,
                // sampling.instanceIdRefresher is incremented and the task saved as the queued
                // session's owner before training starts.
                if (queuedSessionMetadata.forceSplitRefresh != null && queuedSessionMetadata.forceSplitRefresh) {
                    try (RWTransaction t = transactionService.beginWriteAsLoggedInUser(user)) {
                        task.sampling.instanceIdRefresher ++;
                        crudService.saveMLTask(loc, task, true);
                        t.commit("Saved settings of ML task " + task.id + " in " + loc.analysisProjectKey + "." + loc.analysisId);
                    }
                }

                // Passes the queued session id explicitly and runQueue true; trainStartHelper_NT
                // sets the queue state to true again.
                trainStart_NT(user, cp, loc, task, nextSessionId, queuedSessionMetadata.userSessionName, queuedSessionMetadata.userSessionDescription, true);
            }
        }

        // Pauses the queue both when nothing is queued and when the queued task failed to load.
        if (nextSessionId == null || task == null) {
            mlBaseService.setQueueState(loc, false);
        }
        return nextSessionId;
    }

    /**
     * Returns the models currently being trained, followed by the completed models that are not being trained.
     */
    public List<FullModelId> listTaskModelIds(MLTaskLoc taskLoc) {
        // Duplicates are removed through the string form of each id. Example: the working thread
        // reports A and the completed list holds A and B, so the result is [A, B], with A taken
        // from the thread.
        List<FullModelId> ret = Lists.newArrayList();

        HashSet<String> modelsBeingTrained = new HashSet<>();

        MLBaseService.MLTaskWorkThread thread = mlBaseService.getWorkingThread(taskLoc);
        if (thread != null) {
            for (FullModelId fmi : thread.modelsBeingTrained()) {
                modelsBeingTrained.add(fmi.toString());
                ret.add(fmi);
            }
        }

        for (FullModelId fmi : mlBaseService.listCompletedModelIds(taskLoc)) {
            if (!modelsBeingTrained.contains(fmi.toString())) {
                ret.add(fmi);
            }
        }

        return ret;
    }

    /**
     * The map is keyed by each id's string form. Models whose snippet fails are logged and left
     * out, so the map can be smaller than the list, and duplicate ids in the list collapse into
     * one entry.
     */
    public Map<String, ClusteringModelSnippetData> getSnippets_NT(List<FullModelId> fullModelIdList) throws IOException {
        HashMap<String, ClusteringModelSnippetData> ret = new HashMap<>();

        for (FullModelId fmi : fullModelIdList) {
            try {
                ret.put(fmi.toString(), ClusteringResultsReader.makeSnippet(fmi));
            } catch (Exception e) {
                logger.warn("Failed to get status for model "+ fmi, e);
            }
        }

        return ret;
    }

    /**
     * Among snippets with a trainInfo, picks the one with the largest trainInfo.endTime and parses
     * its fullModelId; endTimes 100 and 250 select the second. It returns null when no snippet has
     * a trainInfo, including when every snippet failed.
     */
    public FullModelId getLatestModelId(List<FullModelId> fullModelIdList) throws IOException {
        Map<String, ClusteringModelSnippetData> snippets = getSnippets_NT(fullModelIdList);

        ClusteringModelSnippetData latestVersion = snippets.values().stream().filter(v -> v.trainInfo != null)
                .max(Comparator.comparing(v -> v.trainInfo.endTime)).orElse(null);


        if (latestVersion == null) {
            return null;
        }

        return FullModelId.parse(latestVersion.fullModelId);
    }


    /**
     * guessStatus is read only when no guess is running, so it stays null during a guess. Models
     * are merged as in listTaskModelIds, with in-progress ones flagged true. headSessionTask comes
     * from the last session folder's mltask.json, if a session exists.
     */
    public ClusteringMLTaskStatus getMLTaskStatus_NT(MLTaskLoc taskLoc) throws IOException {
        ClusteringMLTaskStatus ret = new ClusteringMLTaskStatus();

        ret.guessing = mlBaseService.isGuessing(taskLoc);
        ret.training = mlBaseService.isTraining(taskLoc);
        ret.queueStatus = mlBaseService.getQueueStatus(taskLoc);
        if (!ret.guessing) {
            ret.guessStatus = taskLoc.getGuessStatus();
        }

        // see listTaskModelIds()
        HashSet<String> modelsBeingTrained = new HashSet<>();

        MLBaseService.MLTaskWorkThread thread = mlBaseService.getWorkingThread(taskLoc);
        if (thread != null) {
            for (FullModelId fmi : thread.modelsBeingTrained()) {
                modelsBeingTrained.add(fmi.toString());
                ret.addModelIdInfo(fmi, true);
            }
        }

        for (FullModelId fmi : mlBaseService.listCompletedModelIds(taskLoc)) {
            if (!modelsBeingTrained.contains(fmi.toString())) {
                ret.addModelIdInfo(fmi, false);
            }
        }

        File lastSessionFolder = taskLoc.getLastSessionFolder();
        if (lastSessionFolder != null) {
            ret.headSessionTask = JSON.parseFile(new File(lastSessionFolder, "mltask.json"), ClusteringMLTask.class);
        }

        return ret;
    }

    /**
     * Result of the notebook callable: a unique title, the target file and the notebook JSON. It
     * is returned for the caller to store; nothing is saved here.
     */
    public static class NotebookToSave {
        public String transmogrifiedTitle;
        public RelFile newNotebookFile;
        public String jsonContent;
    }

    /**
     * Works in two phases. The eager part, on the calling thread, reads the model details, builds
     * the split sampling info, picks a unique notebook title and resolves the kernel spec. The
     * returned Callable starts an ML kernel, sends a create_clustering_notebook request with all
     * gathered data, and returns the generated content. The kernel and its link are always torn
     * down in the callable's finally.
     */
    @SuppressWarnings("resource")
    public Callable<NotebookToSave> createJupyterNotebook(final FullModelId fmi, String notebookTitle, final AuthCtx authCtx) throws Exception {
        final ClusteringModelDetails cmd = ClusteringResultsReader.makeDetails(fmi);

        final AnalysisCoreParams acp = crudService.getCoreMandatory(fmi.getProjectKey(), fmi.getTaskLoc().analysisId);
        JsonObject splitStuff = new JsonObject();

        // With HEAD_SEQUENTIAL sampling the notebook is told the sampling is respected and uses
        // maxRecords head rows; any other method is marked not respected and uses 100000 rows.
        if(cmd.splitDesc.cparams.selection.samplingMethod == SamplingParam.SamplingMethod.HEAD_SEQUENTIAL) {
            splitStuff.addProperty("respectedSampling", true);
            splitStuff.addProperty("splitSamplingHeadRows", cmd.splitDesc.cparams.selection.maxRecords);
        } else {
            splitStuff.addProperty("respectedSampling", false);
            splitStuff.addProperty("splitSamplingHeadRows", 100000);
        }

        // Existing notebook names in the project are listed under DSSAuthCtx.newNone() rather than
        // authCtx; they are registered so the new title differs from all of them.
        List<JupyterUtils.JupyterNotebookListEntry> existingNotebooks = jupyterService.listSimple(DSSAuthCtx.newNone(), fmi.getProjectKey());
        StringTransmogrifier transmogrifier = new StringTransmogrifier();
        for (JupyterUtils.JupyterNotebookListEntry nbk : existingNotebooks) {
            transmogrifier.addAlreadyTransmogrifiedAcceptDupes(nbk.name);
        }
        // Any run of backslashes, colons, slashes or whitespace becomes one space: "My/Model:  v2"
        // becomes "My Model v2".
        notebookTitle = notebookTitle.replaceAll("[\\\\:/\\s]+", " ");
        String transmogrifiedTitle = transmogrifier.transmogrify(notebookTitle);
        final RelFile newNotebookFile = jupyterService.getNotebookFile(fmi.getProjectKey(), transmogrifiedTitle);

        CodeEnvSelection envSelection = cmd.coreParams.executionParams.envSelection;
        // When no kernel spec is found for the model's code environment, the pair
        // "python3"/"Python 3" is used.
        Pair<String, String> nameAndDisplayNameOfKernelSpecs = jupyterService.getNameAndDisplayNameOfKernelSpecs(fmi.getProjectKey(), envSelection)
                .orElse(Pair.of("python3", "Python 3"));
        final String finalKernelName = nameAndDisplayNameOfKernelSpecs.getLeft();
        final String finalKernelDisplayName = nameAndDisplayNameOfKernelSpecs.getRight();

        return new Callable<NotebookToSave>() {

            @Override
            public NotebookToSave call() throws Exception {
                IAnalysisMLKernel dk = null;
                SingleCommandKernelLink link = null;

                logger.info("Acquiring a kernel");
                PortRangeParams dssPortRange = ApplicationConfigurator.getPortRangeParams();
                try {
                    // The link gets a fresh 16-character secret and the port range from the
                    // configuration; the kernel runs against the model folder.
                    link = new SingleCommandKernelLink(SecretKeyGenerator.generate(16), dssPortRange);
                    dk = new AnalysisMLKernel(link, null, fmi.getProjectKey(), null, authCtx, fmi.getModelFolder(), null);
                    dk.start();
                    JsonObject obj = new JsonObject();
                    obj.addProperty("model_name", cmd.userMeta.name);
                    obj.addProperty("model_date", cmd.trainInfo.startTime / 1000);
                    obj.addProperty("dataset_smartname", acp.inputDatasetSmartName);
                    obj.add("script", JSON.toJsonObject(cmd.trainedWithScript));
                    obj.add("preparation_output_schema", JSON.toJsonObject(cmd.splitDesc.schema));
                    obj.add("split_stuff", splitStuff);
                    obj.add("pre_train", JSON.toJsonObject(cmd.modeling));
                    obj.add("post_train", JSON.toJsonObject(cmd.actualParams.resolved));
                    obj.add("preprocessing_params", JSON.toJsonObject(cmd.preprocessing));
                    obj.addProperty("kernel_name", finalKernelName);
                    obj.addProperty("kernel_display_name", finalKernelDisplayName);

                    String jsonContent = null;
                    try {
                        jsonContent = link.executeAsync(
                                new AnalysisMLKernel.ComputeRequest("create_clustering_notebook", obj.toString()),
                                null, String.class, "Failed to convert to notebook").call();
                    } catch (SocketBlockLinkException e) {
                        throw dk.maybeRethrowAsProcessDied(e.withLogTail(dk));
                    }

                    NotebookToSave notebookToSave = new NotebookToSave();
                    notebookToSave.newNotebookFile = newNotebookFile;
                    notebookToSave.transmogrifiedTitle = transmogrifiedTitle;
                    notebookToSave.jsonContent = jsonContent;
                    return notebookToSave;

                } finally {
                    // The kernel is killed first and the link closed second. Each step catches and
                    // logs its own failure, so the other step still runs and the result or
                    // original exception is not replaced.
                    if (dk != null) {
                        try {
                            dk.killWithoutMercy();
                        } catch (Exception e) {
                            logger.error("Failure while destroying ml kernel", e);
                        }
                    }

                    if (link != null) {
                        try {
                            link.close();
                        } catch (Exception e) {
                            logger.error("Failure while closing link to kernel", e);
                        }
                    }
                }
            }
        };
    }

    /**
     * Uses the task's sampling dataset when one is set, otherwise the analysis input dataset. The
     * smart name is resolved relative to the analysis project, then read access is checked, which
     * can throw DKUSecurityException.
     */
    public void checkSourceDatasetPermissions(AuthCtx authCtx, AnalysisCoreParams acp, MLTaskLoc loc) throws IOException, DKUSecurityException {
        ClusteringMLTask task = crudService.getCMLTask(loc);
        String ref = task.sampling.datasetSmartName == null ? acp.inputDatasetSmartName : task.sampling.datasetSmartName;
        AnyLoc dsLoc = AnyLoc.resolveSmart(loc.analysisProjectKey, ref);
        projectsService.checkDatasetReadAccessRegardlessOfContext(authCtx, dsLoc);
    }

    /**
     * Loads the analysis data as the given user and asks the policy's meta for a guesser bound to
     * the task and that table. The callers log and save the same task object afterwards, relying
     * on the guesser to update it in place.
     */
    private ClusteringGuesser getGuesser(AnalysisCoreParams cp, ClusteringMLTask task, AuthCtx user) throws Exception {
        MemScriptRunner.TableWithReport dataTable = dataService.getCachedUnfiltered_NOTRANSACTION(cp, user);
        return task.guessPolicy.meta.getGuesser(task, dataTable.table);
    }
}

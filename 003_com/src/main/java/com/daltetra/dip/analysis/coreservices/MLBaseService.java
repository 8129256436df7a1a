/*
 * Manages the on-disk life of ML task sessions and models, and the in-memory record of which tasks
 * are guessing, training or queued. Sessions live as folders under a task location; a folder
 * holding queue_info.json but no done.txt counts as queued. When a work thread ends,
 * postRunCleanup calls checkAndRunQueue, which hands the next queued session to the prediction or
 * clustering service unless the queue is paused. Deleting models removes their folders, publishes
 * an event, then prunes splits and preprocessing sets that remaining models no longer use. It also
 * warns about runtime code-env problems before training and copies feature handling between tasks
 * when the destination backend supports it.
 */
package com.daltetra.dip.analysis.coreservices;

import com.daltetra.dip.ApplicationConfigurator;
import com.daltetra.dip.analysis.ml.DKUMLUtils;
import com.daltetra.dip.analysis.ml.FullModelId;
import com.daltetra.dip.analysis.ml.MLPaths;
import com.daltetra.dip.analysis.ml.MLTaskLoc;
import com.daltetra.dip.analysis.ml.interactivemodel.InteractiveModelService;
import com.daltetra.dip.analysis.ml.prediction.split.SplitDesc;
import com.daltetra.dip.analysis.ml.prediction.split.SplitGenerator;
import com.daltetra.dip.analysis.ml.shared.AnalysisTrainLoggingAppender;
import com.daltetra.dip.analysis.ml.shared.ModelStateHelper;
import com.daltetra.dip.analysis.ml.shared.ResultsReaderBase;
import com.daltetra.dip.analysis.ml.shared.TrainDiagnosisGenerator;
import com.daltetra.dip.analysis.model.MLTask;
import com.daltetra.dip.analysis.model.ModelTrainInfo;
import com.daltetra.dip.analysis.model.core.AnalysisCoreParams;
import com.daltetra.dip.analysis.model.core.ModelUserMeta;
import com.daltetra.dip.analysis.model.prediction.PreTrainStatus;
import com.daltetra.dip.analysis.model.prediction.PredictionMLTask;
import com.daltetra.dip.analysis.model.prediction.SingleTargetPredictionMLTask;
import com.daltetra.dip.analysis.model.preprocessing.CatFeaturePreprocessingParams;
import com.daltetra.dip.analysis.model.preprocessing.FeaturePreprocessingParams;
import com.daltetra.dip.analysis.model.preprocessing.NumFeaturePreprocessingParams;
import com.daltetra.dip.analysis.model.preprocessing.TextFeaturePreprocessingParams;
import com.daltetra.dip.code.CodeEnvModel;
import com.daltetra.dip.code.CodeEnvSelection;
import com.daltetra.dip.code.CodeEnvSelector;
import com.daltetra.dip.code.DesignNodeCodeEnvsService;
import com.daltetra.dip.code.PythonCodeEnvPackagesUtils;
import com.daltetra.dip.containers.exec.ContainerExecConfigSelector;
import com.daltetra.dip.containers.exec.ContainerExecRuntimeConfig;
import com.daltetra.dip.containers.exec.WorkloadType;
import com.daltetra.dip.coremodel.InfoMessage;
import com.daltetra.dip.dao.UsersDAO;
import com.daltetra.dip.distributed.metrics.ContainerUsageMetrics;
import com.daltetra.dip.exceptions.DKUSecurityException;
import com.daltetra.dip.futures.DSSFuturePayloadUtils;
import com.daltetra.dip.futures.FuturePayload;
import com.daltetra.dip.futures.FutureService;
import com.daltetra.dip.futures.FutureThread;
import com.daltetra.dip.io.DockerSimplePythonKernel;
import com.daltetra.dip.io.KubernetesSimplePythonKernel;
import com.daltetra.dip.io.LocalSimplePythonKernel;
import com.daltetra.dip.security.AuthCtx;
import com.daltetra.dip.security.DSSAuthCtx;
import com.daltetra.dip.security.auth.NotLoggedInException;
import com.daltetra.dip.security.impersonation.FilesystemACLUtils;
import com.daltetra.dip.security.model.PublicAPIKey;
import com.daltetra.dip.server.SpringUtils;
import com.daltetra.dip.server.api.auth.PublicAPIKeysService;
import com.daltetra.dip.server.notifications.backend.ModelVersionDeletedEvent;
import com.daltetra.dip.server.services.PubSubService;
import com.daltetra.dip.server.services.TransactionService;
import com.daltetra.dip.server.services.UsersService;
import com.daltetra.dip.shaker.server.MemScriptRunner;
import com.daltetra.dip.transactions.ifaces.Transaction;
import com.daltetra.dip.utils.AutoCloseableLock;
import com.daltetra.dip.utils.DKUFileUtils;
import com.daltetra.dip.utils.DKUtils;
import com.daltetra.dip.utils.ErrorContext;
import com.daltetra.dip.utils.ExceptionUtils;
import com.daltetra.dip.utils.JSON;
import com.daltetra.dip.utils.NamedLock;
import com.daltetra.dip.utils.NotImplementedException;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class MLBaseService {

    static {
        // Runs once when the class is initialized, before any instance or static method of this
        // service is used.
        DKUMLUtils.loadClasses();
    }

    /**
     * Static so that the nested work thread class and the static payload builder can log through
     * the same logger.
     */
    private static Logger logger = Logger.getLogger("dku.analysis.prediction");

    @Autowired protected AnalysisDataService dataService;
    @Autowired protected AnalysisCRUDService crudService;
    @Autowired protected DesignNodeCodeEnvsService designNodeEnvsService;
    @Autowired protected InteractiveModelService interactiveModelService;
    @Autowired protected TransactionService transactionService;
    @Autowired protected FutureService futureService;
    @Autowired protected PredictionService predictionService;
    @Autowired protected ClusteringService clusteringService;
    @Autowired protected UsersService usersService;
    @Autowired protected PublicAPIKeysService publicAPIKeysService;
    @Autowired protected PubSubService pubSubService;

    /**
     * The returned set is the key set of the cached table's column map, so it is a view rather
     * than a copy; callers should not modify it.
     */
    public Set<String> getColumnNames(AnalysisCoreParams acp, AuthCtx user) throws Exception {
        MemScriptRunner.TableWithReport dataTable = dataService.getCachedUnfiltered_NOTRANSACTION(acp, user);
        return dataTable.table.columns.keySet();
    }

    /**
     * A stop_search marker that already exists counts as success, so calling this twice is
     * harmless. The first creation failure throws, and markers already written for earlier models
     * stay in place. The message names the model folder rather than the marker file.
     */
    public void stopGridSearch_NT(List<FullModelId> fullModelIds) throws Exception {
        for (FullModelId fmi : fullModelIds) {
            File stopSearchFile = fmi.getStopSearchFile();
            if (!stopSearchFile.exists() && !stopSearchFile.createNewFile()) {
                throw new Exception("Failed to create stop_search file " + fmi.getModelFolder());
            }
        }
    }

    /**
     * Session-wide variant: it only walks folders whose whole name matches, e.g. s3/pp1/m2
     * receives s3/pp1/m2/stop_search, while pp1_old or m2.tmp are skipped because matches() needs
     * the entire name to fit. Files at either level are ignored.
     */
    public void stopGridSearchSession_NT(MLTaskLoc mlTaskLoc, String sessionId) throws Exception {

        File sessionFolder = mlTaskLoc.getSessionFolder(sessionId);

        for (File ppFolder : sessionFolder.listFiles()) {
            if (ppFolder.isDirectory() && ppFolder.getName().matches("pp[0-9]+")) {
                for (File mFolder : ppFolder.listFiles()) {
                    if (mFolder.isDirectory() && mFolder.getName().matches("m[0-9]+")) {
                         File stopSearchFile = new File(mFolder, "stop_search");

                        if (!stopSearchFile.exists() && !stopSearchFile.createNewFile()) {
                            throw new Exception("Failed to create stop_search file " + stopSearchFile.getAbsolutePath());
                        }
                    }
                }
            }
        }
    }

    /**
     * Completion is marked only by a done.txt directly inside the session folder.
     */
    private boolean isSessionDone(File sessionFolder) {
        return DKUFileUtils.exists(sessionFolder, "done.txt");
    }

    /**
     * Returns folder names, not parsed ids; an absent sessions folder yields an empty list rather
     * than an error.
     */
    private List<String> listCompletedSessions(MLTaskLoc taskLoc) {
        List<String> ret = new ArrayList<>();
        if (!taskLoc.getSessionsFolder().isDirectory()) {
            return ret;
        }
        for(File f: DKUFileUtils.listSubfoldersOf(taskLoc.getSessionsFolder())) {
            if (isSessionDone(f)) {
                ret.add(f.getName());
            }
        }
        return ret;
    }

    /**
     * A model counts as finished only if train_info.json parses and its state is set and not a
     * training state; any parse or read error is logged and treated as unfinished, so a damaged
     * file never makes a model look complete.
     */
    private boolean isModelFinished(FullModelId fmi) {
        try {
            ModelTrainInfo mti = fmi.parseModelFile("train_info.json", ModelTrainInfo.class);
            return mti.state != null && !mti.state.isBeingTrained();
        } catch (Exception e) {
            logger.warn("Error trying to parse train_info.json for model " + fmi, e);
            return false;
        }
    }

    /**
     * A done session contributes all its models without reading their train info; in a running
     * session each model is checked on its own, so models that already finished are included
     * early. The HashSet drops duplicates by FullModelId equality, and the returned list has no
     * defined order.
     */
    public List<FullModelId> listCompletedModelIds(MLTaskLoc taskLoc) {

        Set<FullModelId> completedModelIds = new HashSet<>();

        for (File folder : DKUFileUtils.listSubfoldersOf(taskLoc.getSessionsFolder())) {
            List<FullModelId> modelIds = taskLoc.listModelIds(folder.getName());

            if (isSessionDone(folder)) {
                completedModelIds.addAll(modelIds);
            } else {
                for (FullModelId modelId : modelIds) {
                    if (isModelFinished(modelId)) {
                        completedModelIds.add(modelId);
                    }
                }
            }
        }

        return new ArrayList<FullModelId>(completedModelIds);
    }

    /**
     * Session ids are a one-character prefix followed by digits, e.g. "s12" gives 12; an id whose
     * remainder is not numeric throws NumberFormatException.
     */
    public int getSessionNumber(String sessionId) {
        return Integer.parseInt(sessionId.substring(1));
    }

    /**
     * Fields as read from a session's queue_info.json.
     */
    public static class QueuedSessionMetadata {
        public String userSessionName;
        public String userSessionDescription;
        public Boolean forceSplitRefresh;
        public String sessionOwner;
    }

    /**
     * id is the session folder name; metadata stays null when queue_info.json could not be parsed.
     */
    public static class QueuedSession {
        String id;
        QueuedSessionMetadata metadata;
    }

    /**
     * A session whose queue_info.json fails to parse is still listed, only without metadata. The
     * sort is numeric on the session number, so s2 comes before s10, which a plain string sort
     * would reverse.
     */
    public List<QueuedSession> listQueuedSessions(MLTaskLoc taskLoc) {
        List<QueuedSession> queuedSessions = new ArrayList<>();

        if (taskLoc.getSessionsFolder().isDirectory()) {
            for (File f : taskLoc.getSessionsFolder().listFiles()) {
                if (sessionIsQueued(f)) {
                    QueuedSession queuedSession = new QueuedSession();
                    queuedSession.id = f.getName();
                    try {
                        File queueInfoFile = new File(f, "queue_info.json");
                        queuedSession.metadata = JSON.parseFile(queueInfoFile, QueuedSessionMetadata.class);
                    } catch (IOException e) {
                        logger.info("Failed to read queue_info.json", e);
                    }

                    queuedSessions.add(queuedSession);
                }
            }

            Collections.sort(queuedSessions, new Comparator<QueuedSession>() {
                @Override
                public int compare(QueuedSession s1, QueuedSession s2) {
                    return Integer.compare(getSessionNumber(s1.id), getSessionNumber(s2.id));
                }
            });
        }

        return queuedSessions;
    }

    /**
     * Rescans the sessions folder on every call.
     */
    public int getQueueLength(MLTaskLoc taskLoc) {
        return listQueuedSessions(taskLoc).size();
    }

    /**
     * Only an explicit PAUSED stops the queue; RUNNING and UNKNOWN both proceed. If the task
     * cannot be read, the queue is paused and taskType stays null, so neither service is called.
     */
    public void checkAndRunQueue(AnalysisCoreParams cp, MLTaskLoc loc) throws Exception {
        if (getQueueStatus(loc) == MLTaskQueueStatus.PAUSED) {
            return;
        }

        MLTask.MLTaskType taskType = null;
        // The read transaction is closed before training starts, so the training call does not run
        // inside it.
        try (Transaction t = transactionService.beginRead()) {
            taskType = crudService.getMLTask(loc).taskType;
        } catch (Exception e) {
            logger.info("Failed to get ML task type", e);
            setQueueState(loc, false);
        }

        if (taskType == MLTask.MLTaskType.PREDICTION) {
            predictionService.trainQueue(cp, loc);
        } else if (taskType == MLTask.MLTaskType.CLUSTERING) {
            clusteringService.trainQueue(cp, loc);
        }
    }

    /**
     * Dequeuing only removes queue_info.json; the session folder itself is kept. Ids that are not
     * queued, including finished sessions, are left untouched, and a delete failure is logged and
     * the loop goes on.
     */
    public void deleteQueuedSessionsById(MLTaskLoc taskLoc, List<String> sessionList) {
        for (String sessionId: sessionList) {
            File f = taskLoc.getSessionFolder(sessionId);
            if (sessionIsQueued(f)) {
                try {
                    DKUFileUtils.delete(new File(f, "queue_info.json"));
                } catch (IOException e) {
                    logger.info("Failed to delete queue_info.json", e);
                }
            }
        }
    }

    /**
     * The next session is the oldest queued folder by modification time, not by session number.
     * Returns null when the sessions folder is missing or empty, or when no folder is queued.
     */
    public String getNextQueuedSessionId(MLTaskLoc loc) {
        String nextSessionId = null;

        File[] sessionsList = loc.getSessionsFolder().listFiles();
        if (sessionsList == null || sessionsList.length == 0) {
            return nextSessionId;
        }

        // Arrays.sort on objects is stable, so folders with equal timestamps keep the order
        // listFiles returned them in.
        Arrays.sort(sessionsList, Comparator.comparingLong(File::lastModified));

        for (File f : sessionsList) {
            if (sessionIsQueued(f)) {
                nextSessionId = f.getName();
                break;
            }
        }

        return nextSessionId;
    }

    /**
     * Requires all three: a directory, a queue_info.json inside it, and no done.txt.
     */
    private boolean sessionIsQueued(File f) {
        return (
            f.isDirectory()
            && new File(f, "queue_info.json").exists()
            && !new File(f, "done.txt").exists()
        );
    }

    /**
     * Resolves the owner login stored for a queued session. An internal user wins; otherwise a
     * login prefixed "api:" is read as an API key id, e.g. "api:k1" looks up "k1". A
     * NotLoggedInException becomes an error carrying its cause messages, and an unknown user or
     * key raises the same error without them.
     */
    public DSSAuthCtx getQueuedSessionUser(String login, MLTaskLoc loc) throws Exception {
        DSSAuthCtx user = null;

        UsersDAO.User u = usersService.getInternalUserOrNullUnsafe(login);

        try {
            if (u != null) {
                user = DSSAuthCtx.forUserLogin(u);
            } else if (login.startsWith("api:")) {
                PublicAPIKey apiKey = publicAPIKeysService.getKeyById(login.substring(4));
                if (apiKey != null) {
                    user = DSSAuthCtx.forAPIKey(apiKey);
                }
            }
        } catch (NotLoggedInException e) {
            logger.warn(String.format("Failed to retrieve user %s for ML Task %s", login, loc), e);
            throw ErrorContext.iaef("Cannot run ML Task %s as user %s", loc, login, ExceptionUtils.getMessageWithCauses(e));
        }

        if (user != null) {
            return (DSSAuthCtx) user;
        }
        throw ErrorContext.iaef("Cannot run ML Task %s as user %s", loc, login);
    }

    /**
     * Reports problems as messages on pts instead of throwing, except for Deep Hub tasks, which
     * are rejected at once. Checks run in order: resolve the env name, sentence-embedding models,
     * container build, then package compatibility. A null env name with an explicit env mode only
     * warns that no env is selected; a null name in other modes is checked against built-in
     * compatibility. An IOException or DKUSecurityException from any step adds one generic warning
     * and skips the checks after it.
     */
    void checkVisualMlRuntime(
        AuthCtx user,
        PreTrainStatus pts,
        String projectKey,
        MLTask task
    ) {
        if (task instanceof SingleTargetPredictionMLTask.DeepHubPredictionMLTask) {
            throw new java.lang.IllegalArgumentException(
                "Visual ML Env Selection check not supported for Deep Hub, because it uses an internal code env."
            );
        }
        final String PLEASE_SELECT_COMPATIBLE = "Please select a compatible code-env in 'Runtime environment'.";
        MLTaskCodeEnvCompatibilityComputer incompatibilityComputer = new MLTaskCodeEnvCompatibilityComputer(task);
        try {
            String envName = new CodeEnvSelector().selectForDoctor(
                projectKey,
                task.envSelection
            );
            checkSentenceEmbeddingEnvCompatibility(
                pts,
                task,
                envName
            );
            checkVisualMLContainerSelection(user, pts, envName, projectKey, task);
            if (envName == null && task.envSelection.envMode == CodeEnvSelection.EnvMode.EXPLICIT_ENV) {
                pts.messages.add(InfoMessage.warning(
                    "No runtime code-env selected",
                    PLEASE_SELECT_COMPATIBLE
                ));
            } else {
                PythonCodeEnvPackagesUtils.PythonEnvPackages envPackages = null;
                PythonCodeEnvPackagesUtils.CodeEnvVisualMLCompat envCompat;
                if (envName != null) {
                    CodeEnvModel.DesignUIPythonEnv env = designNodeEnvsService.getPythonEnvForUI(
                        envName,
                        false
                    );
                    envPackages = PythonCodeEnvPackagesUtils.getEnvPackages(env);
                    envCompat = new PythonCodeEnvPackagesUtils.CodeEnvVisualMLCompat(envPackages);
                } else {
                    envCompat = PythonCodeEnvPackagesUtils.CodeEnvVisualMLCompat.builtinEnvCompatibility();
                }

                // Reasons are joined with ".\n" and followed by the selection hint, e.g. a single
                // reason R yields "R.\nPlease select a compatible code-env in 'Runtime
                // environment'."
                Set<String> envIncompatibilityReasons = incompatibilityComputer.getIncompatibilityReasons_NT(envCompat);
                if (envIncompatibilityReasons != null && !envIncompatibilityReasons.isEmpty()) {
                    List<String> fullMessage = new ArrayList<>(envIncompatibilityReasons);
                    fullMessage.add(PLEASE_SELECT_COMPATIBLE);
                    String badEnvMessageStr = "Runtime code-env seems incompatible with " + incompatibilityComputer.getMLTaskDescriptionForCompatibility(envCompat);

                    pts.messages.add(InfoMessage.warning(
                        badEnvMessageStr,
                        String.join(".\n", fullMessage)
                    ));
                }
            }
        } catch (IOException|DKUSecurityException e) {
            logger.warn("Failed to fetch information about mltask code-env", e);
            pts.messages.add(InfoMessage.warning(
                "Failed to fetch information about selected env",
                PLEASE_SELECT_COMPATIBLE
            ));
        }
    }

    /**
     * Only matters when a named env is used and the task resolves to a container config. Candidate
     * configs are limited to the USER_CODE workload type, and the warning fires when the env has
     * no image built for the chosen config's name.
     */
    public void checkVisualMLContainerSelection(
        AuthCtx user,
        PreTrainStatus pts,
        String envName,
        String projectKey,
        MLTask task
    ) throws IOException, DKUSecurityException {
        if (envName == null) { // Not picking explicit env
            return;
        }

        ContainerExecRuntimeConfig containerConfig = new ContainerExecConfigSelector().selectForML_autoTXN(
            user,
            projectKey,
            task.containerSelection,
            task.backendType
        );

        if (containerConfig == null) { // Not in container
            return;
        }

        List<ContainerExecRuntimeConfig> containerExecConfigs = ApplicationConfigurator.getGeneralSettings()
            .containerSettings.listExecConfigsForWorkloadType(WorkloadType.USER_CODE);
        Set<String> imagesBuiltForContainerConf = designNodeEnvsService.builtForContainerConfs(
            user,
            envName,
            CodeEnvModel.EnvLang.PYTHON,
            containerExecConfigs
        );
        if (!imagesBuiltForContainerConf.contains(containerConfig.name)) {
            pts.messages.add(InfoMessage.warning(
                "Runtime code-env not built for this containerized configuration.",
                String.format(
                    "Build or ask your administrator to rebuild your selected code env (%s) for your containerized configuration (%s)",
                    envName, containerConfig.name
                )
            ));
        }
    }

    /**
     * Returns before reading any env metadata when no feature uses code-env sentence embedding.
     * For each such feature: a blank model name adds a fatal message; a model absent from the
     * env's resource metadata is only logged; a model flagged not compatible adds a warning naming
     * its type, or an empty type when none is recorded.
     */
    private void checkSentenceEmbeddingEnvCompatibility(
        PreTrainStatus pts,
        MLTask task,
        String envName
    ) throws IOException {
        Map<String, String> codeEnvSentenceEmbeddedFeaturesAndModels = task.getPreprocessingParams().codeEnvSentenceEmbeddedFeaturesAndModels();
        if (codeEnvSentenceEmbeddedFeaturesAndModels.isEmpty()) {
            return;
        }

        CodeEnvModel.CodeEnvResourcesModelsMeta modelsMeta = designNodeEnvsService.getResourcesModelsMeta(envName);

        for (Map.Entry<String, String> sentenceEmbeddedFeature : codeEnvSentenceEmbeddedFeaturesAndModels.entrySet()) {
            String sentenceEmbeddingFeatureName = sentenceEmbeddedFeature.getKey();
            String sentenceEmbeddingModelName = sentenceEmbeddedFeature.getValue();
            if (StringUtils.isBlank(sentenceEmbeddingModelName)) {
                pts.messages.add(InfoMessage.fatal(
                    "Text embedding requires a model to be selected for feature: " + sentenceEmbeddingFeatureName
                ));
                continue;
            }

            if (!modelsMeta.sentence_transformers.containsKey(sentenceEmbeddingModelName)) {
                logger.info("Skipping validation for model not in code env resources: " + sentenceEmbeddingModelName);
                continue;
            }

            if (!modelsMeta.sentence_transformers.get(sentenceEmbeddingModelName).compat) {
                String selectedModelType = modelsMeta.sentence_transformers.get(sentenceEmbeddingModelName).type;
                if (selectedModelType == null) {
                    selectedModelType = "";
                }
                pts.messages.add(InfoMessage.warning(
                    "Text embedding model seems incompatible",
                    String.format(
                        "Model type %s used for feature %s seems incompatible with text embedding.",
                        selectedModelType,
                        sentenceEmbeddingFeatureName
                    )
                ));
            }
        }
    }

    /**
     * Removes the whole selection folder of the task.
     */
    public void forgetFeatureSelection(MLTaskLoc loc) throws IOException {
        logger.info("Forgetting feature selection for " + loc);
        DKUFileUtils.deleteDirectory(loc.getSelectionFolder());
    }

    /**
     * Each id is parsed and deleted on its own, so one failure is logged and the rest still go
     * through. The restrictive ACL mask is removed before deleting, and the deletion event is
     * published only after the folder is gone. Tasks are gathered in a set so each is cleaned
     * once, after all deletions, splits first and then preprocessing sets.
     */
    public void deleteModels(List<String> fullModelIds) {
        logger.info("Deleting some models");
        Set<MLTaskLoc> taskLocs = new HashSet<>();
        for (String fmiStr : fullModelIds) {
            try {
                FullModelId fmi = FullModelId.parse(fmiStr);
                logger.info("Deleting " + fmiStr);
                File modelFolder = fmi.getModelFolder();
                FilesystemACLUtils.removeACLRestrictiveMask(modelFolder);
                DKUFileUtils.deleteDirectory(modelFolder);
                if (fmi.getType() == FullModelId.Type.ANALYSIS) {
                    // Only analysis tasks get their splits and preprocessing sets cleaned up
                    taskLocs.add(fmi.getTaskLoc());
                }
                pubSubService.publish(new ModelVersionDeletedEvent(fmi.toString()));
            } catch (Exception e) {
                logger.warn("failed to delete", e);
            }
        }
        for (MLTaskLoc taskLoc : taskLocs) {
            logger.info("Task loc " + taskLoc + " was changed, cleaning up");
            try {
                keepOnlyUsedSplits(taskLoc);
                keepOnlyUsedPreprocessingSets(taskLoc);
            } catch (IOException e) {
                logger.warn("Failed to cleanup ML Task " + taskLoc, e);
            }
        }
    }

    /**
     * Only completed sessions are pruned, so preprocessing folders of running sessions are never
     * removed while their models may still appear. A preprocessing folder with no subfolder named
     * m followed by digits is deleted whole; plain files in a session folder are ignored.
     */
    private void keepOnlyUsedPreprocessingSets(MLTaskLoc taskLoc) throws IOException {
        for(String sessionId: listCompletedSessions(taskLoc)) {
            logger.debug("Cleanup preprocessing sets of done session " + sessionId);
            File sessionFolder = taskLoc.getSessionFolder(sessionId);
            // Only checked when the JVM runs with assertions enabled.
            assert(sessionFolder.isDirectory());
            for(File preprocFolder: sessionFolder.listFiles()) {
                if (preprocFolder.isDirectory()) {
                    int models = 0;
                    for(File modelFolder: preprocFolder.listFiles()) {
                        if (modelFolder.isDirectory() && modelFolder.getName().matches("m\\d+")) {
                            models++;
                        }
                    }
                    if (models == 0) {
                        logger.info("No model left in preprocessing set " + preprocFolder.getName() + ", removing it");
                        DKUFileUtils.forceDelete(preprocFolder);
                    }
                }
            }
        }
    }

    /**
     * Gathers the models whose splits must be kept: completed ones plus those the current work
     * thread reports as training, so splits in use by a running session survive cleanup.
     */
    private List<FullModelId> listAllModelsIdsOfTask(MLTaskLoc taskLoc) {
        // First list all completed models of the task
        List<FullModelId> modelIdsRemainingInThisTask = this.listCompletedModelIds(taskLoc);
        // Then also list models being trained
        HashSet<String> modelsBeingTrained = new HashSet<>();
        // Synchronized lookup; null when no thread is training this task, in which case only
        // completed models count.
        MLTaskWorkThread thread = this.getWorkingThread(taskLoc);
        if (thread != null) {
            for (FullModelId fmi : thread.modelsBeingTrained()) {
                modelsBeingTrained.add(fmi.toString());
                modelIdsRemainingInThisTask.add(fmi);
            }
        }
        for (FullModelId fmi : this.listCompletedModelIds(taskLoc)) {
            if (!modelsBeingTrained.contains(fmi.toString())) {
                modelIdsRemainingInThisTask.add(fmi);
            }
        }
        return modelIdsRemainingInThisTask;
    }

    /**
     * Reads the task type, and for prediction the full task, in separate short read transactions,
     * then asks the matching service to pick the latest model from its own model list. Any other
     * task type throws IllegalArgumentException.
     */
    public FullModelId getLatestModelId(MLTaskLoc taskLoc) throws IOException {
        FullModelId fmi = null;

        MLTask.MLTaskType taskType;
        try (Transaction t = transactionService.beginRead()) {
            taskType = crudService.getMLTask(taskLoc).taskType;
        }
        if (taskType == MLTask.MLTaskType.PREDICTION) {
            PredictionMLTask pmlTask;
            try (Transaction t = transactionService.beginRead()) {
                pmlTask = crudService.getPMLTask(taskLoc);
            }
            List<FullModelId> fullModelIdList = predictionService.listTaskModelIds(taskLoc);
            fmi = predictionService.getLatestModelId(pmlTask, fullModelIdList);
        } else if (taskType == MLTask.MLTaskType.CLUSTERING) {
            List<FullModelId> fullModelIdList = clusteringService.listTaskModelIds(taskLoc);
            fmi = clusteringService.getLatestModelId(fullModelIdList);
        } else {
            throw new IllegalArgumentException("Unsupported task type: " + taskType);
        }
        return fmi;
    }

    /**
     * A split instance is kept when at least one remaining model's split description names it, or
     * when it is still being computed, so splits under construction are not deleted before any
     * model refers to them. Models without a split description add nothing.
     */
    public void keepOnlyUsedSplits(MLTaskLoc taskLoc) throws IOException {
        logger.info("Keeping only used splits for task loc " + taskLoc);
        List<FullModelId> modelIdsRemainingInThisTask = this.listAllModelsIdsOfTask(taskLoc);
        // We now have list of all models, we can compute the split to keep
        Set<String> requiredSplitIds = new HashSet<>();
        for (FullModelId fmi : modelIdsRemainingInThisTask) {
            SplitDesc splitDesc = ResultsReaderBase.readSplitDesc(fmi);
            if (splitDesc != null) {
                requiredSplitIds.add(splitDesc.instanceId);
            }
        }
        logger.info("Keeping only the following split descs: " + JSON.log(requiredSplitIds));
        logger.info("Plus the ones being built: " + SplitGenerator.getSplitsBeingComputed(taskLoc));
        requiredSplitIds.addAll(SplitGenerator.getSplitsBeingComputed(taskLoc));
        taskLoc.keepOnlySplits(requiredSplitIds);
    }

    /**
     * Deletes every entry in the splits folder, files and subfolders alike, but keeps the folder;
     * unlike keepOnlyUsedSplits it does not look at which models use them. A missing folder is a
     * no-op.
     */
    public void deleteAllSplits(MLTaskLoc taskLoc) throws IOException {
        logger.info("Deleting all splits for task loc " + taskLoc);
        if (taskLoc.getSplitsFolder().isDirectory()) {
            for (File f : taskLoc.getSplitsFolder().listFiles()) {
                DKUFileUtils.forceDelete(f);
            }
        }
    }

    /**
     * Static, so beans are fetched through SpringUtils rather than injected. Any Throwable while
     * reading the task name is logged and the payload is still built with a null name. The part
     * string is used both as the action and as the target's part.
     */
    public static FuturePayload buildBaseFuturePayload(MLTaskLoc loc, String displayName, String part, String modelType) {
        FuturePayload fp = new FuturePayload();
        fp.action = part;
        String taskName = null;
        try (Transaction t = SpringUtils.getBean(TransactionService.class).beginRead()) {
            taskName = SpringUtils.getBean(AnalysisCRUDService.class).getMLTask(loc).name;
        } catch (Throwable e) {
            logger.info("Failed to get ML task", e);
        }
        fp.targets.add(DSSFuturePayloadUtils.forMLTaskModel(loc, modelType, taskName).withPart(part));
        fp.displayName = displayName;
        return fp;
    }

    /**
     * Base for background threads that train an ML task. The location, params and payload are
     * fixed at construction; subclasses supply init, the models being trained, the process ids and
     * the payload, and partial abort is refused unless a subclass overrides it.
     */
    public static abstract class MLTaskWorkThread extends FutureThread<Void> {
        /**
         * getSessionLogFiles returns one train.log per model, taken from its preprocessing folder,
         * so models sharing a preprocessing set yield repeated entries.
         */
        public static class MLTaskContext {
            public List<FullModelId> fullModelIds;

            public MLTaskContext(List<FullModelId> fullModelIds) {
                this.fullModelIds = fullModelIds;
            }

            public List<File> getSessionLogFiles() {
                List<File> ppLogFiles = new ArrayList<>();
                for (FullModelId fmi : fullModelIds) {
                    ppLogFiles.add(new File(fmi.getPreprocessingFolder(), "train.log"));
                }
                return ppLogFiles;
            }
        }

        /**
         * Inheritable, so threads started while a context is set see the same context object.
         */
        public static final InheritableThreadLocal<MLTaskContext> mlTaskContext = new InheritableThreadLocal<MLTaskContext>();

        protected final MLTaskLoc loc;
        protected final AnalysisCoreParams cp;
        private final FuturePayload futurePayload;

        /**
         * Default returns a fresh empty map on each call, meaning no container metrics.
         */
        public Map<FullModelId, ContainerUsageMetrics> getContainerUsageMetricsPerModel() {
            return new HashMap<>();
        }

        /**
         * Partial abort_NT calls this; with this default it throws, and that abort_NT logs the
         * failure and skips marking the models.
         */
        public void abort(List<FullModelId> fullModelIdSet) throws IOException {
            throw new NotImplementedException("Partial abort not implemented for " + this.getClass().getSimpleName());
        }

        /**
         * buildFuturePayload is called here, before subclass field initializers run, so an
         * override can only depend on its arguments and on loc and cp set just above.
         */
        public MLTaskWorkThread(DSSAuthCtx authCtx, MLTaskLoc loc, AnalysisCoreParams cp) {
            super(authCtx);
            this.loc = loc;
            this.cp = cp;
            this.futurePayload = buildFuturePayload(loc, cp);
        }

        /**
         * Tries to start the next queued session; on any failure the queue is paused so it is not
         * retried automatically after every later run.
         */
        public void postRunCleanup() {
            try {
                SpringUtils.getBean(MLBaseService.class).checkAndRunQueue(cp, loc);
            } catch (Exception e) {
                logger.info("Failed to resume queue and start next session", e);
                SpringUtils.getBean(MLBaseService.class).setQueueState(loc, false);
            }
        }

        public abstract void init() throws Exception;

        public abstract List<FullModelId> modelsBeingTrained();

        /**
         * Fixed at zero for all ML task threads.
         */
        @Override
        public double getDangerosity() {
            return 0;
        }

        public abstract List<Integer> getPids();

        @Override
        public List<Integer> getUnderlyingPids() {
            return getPids();
        }

        /**
         * The same payload object is reused and its pids extra is refreshed with the current list
         * on every call, alongside the task id.
         */
        @Override
        public FuturePayload getPayload() {
            this.futurePayload.withExtra("pids", getPids());
            this.futurePayload.withExtra("mlTaskId", loc.mlTaskId);
            return this.futurePayload;
        }

        public abstract FuturePayload buildFuturePayload(MLTaskLoc loc, AnalysisCoreParams cp);
    }

    /**
     * Tasks currently running a guess step; all three fields are read and written only from
     * synchronized methods of this instance.
     */
    private Set<MLTaskLoc> guessing = new HashSet<>();
    /**
     * At most one work thread per task location; an entry exists from setWorking until
     * setNotWorking.
     */
    private Map<MLTaskLoc, MLTaskWorkThread> working = new HashMap<>();
    /**
     * Explicit queue state per task; a location absent from the map reads as UNKNOWN.
     */
    private Map<MLTaskLoc, MLTaskQueueStatus> taskQueues = new HashMap<>();

    public synchronized void addGuessing(MLTaskLoc loc) {
        guessing.add(loc);
    }

    public synchronized void removeGuessing(MLTaskLoc loc) {
        guessing.remove(loc);
    }

    public synchronized boolean isGuessing(MLTaskLoc loc) {
        return guessing.contains(loc);
    }

    public synchronized boolean isTraining(MLTaskLoc loc) {
        return working.containsKey(loc);
    }

    /**
     * Guessing always blocks; training blocks only when not queueing, so a new session may be
     * queued while another trains.
     */
    public synchronized void failIfWorking(MLTaskLoc loc, boolean forQueueing) {
        if (guessing.contains(loc)) {
            throw new IllegalArgumentException("Already guessing");
        }
        if (working.containsKey(loc) && !forQueueing) {
            throw new IllegalArgumentException("Already training");
        }
    }

    public synchronized void setWorking(MLTaskLoc loc, MLTaskWorkThread thread) {
        working.put(loc, thread);
    }

    public synchronized void setNotWorking(MLTaskLoc loc) {
        working.remove(loc);
    }

    public synchronized MLTaskWorkThread getWorkingThread(MLTaskLoc loc) {
        return working.get(loc);
    }

    /**
     * The named lock, keyed by task location, serializes callers so two of them cannot compute the
     * same next id; creating the folder inside the lock makes the next caller's sequence scan see
     * it. If mkdirs returns false, for example because the folder exists, an IOException is thrown
     * and no id is returned.
     */
    public String getNextSessionIdAndCreateSessionFolder(MLTaskLoc loc) throws InterruptedException, IOException {
        String lockName = "analysis.ml.create-session." + loc.toString();
        String newSessionId;
        try (AutoCloseableLock lock = NamedLock.acquireInterruptibly(lockName)) {
            newSessionId = DKUtils.nextFileInSequence(loc.getSessionsFolder(), "s").getName();
            File sessionFolder = MLPaths.sessionFolder(loc, newSessionId);
            if (!sessionFolder.mkdirs()) {
                throw new IOException("Could not create session folder for session '" + newSessionId + "', for task '" + loc + "', may already exist.");
            }
        }
        return newSessionId;
    }

    /**
     * UNKNOWN is what getQueueStatus reports when no state was ever set.
     */
    public enum MLTaskQueueStatus {
        RUNNING, PAUSED, UNKNOWN
    }

    /**
     * false maps to PAUSED, which makes checkAndRunQueue return without training.
     */
    public synchronized void setQueueState(MLTaskLoc loc, boolean running) {
        taskQueues.put(loc, running ? MLTaskQueueStatus.RUNNING : MLTaskQueueStatus.PAUSED);
    }

    public synchronized Map<MLTaskLoc, MLTaskQueueStatus> getQueues() {
        return taskQueues;
    }

    public synchronized MLTaskQueueStatus getQueueStatus(MLTaskLoc loc) {
        return taskQueues.getOrDefault(loc, MLTaskQueueStatus.UNKNOWN);
    }

    /**
     * Does nothing when no thread is training the task. The queue is paused before the abort
     * request, so checkAndRunQueue, reached later through postRunCleanup, finds PAUSED. Each
     * unfinished model, except partitioned base models, is rewritten to ABORTED unless already
     * DONE, so completed results keep their state. All errors are logged, not thrown.
     */
    public void abort_NT(MLTaskLoc loc, boolean pauseQueue) throws Exception {
        try {
            MLTaskWorkThread thread = getWorkingThread(loc);
            if (thread != null) {
                if (pauseQueue) {
                    setQueueState(loc, false);
                }
                futureService.abort(thread.jobId);

                // Mark the models that are not done yet as aborted
                for (FullModelId fmi : thread.modelsBeingTrained()) {
                    if (fmi.isPartitionedBaseModel()) {
                        continue;
                    } else {
                        File mtiFile = fmi.getModelInfoFile();
                        // The read-check-write of train info runs inside the helper's Runnable; a
                        // read or write failure is logged and leaves the file as it was.
                        ModelStateHelper.updateModelTrainInfoAtomically(mtiFile, new Runnable() {
                            @Override
                            public void run() {
                                try {
                                    ModelTrainInfo mti = JSON.parseFile(mtiFile, ModelTrainInfo.class);
                                    if (!ModelTrainInfo.ModelTrainState.DONE.equals(mti.state)) {
                                        mti.state = ModelTrainInfo.ModelTrainState.ABORTED;
                                        JSON.prettyToFile(mti, mtiFile);
                                    }
                                } catch (IOException e) {
                                    logger.warn("Failed to record aborted state", e);
                                }
                            }
                        });
                    }
                }
            }
        } catch (Exception e) {
            logger.warn("Failed to abort", e);
        }
    }

    /**
     * Partially abort an ML task: only the given models are aborted by the working thread,
     * and each of them is marked as aborted.
     */
    public void abort_NT(MLTaskLoc loc, List<FullModelId> fullModelIdList, boolean pauseQueue) throws Exception {
        try {
            MLTaskWorkThread thread = getWorkingThread(loc);
            if (thread != null) {
                thread.abort(fullModelIdList);
                if (pauseQueue) {
                    setQueueState(loc, false);
                }
            }

            for (FullModelId fmi : fullModelIdList) {
                if (fmi.isPartitionedBaseModel()) {
                    continue;
                } else {
                    File mtiFile = fmi.getModelInfoFile();
                    // Mark the model as aborted
                    ModelStateHelper.updateModelTrainInfoAtomically(mtiFile, new Runnable() {
                        @Override
                        public void run() {
                            try {
                                ModelTrainInfo mti = JSON.parseFile(mtiFile, ModelTrainInfo.class);
                                mti.state = ModelTrainInfo.ModelTrainState.ABORTED;
                                JSON.prettyToFile(mti, mtiFile);
                            } catch (IOException e) {
                                logger.warn("Failed to record aborted state", e);
                            }
                        }
                    });
                }
            }
        } catch (Exception e) {
            logger.warn("Failed to partial abort", e);
        }
    }

    /**
     * Calls the diagnostic building service that builds the diagnostic archive
     */
    public void generateTrainDiagnosis(AuthCtx authCtx, FullModelId fmi,
                                       boolean includeTrainingData, OutputStream outputStream)
                                       throws IOException, InterruptedException {
        // A new generator is built per call with the caller's auth context and writes the archive
        // straight into outputStream.
        TrainDiagnosisGenerator diagnosisBuilder = new TrainDiagnosisGenerator(authCtx);
        diagnosisBuilder.generateDiagnosis(fmi, includeTrainingData, outputStream);
    }

    /**
     * Refused while the task is guessing or training. The data folder is deleted before the task
     * record, so if the record removal fails the data is already gone.
     */
    public void deleteMLTask(MLTaskLoc loc) throws Exception {
        if (isGuessing(loc) || isTraining(loc)) {
            throw new IllegalArgumentException("Can't delete while guessing or training");
        }
        DKUFileUtils.deleteDirectory(loc.getDataFolder());
        crudService.deleteMLTask(loc.analysisProjectKey, loc.analysisId, loc.mlTaskId);
    }

    /**
     * Works on the destination's features only: each takes a deep copy of the source's params of
     * the same name, so the two tasks never share objects, unless the source lacks it or
     * skipFeatureHandlingCopy vetoes it. Source-only features are ignored and taskTo is modified
     * in place.
     */
    public void copyFeaturesHandling(MLTask taskFrom, MLTask taskTo) {
        Map<String, FeaturePreprocessingParams> featureParamsFrom = taskFrom.getPreprocessingParams().per_feature;
        Map<String, FeaturePreprocessingParams> featureParamsTo = taskTo.getPreprocessingParams().per_feature;

        for(Map.Entry<String, FeaturePreprocessingParams> entry: featureParamsTo.entrySet()) {
            String featureName = entry.getKey();
            FeaturePreprocessingParams.Role roleTo = entry.getValue().role;

            FeaturePreprocessingParams featureParamFrom = JSON.deepCopy(featureParamsFrom.get(featureName));

            if (featureParamFrom != null && !skipFeatureHandlingCopy(taskTo.backendType, taskTo.taskType, featureParamFrom, roleTo)) {
                featureParamFrom.role = getPostCopyRole(taskFrom.taskType, taskTo.taskType, featureParamFrom.role, roleTo);
                featureParamsTo.put(featureName, featureParamFrom);
            }
        }
    }

    /**
     * The old meta is read before saving so the two can be compared; the interactive model is
     * invalidated only when the active classifier threshold differs.
     */
    public void saveModelUserMeta(FullModelId fmi, ModelUserMeta newMeta) throws IOException {
        ModelUserMeta oldMeta = fmi.getUserMeta();
        fmi.saveUserMeta(newMeta);
        if (shouldInvalidateModel(oldMeta, newMeta)) {
            interactiveModelService.invalidateModel(fmi);
        }
    }

    /**
     * Returns a boolean indicating if invalidating the model is required after a save of new user meta.
     * @return true if the model should be interactively reloaded from disk
     */
    private boolean shouldInvalidateModel(ModelUserMeta oldMeta, ModelUserMeta newMeta) {
        return oldMeta.activeClassifierThreshold != newMeta.activeClassifierThreshold;
    }

    /**
     * Example: a source PROFILING feature whose destination role is an input or REJECT, copied
     * into a PREDICTION task, becomes REJECT; a source REJECT whose destination role is PROFILING,
     * copied from a PREDICTION task, becomes PROFILING. Every other case keeps the source role.
     */
    public FeaturePreprocessingParams.Role getPostCopyRole(MLTask.MLTaskType taskTypeFrom, MLTask.MLTaskType taskTypeTo,
                                                           FeaturePreprocessingParams.Role roleFrom, FeaturePreprocessingParams.Role roleTo) {
        if (((roleTo.isInput() || roleTo == FeaturePreprocessingParams.Role.REJECT) && roleFrom == FeaturePreprocessingParams.Role.PROFILING) && taskTypeTo == MLTask.MLTaskType.PREDICTION) {
            return FeaturePreprocessingParams.Role.REJECT;
        } else if ((roleTo == FeaturePreprocessingParams.Role.PROFILING && roleFrom == FeaturePreprocessingParams.Role.REJECT) && taskTypeFrom == MLTask.MLTaskType.PREDICTION) {
            return FeaturePreprocessingParams.Role.PROFILING;
        }
        return roleFrom;
    }


    /**
     * Returns true to skip the copy. Any TARGET, WEIGHT, TIME or TIMESERIES_IDENTIFIER role on
     * either side always skips; otherwise the result depends on the source feature type and the
     * destination backend.
     */
    public boolean skipFeatureHandlingCopy(MLTask.BackendType backendTypeTo,
                                    MLTask.MLTaskType taskTypeTo,
                                    FeaturePreprocessingParams paramsFrom, FeaturePreprocessingParams.Role roleTo) {
        if (paramsFrom.role == FeaturePreprocessingParams.Role.TARGET || roleTo == FeaturePreprocessingParams.Role.TARGET ||
            // Don't copy handling of weight-like features
            paramsFrom.role == FeaturePreprocessingParams.Role.WEIGHT || roleTo == FeaturePreprocessingParams.Role.WEIGHT ||
            // Don't copy handling of time-like features
            paramsFrom.role == FeaturePreprocessingParams.Role.TIME || roleTo == FeaturePreprocessingParams.Role.TIME ||
            // Don't copy handling of timeseries identifier-like features
            paramsFrom.role == FeaturePreprocessingParams.Role.TIMESERIES_IDENTIFIER || roleTo == FeaturePreprocessingParams.Role.TIMESERIES_IDENTIFIER
        ) {
            return true;
        }

        // Try to copy only if the copying backend supports the handling method of the copied backend
        switch (paramsFrom.type) {
        // Numeric handling is skipped only on Spark-based backends when it is not REGULAR; every
        // other backend copies it.
        case NUMERIC:
            return backendTypeTo.isSparkBased() &&
                    (((NumFeaturePreprocessingParams) paramsFrom).numerical_handling != NumFeaturePreprocessingParams.NumericalHandlingMethod.REGULAR);
        case CATEGORY:
            CatFeaturePreprocessingParams.CategoryHandlingMethod handlingMethod = ((CatFeaturePreprocessingParams) paramsFrom).category_handling;
            switch (backendTypeTo) {
            // H2O keeps only DUMMIFY or NONE category handling.
            case H2O:
                return (! (
                        handlingMethod == CatFeaturePreprocessingParams.CategoryHandlingMethod.DUMMIFY
                        || handlingMethod == CatFeaturePreprocessingParams.CategoryHandlingMethod.NONE
                ));

            // MLLIB keeps only DUMMIFY or FLAG_PRESENCE.
            case MLLIB:
                return (! (
                        handlingMethod == CatFeaturePreprocessingParams.CategoryHandlingMethod.DUMMIFY
                        || handlingMethod == CatFeaturePreprocessingParams.CategoryHandlingMethod.FLAG_PRESENCE
                ));
            // Python-memory and Keras backends reject NONE, and reject IMPACT only for clustering,
            // e.g. IMPACT copied into a PREDICTION task on PY_MEMORY is kept.
            case PY_MEMORY:
            case KERAS:
                return handlingMethod == CatFeaturePreprocessingParams.CategoryHandlingMethod.NONE
                        || (handlingMethod == CatFeaturePreprocessingParams.CategoryHandlingMethod.IMPACT && taskTypeTo == MLTask.MLTaskType.CLUSTERING);
            // Any other backend skips the copy and logs a warning.
            default:
                logger.warn("Unsupported backend type " + backendTypeTo);
                return true;
            }
        case IMAGE:
            // Image handling is copied only into a Keras backend.
            return backendTypeTo != MLTask.BackendType.KERAS;
        case TEXT:
            // Spark-based backends keep only TOKENIZE_COUNTS text handling; other backends copy
            // any text handling.
            return backendTypeTo.isSparkBased()
                    && ((TextFeaturePreprocessingParams) paramsFrom).text_handling !=
                        TextFeaturePreprocessingParams.TextHandlingMethod.TOKENIZE_COUNTS;
        case VECTOR:
            // Vector handling is always copied.
            return false;
        default:
            logger.warn("Unsupported feature type " + paramsFrom.type);
            return true;
        }
    }

    /**
     * One appender per service instance, shared by every logger it is attached to.
     */
    private AnalysisTrainLoggingAppender appender = new AnalysisTrainLoggingAppender();

    /**
     * Registers the appender with the general log setup and with the non-additive loggers of the
     * local, Docker and Kubernetes Python kernels, so their output also reaches it.
     */
    public void startLogAppender() {
        DKUtils.startLogAppender(appender);
        LocalSimplePythonKernel.loggerNotAdditive.addAppender(appender);
        DockerSimplePythonKernel.loggerNotAdditive.addAppender(appender);
        KubernetesSimplePythonKernel.loggerNotAdditive.addAppender(appender);
    }
}

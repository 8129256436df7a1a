package com.daltetra.dip.analysis.coreservices;
import com.daltetra.dip.ApplicationConfigurator;
import com.daltetra.dip.analysis.ml.MLPaths;
import com.daltetra.dip.analysis.ml.MLSparkParams;
import com.daltetra.dip.analysis.ml.MLTaskLoc;
import com.daltetra.dip.analysis.ml.prediction.guess.ClassicalPredictionGuesser;
import com.daltetra.dip.analysis.ml.prediction.guess.PredictionGuessPolicy;
import com.daltetra.dip.analysis.ml.prediction.guess.PredictionGuesser;
import com.daltetra.dip.analysis.model.MLTask;
import com.daltetra.dip.analysis.model.core.AnalysisCoreParams;
import com.daltetra.dip.analysis.model.prediction.MultiTargetPredictionMLTask;
import com.daltetra.dip.analysis.model.prediction.PartitionedModelParams;
import com.daltetra.dip.analysis.model.prediction.PreTrainStatus;
import com.daltetra.dip.analysis.model.prediction.PredictionMLTask;
import com.daltetra.dip.analysis.model.prediction.PredictionModelingParams;
import com.daltetra.dip.analysis.model.prediction.SingleTargetPredictionMLTask;
import com.daltetra.dip.code.CodeEnvCodes;
import com.daltetra.dip.code.CodeEnvModel;
import com.daltetra.dip.code.CodeEnvPermissionsService;
import com.daltetra.dip.code.CodeEnvSelection;
import com.daltetra.dip.code.DSSInternalCodeEnvsService;
import com.daltetra.dip.code.DesignNodeCodeEnvsService;
import com.daltetra.dip.code.PythonCodeEnvPackagesUtils;
import com.daltetra.dip.coremodel.InfoMessage;
import com.daltetra.dip.datasets.DatasetSelection;
import com.daltetra.dip.exceptions.CodedIOException;
import com.daltetra.dip.exceptions.DKUSecurityException;
import com.daltetra.dip.futures.FutureResponse;
import com.daltetra.dip.futures.FutureService;
import com.daltetra.dip.partitioning.Partition;
import com.daltetra.dip.partitioning.PartitioningScheme;
import com.daltetra.dip.security.AuthCtx;
import com.daltetra.dip.security.DSSAuthCtx;
import com.daltetra.dip.security.impersonation.FilesystemACLUtils;
import com.daltetra.dip.server.services.TransactionService;
import com.daltetra.dip.transactions.ifaces.RWTransaction;
import com.daltetra.dip.transactions.ifaces.Transaction;
import com.daltetra.dip.util.SecretKeyGenerator;
import com.daltetra.dip.utils.DKULogger;
import com.daltetra.dip.utils.ErrorContext;
import com.daltetra.dip.utils.JSON;
import com.daltetra.dip.utils.StringTransmogrifier;
import com.google.gson.reflect.TypeToken;
import java.io.IOException;
import java.util.ArrayList;
import java.util.EnumSet;
import java.util.HashSet;
import java.util.List;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Stream;
import org.apache.commons.lang.StringUtils;
import org.jspecify.annotations.Nullable;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class PredictionService {
    @Autowired private AnalysisCRUDService crudService;
    @Autowired private TransactionService transactionService;
    @Autowired private MLBaseService mlBaseService;
    @Autowired private FutureService futureService;

    @Autowired private DesignNodeCodeEnvsService designNodeEnvsService;
    @Autowired private DSSInternalCodeEnvsService dssInternalCodeEnvsService;
    @Autowired private CodeEnvPermissionsService codeEnvPermissionsService;

    private static final DKULogger logger = DKULogger.getLogger("dku.analysis.prediction");

    /**
     * The selection is kept only when the target is partitioned the same way as the source. A
     * SELECTED list is cut down to the partitions that exist in partitionsTo. If none of them
     * remain, it falls back to ALL with a null list. In every other case partitioning is reset and
     * the split uses ALL.
     */
    private void fixPartitioningForDuplication(SingleTargetPredictionMLTask.TabularPredictionMLTask task, PartitioningScheme partitioningTo, PartitioningScheme partitioningFrom, List<Partition> partitionsTo) {
        if (partitioningTo.isPartitioned() && partitioningFrom.equals(partitioningTo)) {
            // still partitioned : check for SELECTED
            if (DatasetSelection.PartitionSelectionMethod.SELECTED.equals(task.partitionedModel.ssdSelection.partitionSelectionMethod)) {
                Set<String> newPartitions = new HashSet<>();
                Set<String> partitionSet = new HashSet<>(task.partitionedModel.ssdSelection.selectedPartitions);
                int numSelectedPartitions = partitionSet.size();
                for (Partition p : partitionsTo) {
                    String partition = p.id();
                    if (partitionSet.contains(partition)) {
                        newPartitions.add(partition);
                    }
                    // newPartitions only gets ids from partitionSet, so reaching its size means
                    // every selected id has been found. The loop can then stop without scanning
                    // the remaining partitions. Duplicate ids in the old list were already merged
                    // by the set.
                    if (newPartitions.size() == numSelectedPartitions) {
                        break;
                    }
                }
                if (newPartitions.isEmpty()) {
                    task.partitionedModel.ssdSelection.selectedPartitions = null;
                    task.partitionedModel.ssdSelection.partitionSelectionMethod = DatasetSelection.PartitionSelectionMethod.ALL;
                } else {
                    // The rebuilt list comes from a HashSet, so the original order of the selected
                    // partitions is not kept.
                    task.partitionedModel.ssdSelection.selectedPartitions = new ArrayList<>(newPartitions);
                }
                // The split selection is given the same list reference as the partitioned-model
                // selection, not a copy, so an in-place edit of one list later shows in the other.
                task.splitParams.ssdSelection.selectedPartitions = task.partitionedModel.ssdSelection.selectedPartitions;
                task.splitParams.ssdSelection.partitionSelectionMethod = task.partitionedModel.ssdSelection.partitionSelectionMethod;
            }
        } else {
            task.partitionedModel = new PartitionedModelParams();
            task.splitParams.ssdSelection.partitionSelectionMethod = DatasetSelection.PartitionSelectionMethod.ALL;
            task.splitParams.ssdSelection.selectedPartitions = null;
        }
    }

    public void fixUpAlgoDifferentPredType(SingleTargetPredictionMLTask.ClassicalPredictionMLTask task, AuthCtx user, AnalysisCoreParams cp) throws Exception {
        // The cast assumes getGuesser returns a ClassicalPredictionGuesser for a classical task.
        // Any other guesser throws ClassCastException here.
        ClassicalPredictionGuesser guesser = (ClassicalPredictionGuesser) getGuesser(cp, task, user);
        guesser.fixUpAlgoDifferentPredType();
    }

    /**
     * Existing names of every task in this analysis are read in their own read transaction. They
     * are registered with duplicates accepted before wantedName is transformed against them.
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

    private String getMultiTargetTaskName(MultiTargetPredictionMLTask.MultiTargetRegressionPredictionMLTask task) {
        String targets = task.targetsToString();
        // Short target lists are spelled out in the name. Example: if targetsToString() gives 55
        // characters for 3 targets, the name is "Predicting 3 targets".
        if (targets.length() <= 40) {
            return "Predict multiple targets: " + targets;
        }
        return "Predicting " + task.multiTargetVariables.size() + " targets";
    }

    public String createAndGuess_NT(AuthCtx user, AnalysisCoreParams cp, @Nullable String targetVariable, @Nullable List<String> multiTargetVariables, @Nullable String managedFolderSmartId, MLTask.BackendType mlBackendType, MLSparkParams sparkParams, PredictionGuessPolicy guessPolicy,
                                    PredictionMLTask.@Nullable PredictionType predictionType, @Nullable String timeVariable, @Nullable List<String> timeseriesIdentifiers, @Nullable String treatmentVariable) throws Exception {
        // This runs before any task is built. A multi-target request needs at least 2 distinct,
        // non-blank targets and no single target. Any other request needs a non-blank target and a
        // null multi-target list.
        validateTargetGuessArguments(predictionType, targetVariable, multiTargetVariables);
        PredictionMLTask task;
        switch (mlBackendType) {
            case MLLIB :
            case H2O :
            case KERAS :
                SingleTargetPredictionMLTask.ClassicalPredictionMLTask classicalMlTask = new SingleTargetPredictionMLTask.ClassicalPredictionMLTask();
                classicalMlTask.setGuessPolicy(guessPolicy);
                classicalMlTask.name = newTaskName(cp, "Predict " + targetVariable);
                task = classicalMlTask;
                break;

            case VERTICA:
                // VERTICA is rejected outright instead of creating a task.
                throw new IllegalArgumentException("Cannot create MLTask: Vertica backend is deprecated");

            case PY_MEMORY:
                if (predictionType == PredictionMLTask.PredictionType.MULTI_TARGET_REGRESSION) {
                    MultiTargetPredictionMLTask.MultiTargetRegressionPredictionMLTask multiTargetRegressionMLTask = new MultiTargetPredictionMLTask.MultiTargetRegressionPredictionMLTask();
                    multiTargetRegressionMLTask.multiTargetVariables = multiTargetVariables;
                    multiTargetRegressionMLTask.guessPolicy = guessPolicy;
                    multiTargetRegressionMLTask.name = newTaskName(cp, getMultiTargetTaskName(multiTargetRegressionMLTask));
                    multiTargetRegressionMLTask.setPredictionType(PredictionMLTask.PredictionType.MULTI_TARGET_REGRESSION);
                    multiTargetRegressionMLTask.managedFolderSmartId = managedFolderSmartId;
                    task = multiTargetRegressionMLTask;
                } else {
                    // The causal policy is checked before the prediction type, so a causal request
                    // builds a causal task even when TIMESERIES_FORECAST is given.
                    if (guessPolicy == PredictionGuessPolicy.CAUSAL_PREDICTION) {
                        if (treatmentVariable == null || treatmentVariable.isEmpty()) {
                            throw new IllegalArgumentException("Missing treatment variable");
                        }
                        SingleTargetPredictionMLTask.CausalPredictionMLTask causalPredictionMLTask = new SingleTargetPredictionMLTask.CausalPredictionMLTask();
                        causalPredictionMLTask.treatmentVariable = treatmentVariable;
                        causalPredictionMLTask.name = newTaskName(cp, "Predict effect of " + treatmentVariable + " on " + targetVariable);
                        causalPredictionMLTask.setGuessPolicy(PredictionGuessPolicy.CAUSAL_PREDICTION);
                        task = causalPredictionMLTask;
                    } else if (predictionType == PredictionMLTask.PredictionType.TIMESERIES_FORECAST) {
                        SingleTargetPredictionMLTask.TimeseriesForecastingMLTask timeseriesMlTask = new SingleTargetPredictionMLTask.TimeseriesForecastingMLTask();
                        timeseriesMlTask.setPredictionType(PredictionMLTask.PredictionType.TIMESERIES_FORECAST);
                        timeseriesMlTask.setGuessPolicy(guessPolicy);
                        // The type and guess policy are already set, but a null time variable
                        // still aborts before anything is saved. An empty identifier list leaves
                        // the task default in place.
                        if (timeVariable == null) {
                            throw new IllegalArgumentException("Cannot create timeseries forecast MLTask: missing time variable");
                        }
                        timeseriesMlTask.timeVariable = timeVariable;
                        if (timeseriesIdentifiers != null && !timeseriesIdentifiers.isEmpty()) {
                            timeseriesMlTask.timeseriesIdentifiers = timeseriesIdentifiers;
                        }
                        timeseriesMlTask.name = newTaskName(cp, "Forecast " + targetVariable);
                        task = timeseriesMlTask;
                    } else {
                        SingleTargetPredictionMLTask.ClassicalPredictionMLTask classicalMlTask2 = new SingleTargetPredictionMLTask.ClassicalPredictionMLTask();
                        classicalMlTask2.setGuessPolicy(guessPolicy);
                        classicalMlTask2.name = newTaskName(cp, "Predict " + targetVariable);
                        classicalMlTask2.managedFolderSmartId = managedFolderSmartId;
                        task = classicalMlTask2;
                    }
                }
                break;

            case DEEP_HUB:
                SingleTargetPredictionMLTask.DeepHubPredictionMLTask deepHubTask = new SingleTargetPredictionMLTask.DeepHubPredictionMLTask();
                deepHubTask.setPredictionType(predictionType);
                deepHubTask.managedFolderSmartId = managedFolderSmartId;
                deepHubTask.name = newTaskName(cp, "Predict " + targetVariable);

                DSSInternalCodeEnvsService.DSSInternalCodeEnvType dssInternalCodeEnvType = dssInternalCodeEnvsService.getDSSInternalCodeEnvTypeForDeepHub(predictionType);
                CodeEnvSelection envSelection = new CodeEnvSelection();
                Optional<CodeEnvModel.CodeEnvListItem> deepHubCodeEnv = dssInternalCodeEnvsService.getCodeEnv_NT(dssInternalCodeEnvType);
                String codeEnvName = DSSInternalCodeEnvsService.getCodeEnvName(dssInternalCodeEnvType);
                // A DEEP_HUB task requires the internal environment to exist. The permission check
                // below then throws if the user cannot use it.
                if (!deepHubCodeEnv.isPresent()) {
                    throw new CodedIOException(CodeEnvCodes.ERR_CODEENV_MISSING_DEEPHUB_ENV, "Missing '" + codeEnvName + "' code environment for " + predictionType);
                }
                envSelection.envMode = CodeEnvSelection.EnvMode.EXPLICIT_ENV;
                envSelection.envName = codeEnvName;
                deepHubTask.envSelection = envSelection;
                codeEnvPermissionsService.failIfCodeEnvNotUsable(cp.projectKey, CodeEnvModel.EnvLang.PYTHON, deepHubTask, null, user);
                task = deepHubTask;
                break;
            default:
                throw new IllegalArgumentException("Unsupported backend: " + mlBackendType);
        }

        // The id is generated only after the backend branch succeeds. It also names the task
        // location below.
        task.id = SecretKeyGenerator.generate(8);
        // Multi-target tasks carry their targets in multiTargetVariables instead, so
        // targetVariable stays unset for them.
        if (task instanceof SingleTargetPredictionMLTask) {
            ((SingleTargetPredictionMLTask) task).targetVariable = targetVariable;
        }
        task.initiator = user.getIdentifier();
        task.backendType = mlBackendType;
        // sparkParams are stored only for Spark-based backends; otherwise they are ignored.
        if (mlBackendType.isSparkBased()) {
            task.sparkParams = sparkParams;
        }
        MLTaskLoc loc = new MLTaskLoc(cp.projectKey, cp.id, task.id);

        /* Save the task */
        try (RWTransaction rw = transactionService.beginWriteAsLoggedInUser(user)) {
            // prepareMLTaskCreation runs before saveMLTask inside the same write transaction, and
            // both are committed together.
            crudService.prepareMLTaskCreation(loc, task, user);
            crudService.saveMLTask(loc, task, true);
            rw.commit("Create prediction task for " + task.targetsToString() + " in " + cp.projectKey + "." + cp.id+ "(" + cp.name + ")");
        }
        // The task folder is created and its ACLs are granted only after the commit succeeds. If
        // the save throws, no folder is created.
        MLPaths.createIfNeededMLTaskFolderAndRestrictPermissions(loc);

        FilesystemACLUtils.grantFSReadACLs(user, cp.projectKey, loc.getDataFolder());

        /* And start the guess ! */
        InitialGuessWorkThread thread = new InitialGuessWorkThread((DSSAuthCtx) user, loc, cp, task, predictionType);
        // The location is marked as guessing before the future is scheduled, so the mark is
        // already in place whenever the thread starts. The method returns the id without waiting
        // for the guess.
        mlBaseService.addGuessing(loc);
        thread.init();
        futureService.runFuture(thread, 0L, new TypeToken<FutureResponse<Void>>(){});

        return task.id;
    }

    private void validateTargetGuessArguments(PredictionMLTask.PredictionType predictionType, @Nullable String targetVariable, @Nullable List<String> multiTargetVariables) {
        if (predictionType == PredictionMLTask.PredictionType.MULTI_TARGET_REGRESSION) {
            if (StringUtils.isNotBlank(targetVariable)) {
                throw new IllegalArgumentException("Cannot specify a target variable for multi-target regression");
            }
            // Null or empty is checked separately so that it gets its own message before the size
            // check.
            if (multiTargetVariables == null || multiTargetVariables.isEmpty()) {
                throw new IllegalArgumentException("Multi-target variables must be specified for multi-target regression");
            }
            if (multiTargetVariables.size() < 2) {
                throw new IllegalArgumentException("At least 2 target variables must be provided for a multi-target regression");
            }
            Set<String> uniqueTargets = new HashSet<>();

            for (String multiTargetVariable : multiTargetVariables) {
                if (StringUtils.isBlank(multiTargetVariable)) {
                    throw new IllegalArgumentException("Multi-target variable names cannot be empty");
                }
                if (!uniqueTargets.add(multiTargetVariable)) {
                    throw new IllegalArgumentException(String.format("Duplicate target variable '%s'", multiTargetVariable));
                }
            }
        } else {
            if (StringUtils.isBlank(targetVariable)) {
                throw new IllegalArgumentException("Target variable must be specified");
            }
            // Only null is accepted here; an empty list is rejected too.
            if (multiTargetVariables != null) {
                throw new IllegalArgumentException("Cannot specify multi-target variables for single target tasks");
            }
        }
    }

    /**
     * Selects the best compatible code environment for the task,
     * only on design nodes and only for the PY_MEMORY and KERAS backends.
     */
    private void selectDefaultCodeEnv_NT(AuthCtx user, String projectKey, PredictionMLTask task) throws IOException, DKUSecurityException {
        // Only design nodes choose a default environment; other node types keep the task's
        // selection.
        if (!ApplicationConfigurator.getNodeType().equals(ApplicationConfigurator.DSSNodeType.DESIGN)) {
            return;
        }
        if (!EnumSet.of(MLTask.BackendType.PY_MEMORY, MLTask.BackendType.KERAS).contains(task.backendType)) {
            return;
        }

        MLTaskCodeEnvCompatibilityComputer envCompatibilityComputer = new MLTaskCodeEnvCompatibilityComputer(task);

        // The builtin environment is preferred whenever it reports no incompatibility; other
        // environments are then never listed.
        if (envCompatibilityComputer.getIncompatibilityReasons_NT(PythonCodeEnvPackagesUtils.CodeEnvVisualMLCompat.builtinEnvCompatibility()).isEmpty()) {
            logger.info("Builtin environment is compatible with the current ML task");
            task.envSelection.envMode = CodeEnvSelection.EnvMode.USE_BUILTIN_MODE;
            return;
        }

        Stream<PythonCodeEnvPackagesUtils.PythonEnvPackages> compatiblePythonEnvs = designNodeEnvsService.getCompatiblePythonEnvs_NT(user, projectKey, task, envCompatibilityComputer);
        // compatiblePythonEnvs is a Stream and can be consumed only once. Each branch below reads
        // it at most once and then returns. KERAS is checked first, so a KERAS task never reaches
        // the timeseries branch.
        if (task.backendType.equals(MLTask.BackendType.KERAS)) {
            String envNameCompatibleForKerasDL = designNodeEnvsService.getBestCompatibleEnvNameForKerasDL_NT(compatiblePythonEnvs);
            if (envNameCompatibleForKerasDL != null) {
                setCodeEnv(task, envNameCompatibleForKerasDL);
            } else {
                logger.warn("No compatible code environment was found for Visual Deep Learning.");
            }
            return;
        }

        if (task instanceof SingleTargetPredictionMLTask.TimeseriesForecastingMLTask) {
            String envNameCompatibleForTimeseries = designNodeEnvsService.getBestCompatibleEnvNameForTimeseries_NT(compatiblePythonEnvs);
            if (envNameCompatibleForTimeseries != null) {
                setCodeEnv(task, envNameCompatibleForTimeseries);
            } else {
                logger.warn("No compatible code environment was found for Visual Time Series Forecasting. Fallback to builtin env.");
                task.envSelection.envMode = CodeEnvSelection.EnvMode.USE_BUILTIN_MODE;
            }
            return;
        }

        // This takes whichever compatible environment the service yields first.
        Optional<PythonCodeEnvPackagesUtils.PythonEnvPackages> firstCompatiblePythonEnv = compatiblePythonEnvs.findFirst();
        if (firstCompatiblePythonEnv.isPresent()) {
            setCodeEnv(task, firstCompatiblePythonEnv.get().envName);
        } else {
            logger.warn("No compatible code environment was found.");
        }
    }

    private void setCodeEnv(PredictionMLTask task, String envNameCompatible) {
        task.envSelection.envMode = CodeEnvSelection.EnvMode.EXPLICIT_ENV;
        task.envSelection.envName = envNameCompatible;
    }

    public boolean update_NT(AuthCtx user, AnalysisCoreParams cp, String mlTaskId) throws Exception {
        logger.info("Start update guess");
        MLTaskLoc loc = new MLTaskLoc(cp.projectKey, cp.id, mlTaskId);
        PredictionMLTask task;
        try (Transaction t = transactionService.beginRead()) {
            task = crudService.getPMLTask(loc);
        }

        // The snapshot is taken before the guesser runs, so any change made to task during
        // updateGuess shows up in the comparison below.
        PredictionMLTask taskBefore = (PredictionMLTask) JSON.deepCopy(task);
        PredictionGuesser<? extends PredictionMLTask> guesser = getGuesser(cp, task, user);
        guesser.updateGuess(loc.getGuessStatus());

        // The guess status is written even when the task itself turns out unchanged.
        loc.writeGuessStatus(guesser.checkStatus());

        // The serialized JSON forms are compared. When they are equal nothing is saved and false
        // is returned; true means a new version was committed.
        if (JSON.json(taskBefore).equals(JSON.json(task))) {
            return false;
        }

        /* Save the task */
        try (RWTransaction rw = transactionService.beginWriteAsLoggedInUser(user)) {
            crudService.saveMLTask(loc, task, true);
            rw.commit("Updated prediction task (preparation script changed) in " + cp.projectKey + "." + cp.id + "(" + cp.name + ")");
        }

        return true;
    }

    /**
     * Returns true only for RANDOM or BAYESIAN with nIterRandom <= 0, meaning only the timeout
     * bounds the search. In that case timeout must be positive or the call throws. Example: RANDOM
     * with nIterRandom 0 and timeout 10 gives true. Other strategies give false whatever the
     * timeout.
     */
    private static boolean isTimeBoundOnlySearch(PredictionModelingParams.GridSearchParams gridSearchParams) {
        if (EnumSet.of(PredictionModelingParams.GridSearchParams.Strategy.RANDOM, PredictionModelingParams.GridSearchParams.Strategy.BAYESIAN).contains(gridSearchParams.strategy)
                && gridSearchParams.nIterRandom <= 0) {
            if (gridSearchParams.timeout <= 0) {
                // no limits
                throw new IllegalArgumentException("Hyperparameter search has no limits, please select a positive 'Search space limit' or 'Time limit'");
            }
            return true;
        } else {
            return false;
        }
    }

    /**
     * The first fatal message aborts with its text, and non-fatal messages are ignored.
     */
    private void checkPredictionTaskDuringTraining_NT(MLTaskLoc taskLoc, AuthCtx user, AnalysisCoreParams coreParams, PredictionMLTask pmlTask) throws Exception {
        PreTrainStatus pts = getPreTrainStatus_NT(taskLoc, user, coreParams, pmlTask);
        for (InfoMessage msg : pts.messages) {
            if (msg.isFatal) {
                throw ErrorContext.iae(msg.message);
            }
        }
    }
}

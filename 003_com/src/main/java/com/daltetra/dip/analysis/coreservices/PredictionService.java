package com.daltetra.dip.analysis.coreservices;
import com.daltetra.dip.analysis.coreservices.flow.SavedModelsCRUDService;
import com.daltetra.dip.analysis.ml.MLTaskLoc;
import com.daltetra.dip.analysis.ml.prediction.PartitionedExtractService;
import com.daltetra.dip.analysis.ml.prediction.guess.CausalPredictionGuesser;
import com.daltetra.dip.analysis.ml.prediction.guess.MultiTargetPredictionGuesser;
import com.daltetra.dip.analysis.ml.prediction.guess.MultiTargetRegressionPredictionGuesser;
import com.daltetra.dip.analysis.ml.prediction.guess.PredictionGuessPolicy;
import com.daltetra.dip.analysis.ml.prediction.guess.PredictionGuesser;
import com.daltetra.dip.analysis.ml.prediction.guess.SingleTargetPredictionGuesser;
import com.daltetra.dip.analysis.ml.prediction.guess.TabularPredictionGuesser;
import com.daltetra.dip.analysis.ml.prediction.guess.TimeseriesForecastingGuesser;
import com.daltetra.dip.analysis.model.core.AnalysisCoreParams;
import com.daltetra.dip.analysis.model.prediction.MultiTargetPredictionMLTask.MultiTargetRegressionPredictionMLTask;
import com.daltetra.dip.analysis.model.prediction.PredictionMLTask;
import com.daltetra.dip.analysis.model.prediction.PredictionMLTask.PredictionType;
import com.daltetra.dip.analysis.model.prediction.SingleTargetPredictionMLTask;
import com.daltetra.dip.analysis.model.prediction.SingleTargetPredictionMLTask.CausalPredictionMLTask;
import com.daltetra.dip.analysis.model.prediction.SingleTargetPredictionMLTask.ClassicalPredictionMLTask;
import com.daltetra.dip.analysis.model.prediction.SingleTargetPredictionMLTask.TabularPredictionMLTask;
import com.daltetra.dip.analysis.model.prediction.SingleTargetPredictionMLTask.TimeseriesForecastingMLTask;
import com.daltetra.dip.analysis.model.prediction.TimestepParams;
import com.daltetra.dip.analysis.model.prediction.assertions.MLAssertionsParams;
import com.daltetra.dip.code.CodeEnvPermissionsService;
import com.daltetra.dip.code.DSSInternalCodeEnvsService;
import com.daltetra.dip.code.DesignNodeCodeEnvsService;
import com.daltetra.dip.dao.DatasetsDAO;
import com.daltetra.dip.exceptions.UnauthorizedException;
import com.daltetra.dip.futures.FutureService;
import com.daltetra.dip.offload.restoration.OffloadRestorationService;
import com.daltetra.dip.partitioning.Partition;
import com.daltetra.dip.partitioning.PartitioningScheme;
import com.daltetra.dip.security.AuthCtx;
import com.daltetra.dip.server.datasets.DatasetAccessService;
import com.daltetra.dip.server.services.IJupyterService;
import com.daltetra.dip.server.services.ProjectsService;
import com.daltetra.dip.server.services.PubSubService;
import com.daltetra.dip.server.services.TransactionService;
import com.daltetra.dip.transactions.ifaces.RWTransaction;
import com.daltetra.dip.util.SecretKeyGenerator;
import com.daltetra.dip.utils.DKULogger;
import com.daltetra.dip.utils.JSON;
import java.io.IOException;
import java.util.List;
import java.util.Objects;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang.StringUtils;
import org.jspecify.annotations.Nullable;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

/**
 * Re-runs setting detection on prediction ML tasks when a key setting changes, and duplicates
 * tasks. Each operation marks the task as guessing for its whole duration and clears that mark in
 * a finally block.
 */
@Service
public class PredictionService {

    private static final DKULogger logger = DKULogger.getLogger("dku.analysis.prediction");
    static private final int MULTI_TARGET_VARIABLES_DISPLAY_MAX_LENGTH = 40;

    @Autowired private ISplitsStatusService splitsService;
    @Autowired private AnalysisDataService dataService;
    @Autowired private AnalysisCRUDService crudService;
    @Autowired private TransactionService transactionService;
    @Autowired private MLBaseService mlBaseService;
    @Autowired private SavedModelsCRUDService smCRUDService;
    @Autowired private PubSubService pubSub;
    @Autowired private AnalysisDataService analysisDataService;
    @Autowired private FutureService futureService;
    @Autowired private IJupyterService jupyterService;
    @Autowired private ProjectsService projectsService;
    @Autowired private DesignNodeCodeEnvsService designNodeEnvsService;
    @Autowired private PartitionedExtractService partitionedExtractService;
    @Autowired private DatasetAccessService datasetAccessService;
    @Autowired private DatasetsDAO datasetsDAO;
    @Autowired private TrainingSessionDetailsService trainingSessionDetailsService;
    @Autowired private DSSInternalCodeEnvsService dssInternalCodeEnvsService;
    @Autowired private CodeEnvPermissionsService codeEnvPermissionsService;
    @Autowired private OffloadRestorationService offloadRestorationService;

    /**
     * Persists a reguessed task in its own write transaction. The before/after dumps are built
     * inside lambdas, so the JSON is only rendered when trace logging is on.
     */
    private void saveReguessed_NT(AuthCtx user, AnalysisCoreParams cp, MLTaskLoc loc, PredictionMLTask taskBefore, PredictionMLTask task) throws UnauthorizedException, IOException {
        logger.trace(() -> "Before reguess\n " + JSON.prettyLog(taskBefore));
        logger.trace(() -> "After reguess\n " + JSON.prettyLog(task));
        try(RWTransaction rw = transactionService.beginWriteAsLoggedInUser(user)) {
            crudService.saveMLTask(loc, task, true);
            rw.commit("Reguessed prediction task settings for " + cp.getFullId() + " (" + cp.name + ")");
        }
    }

    /**
     * Redetects every setting of the task in place and saves it. The deep copy is taken first so
     * the before/after trace shows the original settings.
     */
    public PredictionMLTask reguess_NT(AuthCtx user, AnalysisCoreParams cp, MLTaskLoc loc, PredictionMLTask task) throws Exception {
        PredictionMLTask taskBefore = JSON.deepCopy(task);
        logger.info("Start reguess all settings");
        mlBaseService.addGuessing(loc);
        try {
            PredictionGuesser<? extends PredictionMLTask> guesser = getGuesser(cp, task, user);
            guesser.guessAllSettings(false);
            loc.writeGuessStatus(guesser.checkStatus());
        } finally {
            mlBaseService.removeGuessing(loc);
        }
        // Saving happens only after the guessing flag is cleared. If guessing throws, nothing is
        // persisted, but the caller's task object may already hold the new values.
        saveReguessed_NT(user, cp, loc, taskBefore, task);
        return task;
    }

    public PredictionMLTask reguessWithMultipleTargets_NT(AuthCtx user, AnalysisCoreParams cp, MLTaskLoc loc, MultiTargetRegressionPredictionMLTask task, List<String> multiTargetVariables, boolean redetect) throws Exception {
        validateTargetGuessArguments(task.predictionType, null, multiTargetVariables);
        // This check is order-sensitive, so reordering the same targets counts as a change and
        // triggers a reguess.
        if (Objects.equals(task.multiTargetVariables, multiTargetVariables))
            throw new IllegalArgumentException("Target variables did not change");
        MultiTargetRegressionPredictionMLTask taskBefore = JSON.deepCopy(task);
        task.multiTargetVariables = multiTargetVariables;

        logger.infoV("Start reguess with target variables %s (redetect all settings: %s)", multiTargetVariables, redetect);

        mlBaseService.addGuessing(loc);
        try {
            @SuppressWarnings("rawtypes")
            MultiTargetPredictionGuesser guesser = (MultiTargetPredictionGuesser) getGuesser(cp, task, user);
            if (redetect) {
                guesser.guessAllSettings(true);
            } else {
                guesser.changeTargetsNoReguess(taskBefore.multiTargetVariables, loc.getGuessStatus());
            }

            loc.writeGuessStatus(guesser.checkStatus());
        } finally {
            mlBaseService.removeGuessing(loc);
        }
        saveReguessed_NT(user, cp, loc, taskBefore, task);
        return task;
    }

    /**
     * The task is modified in place, and the same object is returned after saving. The new target
     * must differ from the current one.
     */
    public PredictionMLTask reguessWithTarget_NT(AuthCtx user, AnalysisCoreParams cp, MLTaskLoc loc, SingleTargetPredictionMLTask task, String targetVariable, boolean redetect) throws Exception {
        if (task.targetVariable.equals(targetVariable))
            throw new IllegalArgumentException("Target variable did not change");
        SingleTargetPredictionMLTask taskBefore = JSON.deepCopy(task);
        task.targetVariable = targetVariable;

        logger.infoV("Start reguess with target variable %s (redetect all settings: %s)", targetVariable, redetect);

        mlBaseService.addGuessing(loc);
        try {
            @SuppressWarnings("rawtypes")
            SingleTargetPredictionGuesser guesser = (SingleTargetPredictionGuesser) getGuesser(cp, task, user);
            if (redetect) {
                guesser.guessAllSettings(true);
            } else {
                // The old target is read from the copy because the task itself was already
                // overwritten above.
                guesser.changeTargetNoReguess(taskBefore.targetVariable, loc.getGuessStatus());
            }

            loc.writeGuessStatus(guesser.checkStatus());
        } finally {
            mlBaseService.removeGuessing(loc);
        }
        saveReguessed_NT(user, cp, loc, taskBefore, task);
        return task;
    }

    public TimeseriesForecastingMLTask reguessWithTimeseriesIdentifiers_NT(AuthCtx user, AnalysisCoreParams cp, MLTaskLoc loc, TimeseriesForecastingMLTask task, List<String> timeseriesIdentifiers, boolean redetect) throws Exception {
        // This check ignores order but counts duplicates. For example, [a, b] against [b, a] is
        // "unchanged", while [a, a] against [a] is a change.
        if (CollectionUtils.isEqualCollection(timeseriesIdentifiers, task.timeseriesIdentifiers))
            throw new IllegalArgumentException("Time series identifiers did not change");
        TimeseriesForecastingMLTask taskBefore = JSON.deepCopy(task);
        task.timeseriesIdentifiers = timeseriesIdentifiers;
        logger.infoV("Start reguess with time series identifiers %s (redetect all settings: %s)", timeseriesIdentifiers, redetect);

        mlBaseService.addGuessing(loc);
        try {
            TimeseriesForecastingGuesser guesser = (TimeseriesForecastingGuesser) getGuesser(cp, task, user);
            if (redetect) {
                guesser.guessAllSettings(true);
            } else {
                guesser.changeTimeseriesIdentifiersNoReguess(taskBefore.timeseriesIdentifiers, loc.getGuessStatus());
            }
            loc.writeGuessStatus(guesser.checkStatus());
        } finally {
            mlBaseService.removeGuessing(loc);
        }
        saveReguessed_NT(user, cp, loc, taskBefore, task);
        return task;
    }

    public TimeseriesForecastingMLTask reguessWithTimeVariable_NT(AuthCtx user, AnalysisCoreParams cp, MLTaskLoc loc, TimeseriesForecastingMLTask task, String timeVariable, boolean redetect) throws Exception {
        // The argument is dereferenced first, so a null time variable fails here rather than being
        // treated as unchanged.
        if (timeVariable.equals(task.timeVariable))
            throw new IllegalArgumentException("Time variable did not change");
        TimeseriesForecastingMLTask taskBefore = JSON.deepCopy(task);
        task.timeVariable = timeVariable;
        logger.infoV("Start reguess with time variable %s (redetect all settings: %s)", timeVariable, redetect);

        mlBaseService.addGuessing(loc);
        try {
            TimeseriesForecastingGuesser guesser = (TimeseriesForecastingGuesser) getGuesser(cp, task, user);
            if (redetect) {
                guesser.guessAllSettings(true);
            } else {
                guesser.changeTimeVariableNoReguess(taskBefore.timeVariable, loc.getGuessStatus());
            }
            loc.writeGuessStatus(guesser.checkStatus());
        } finally {
            mlBaseService.removeGuessing(loc);
        }
        saveReguessed_NT(user, cp, loc, taskBefore, task);
        return task;
    }

    public CausalPredictionMLTask reguessWithTreatmentVariable_NT(AuthCtx user, AnalysisCoreParams cp, MLTaskLoc loc, CausalPredictionMLTask task, String treatmentVariable, boolean redetect) throws Exception {
        // As with the time variable, a null treatment variable fails on this call.
        if (treatmentVariable.equals(task.treatmentVariable))
            throw new IllegalArgumentException("Treatment variable did not change");
        CausalPredictionMLTask taskBefore = JSON.deepCopy(task);
        task.treatmentVariable = treatmentVariable;
        logger.infoV("Start reguess with treatment variable %s (redetect all settings: %s)", treatmentVariable, redetect);

        mlBaseService.addGuessing(loc);
        try {
            CausalPredictionGuesser guesser = (CausalPredictionGuesser) getGuesser(cp, task, user);
            if (redetect) {
                guesser.guessAllSettings(true);
            } else {
                guesser.changeTreatmentNoReguess(taskBefore.treatmentVariable, loc.getGuessStatus());
            }
            loc.writeGuessStatus(guesser.checkStatus());
        } finally {
            mlBaseService.removeGuessing(loc);
        }
        saveReguessed_NT(user, cp, loc, taskBefore, task);
        return task;
    }


    public PredictionMLTask reguessWithType_NT(AuthCtx user, AnalysisCoreParams cp, MLTaskLoc loc, PredictionMLTask task, PredictionType newType, boolean redetect) throws Exception {
        if (newType.equals(task.predictionType))
            throw new IllegalArgumentException("Prediction type did not change");
        PredictionMLTask taskBefore = JSON.deepCopy(task);
        logger.infoV("Start reguess with prediction type %s (redetect all settings: %s)", newType, redetect);
        mlBaseService.addGuessing(loc);
        try {
            PredictionGuesser<? extends PredictionMLTask> guesser = getGuesser(cp, task, user);
            // This check sits inside the try so the guessing flag is still cleared when the task
            // kind cannot change type.
            if (!guesser.canChangePredictionType()) {
                throw new UnsupportedOperationException("Cannot reguess with prediction type for MLTask: " + task.getClass().getSimpleName());
            }

            if (redetect) {
                guesser.guessAllSettings(newType, true);
            } else {
                // Without redetection the new type is set before the guesser runs, and the old
                // type is handed over separately. The redetect branch instead passes the new type
                // to the guesser and leaves the field alone.
                task.setPredictionType(newType);
                guesser.changeTypeNoReguess(taskBefore.predictionType, loc.getGuessStatus());
            }
            loc.writeGuessStatus(guesser.checkStatus());
        } finally {
            mlBaseService.removeGuessing(loc);
        }
        saveReguessed_NT(user, cp, loc, taskBefore, task);
        return task;
    }

    /**
     * Null timestep params or a null horizon means "leave as is". Only the non-null ones are
     * written, and the guesser is told which of the two changed.
     */
    public TimeseriesForecastingMLTask reguessWithTimestepParams_NT(AuthCtx user, AnalysisCoreParams cp, MLTaskLoc loc, TimeseriesForecastingMLTask task,
        @Nullable TimestepParams timestepParams, @Nullable Long predictionLength, boolean reguessAlgoAndAlignmentsParams, @Nullable Long validationHorizons) throws Exception {

        boolean timestepParamsUpdated = null != timestepParams;
        boolean predictionLengthUpdated = null != predictionLength;
        // When both parameters are null, the task is returned as is: nothing is copied, flagged or
        // saved.
        if (!timestepParamsUpdated && !predictionLengthUpdated) {
            logger.info("Skipping setting of forecasting parameters: neither time step parameters nor forecasting horizon were specified.");
            return task;
        }

        TimeseriesForecastingMLTask taskBefore = JSON.deepCopy(task);
        if (timestepParamsUpdated) {
            task.timestepParams = timestepParams;
        }
        // Captured before the overwrite so the guesser can compare the old and new horizons.
        Long previousPredictionLength = task.predictionLength;
        if (predictionLengthUpdated) {
            task.predictionLength = predictionLength;
        }
        logger.infoV("Start reguess of algorithm params related to time step parameters (%s) and forecast horizon (%s)(reguess algo params: %s)",
            timestepParams, predictionLength, reguessAlgoAndAlignmentsParams);

        mlBaseService.addGuessing(loc);
        try {
            TimeseriesForecastingGuesser guesser = (TimeseriesForecastingGuesser) getGuesser(cp, task, user);
            guesser.changeTimestepParamsLimitedReguess(timestepParamsUpdated, predictionLengthUpdated, reguessAlgoAndAlignmentsParams, loc.getGuessStatus(), previousPredictionLength, validationHorizons);
            loc.writeGuessStatus(guesser.checkStatus());
        } finally {
            mlBaseService.removeGuessing(loc);
        }
        saveReguessed_NT(user, cp, loc, taskBefore, task);
        return task;
    }

    /**
     * The guess policy can only be changed on tabular and multi-target regression tasks. Only the
     * algorithms are reguessed, not the other settings.
     */
    public void changeGuessPolicy(AuthCtx user, AnalysisCoreParams acp, MLTaskLoc loc, PredictionMLTask task, PredictionGuessPolicy guessPolicy) throws Exception {
        logger.info("Start changing prediction task guess policy");

        PredictionMLTask taskBefore = JSON.deepCopy(task);

        mlBaseService.addGuessing(loc);
        try {
            if (task instanceof TabularPredictionMLTask tabularMLTask) {
                tabularMLTask.guessPolicy = guessPolicy;
                TabularPredictionGuesser<? extends TabularPredictionMLTask> guesser = (TabularPredictionGuesser<? extends TabularPredictionMLTask>) getGuesser(acp, tabularMLTask, user);
                guesser.reguessAlgorithms();
                loc.writeGuessStatus(guesser.checkStatus());
            } else if (task instanceof MultiTargetRegressionPredictionMLTask multiTargetRegressionMLTask) {
                multiTargetRegressionMLTask.guessPolicy = guessPolicy;
                MultiTargetRegressionPredictionGuesser<? extends MultiTargetRegressionPredictionMLTask> guesser = (MultiTargetRegressionPredictionGuesser<? extends MultiTargetRegressionPredictionMLTask>) getGuesser(acp, multiTargetRegressionMLTask, user);
                guesser.reguessAlgorithms();
                loc.writeGuessStatus(guesser.checkStatus());
            } else {
                // Thrown inside the try, so the guessing flag is still cleared. Nothing is saved
                // for other task kinds.
                throw new IllegalArgumentException("Cannot change guessing for MLTask: " + task.getClass().getSimpleName());
            }
        } finally {
            mlBaseService.removeGuessing(loc);
        }

        logger.trace(() -> "Before changing policy\n " + JSON.prettyLog(taskBefore));
        logger.trace(() -> "After changing policy\n " + JSON.prettyLog(task));
        try(RWTransaction rw = transactionService.beginWriteAsLoggedInUser(user)) {
            crudService.saveMLTask(loc, task, true);
            // The commit message is built from the project key and id instead of the full id used
            // by the reguess saves.
            rw.commit("Changed prediction task guess policy for " + acp.projectKey + "." + acp.id +
                    " (" + acp.name + ")");
        }
    }

    /**
     * Only single-target tasks are supported. A blank new target means the current target is
     * checked instead.
     */
    public boolean canDuplicate(AnalysisCoreParams acp, AuthCtx user, MLTaskLoc loc, PredictionMLTask task, String newTarget) throws Exception {
        mlBaseService.addGuessing(loc);
        try {
            if (!(task instanceof SingleTargetPredictionMLTask singleTargetPredictionMltask)) {
                throw new UnsupportedOperationException("To implement multi-target regression.");
            }
            SingleTargetPredictionGuesser<?> guesser = (SingleTargetPredictionGuesser<?>) getGuesser(acp, task, user);
            // Blank covers null, empty and whitespace-only input.
            String target = StringUtils.isBlank(newTarget) ? singleTargetPredictionMltask.targetVariable : newTarget;
            return guesser.isTargetPresent(target);
        } finally {
            mlBaseService.removeGuessing(loc);
        }
    }

    public void duplicate(AnalysisCoreParams acp, AuthCtx user,
            MLTaskLoc loc, PredictionMLTask task, String newTarget,
            PartitioningScheme partitioningFrom, PartitioningScheme partitioningTo, List<Partition> partitionsTo) throws Exception {
        // The guessing flag is held on the source location, not the new one, for the whole
        // duplication.
        mlBaseService.addGuessing(loc);
        try {
            // The guesser is built from the source task before any field is changed, so it sees
            // the original settings.
            PredictionGuesser<?> guesser = getGuesser(acp, task, user);
            if (!(task instanceof SingleTargetPredictionMLTask singleTargetPredictionMltask)) {
                throw new UnsupportedOperationException("To implement multi-target regression.");
            }

            if (!StringUtils.isBlank(newTarget)) {
                singleTargetPredictionMltask.targetVariable = newTarget;
                ((SingleTargetPredictionGuesser<?>)guesser).changeTargetNoReguess(null, loc.getGuessStatus());

            } else if (task instanceof ClassicalPredictionMLTask classicalTask) {
                // Assertions are reset only when the target is kept and the task is classical.
                // Changing the target leaves the assertions untouched.
                classicalTask.assertionsParams = new MLAssertionsParams();
            }

            // A new random id with 8 as the length argument. The name, initiator and id below all
            // differ from the source task.
            task.id = SecretKeyGenerator.generate(8);
            // With a new target the default name becomes "Predict <target>". Otherwise the source
            // name is passed on to newTaskName.
            task.name = newTaskName(acp, StringUtils.isBlank(newTarget) ? task.name : ("Predict " + newTarget));
            task.initiator = user.getIdentifier();
            guesser.fixupAfterDuplication();
            if (task.isPartitioned()) {
                // The cast assumes every partitioned task is tabular. Note that the target scheme
                // is passed before the source scheme, the reverse of this method's own parameter
                // order.
                fixPartitioningForDuplication((TabularPredictionMLTask)task, partitioningTo, partitioningFrom, partitionsTo);
            }

            MLTaskLoc newLoc;
            try(RWTransaction rw = transactionService.beginWriteAsLoggedInUser(user)) {
                // The location uses the freshly generated id, so the save below creates a new task
                // beside the source instead of overwriting it.
                newLoc = new MLTaskLoc(acp.projectKey, acp.id, task.id);
                crudService.prepareMLTaskCreation(newLoc, task, user);
                crudService.saveMLTask(newLoc, task, true);
                rw.commit("Duplicate task " + loc.analysisId + "." + loc.mlTaskId
                        + " into " + acp.id + "." + task.id);
            }
            // Guess status is copied to the new location only after the commit succeeds. A failed
            // save leaves no status behind for a task that was never created.
            newLoc.writeGuessStatus(loc.getGuessStatus());
        } finally {
            mlBaseService.removeGuessing(loc);
        }
    }

}

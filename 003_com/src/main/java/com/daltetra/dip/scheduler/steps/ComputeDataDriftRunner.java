/*
 * Computes data drift between a reference and a current model evaluation as a scenario step.
 * Inside a read transaction, run resolves the current evaluation, either from an explicit id or as
 * the newest evaluation in a model evaluation store. It then resolves the reference, either from
 * an explicit id or by asking the evaluation service. Every id has project variables substituted
 * and the run-as user's access checked. After the transaction closes, the drift computation is
 * started as that user and awaited. The result is stored on the step run and scenario run, and the
 * drift model accuracy can optionally be published as a scenario variable.
 */
package com.daltetra.dip.scheduler.steps;

import com.daltetra.dip.analysis.ml.ModelLikeId;
import com.daltetra.dip.custom.PluginUsagesInspector;
import com.daltetra.dip.exceptions.CodedException;
import com.daltetra.dip.exceptions.DKUSecurityException;
import com.daltetra.dip.futures.FutureResponse;
import com.daltetra.dip.futures.FutureService;
import com.daltetra.dip.mec.ModelEvaluationCodes;
import com.daltetra.dip.mec.ModelEvaluationService;
import com.daltetra.dip.mec.ModelEvaluationStore;
import com.daltetra.dip.mec.ModelEvaluationStoresCRUDService;
import com.daltetra.dip.mec.drift.DriftParams;
import com.daltetra.dip.mec.drift.DriftResult;
import com.daltetra.dip.scheduler.reports.ReportItem;
import com.daltetra.dip.scheduler.scenarios.Scenario;
import com.daltetra.dip.security.AuthCtx;
import com.daltetra.dip.security.DSSAuthCtx;
import com.daltetra.dip.server.services.ProjectsService;
import com.daltetra.dip.server.services.TransactionService;
import com.daltetra.dip.transactions.ifaces.Transaction;
import com.daltetra.dip.util.AnyLoc;
import com.daltetra.dip.utils.DKULogger;
import com.daltetra.dip.variables.VariablesContext;
import com.daltetra.dip.variables.VariablesService;
import com.daltetra.dss.shadelib.com.amazonaws.services.route53.model.InvalidArgumentException;

import java.io.IOException;
import java.util.Comparator;
import java.util.Objects;

import javax.annotation.Nullable;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.lang.text.StrSubstitutor;
import org.apache.log4j.Logger;
import org.springframework.beans.factory.annotation.Autowired;

public class ComputeDataDriftRunner implements StepRunner {

    @SuppressWarnings({ "unused" })
    private final Scenario scenario;
    @SuppressWarnings("unused")
    private final Step step;

    /**
     * Deserialized step settings, read field by field in run; the scenario and step fields are
     * only kept.
     */
    private final ComputeDataDriftParams params;

    public enum ReferenceDeterminationMethod {
        AUTOMATIC, EXPLICIT;
    }

    public enum CurrentDeterminationMethod {
        LATEST_FROM_MES, EXPLICIT;
    }

    public static class ComputeDataDriftParams extends NonFatalStepParams implements StepParams {
        /**
         * With these defaults a step compares an explicit current evaluation against a reference
         * found automatically.
         */
        private ReferenceDeterminationMethod referenceDeterminationMethod = ReferenceDeterminationMethod.AUTOMATIC;
        private CurrentDeterminationMethod currentDeterminationMethod = CurrentDeterminationMethod.EXPLICIT;

        // used for reference or current, depending on their relevant methods
        @Nullable
        private String referenceId;
        /**
         * Read only when the current method is EXPLICIT, while mesId is read only for
         * LATEST_FROM_MES; a null id in the mode that needs it is passed on to substitution and
         * parsing unchecked.
         */
        @Nullable
        private String currentId;
        @Nullable
        private String mesId;

        /**
         * Scenario variable that receives the drift model accuracy; null or blank skips
         * publishing.
         */
        @Nullable
        private String driftModelAccuracyVariableName;

        private DriftParams driftParams = new DriftParams();

        // Typical use case
        ComputeDataDriftParams(String referenceId, String currentId, DriftParams driftParams) {
            // Both determination methods keep their field defaults, so these params mean an
            // AUTOMATIC reference and an EXPLICIT current.
            this.referenceId = referenceId;
            this.currentId = currentId;
            this.driftParams = driftParams;
        }

        /**
         * Leaves every field at its initializer, including a fresh DriftParams.
         */
        @SuppressWarnings("unused")
        private ComputeDataDriftParams() {
        }
    }

    /**
     * Registers the step type and builds a runner whose params are read from the step's stored
     * settings.
     */
    public static final StepMeta META = new StepMeta() {
        @SuppressWarnings("unchecked")
        @Override
        public Class<? extends StepParams> paramsClass() {
            return ComputeDataDriftParams.class;
        }
        @Override
        public String getType() {
            return "compute_data_drift";
        }
        @Override
        public StepRunner buildRunner(Scenario s, Step step) {
            return new ComputeDataDriftRunner(s, step, step.getParamsAs(ComputeDataDriftParams.class));
        }
        @Override
        public String buildName(Step step) {
            return "Compute data drift";
        }
        @Override
        public String buildId(Step step) {
            return "drift";
        }
        @Override
        public UnavailableStepInfo checkStepForDeletedPluginComponents(String projectKey, Step step,
                                                                      PluginUsagesInspector pluginUsagesInspector) {
            // Always returns null for this step type.
            return null;
        }
    };

    /**
     * The constructor does not set these, and run dereferences them, so they must be injected
     * before run is called.
     */
    @Autowired private ProjectsService projectsService;
    @Autowired private ModelEvaluationService modelEvaluationService;
    @Autowired private ModelEvaluationStoresCRUDService modelEvaluationStoresCRUDService;
    @Autowired private FutureService futureService;
    @Autowired private VariablesService variablesService;
    @Autowired private TransactionService transactionService;

    public ComputeDataDriftRunner(Scenario scenario, Step step, ComputeDataDriftParams params) {
        this.scenario = scenario;
        this.step = step;
        this.params = params;
    }

    @Override
    public void run(StepRun stepRun, ReportItem.StepDone itemDone) throws Exception {
        // Declared final outside the try block so they can be assigned inside the transaction and
        // still be used after it closes.
        final DSSAuthCtx runAsUser;
        final ModelLikeId currentMe;
        final ModelLikeId referenceMe;

        // The read transaction covers only id resolution and access checks; the long drift wait
        // below runs after it is released.
        try (Transaction t = transactionService.beginRead()) {
            VariablesContext variablesContext = variablesService.getContext(scenario.getProjectKey());
            // Replaces ${name} references with project variables, e.g. a currentId of
            // ${evalToCheck} becomes that variable's value before parsing.
            StrSubstitutor substitutor = new StrSubstitutor(variablesContext.getAllVariables());

            // Goal: get both the reference ModelLikeId and the current ModelLikeId
            runAsUser = stepRun.getScenarioRun().getRunAsUser();

            // Step 1: get the current ME
            switch (params.currentDeterminationMethod) {
            case LATEST_FROM_MES:
                AnyLoc loc = parseAndCheckMESId(stepRun, substitutor, params.mesId);
                logger.info("Using the most recent model evaluation in the store");
                ModelEvaluationStore mes = modelEvaluationStoresCRUDService.getMandatory(loc.getProjectKey(), loc.getId());
                // Picks the evaluation with the largest created value; an empty store throws
                // instead of leaving currentMe unset.
                currentMe = modelEvaluationStoresCRUDService.listEvaluations(mes, null, 0).stream().max(Comparator.comparingDouble(me -> me.evaluation.created))
                        .map(me -> me.evaluation.ref)
                        .orElseThrow(() -> new InvalidArgumentException("Model evaluation store is empty"));
                break;
            case EXPLICIT:
                logger.info("Use the specified current model evaluation");
                currentMe = parseAndCheckMELikeId(stepRun, substitutor, params.currentId);
                break;
            // Besides rejecting an unexpected method, this throw lets the compiler treat currentMe
            // as always assigned after the switch.
            default:
                throw new IllegalStateException("Cannot the current model/evaluation ID (invalid method)");
            }

            // Step 2: get the reference ME
            switch (params.referenceDeterminationMethod) {
            case EXPLICIT:
                logger.info("Use the specified reference model evaluation");
                referenceMe = parseAndCheckMELikeId(stepRun, substitutor, params.referenceId);
                break;
            case AUTOMATIC:
                logger.info("Automatically determine the reference model evaluation");
                // Depends on currentMe, which is why the current evaluation is resolved first.
                final ModelLikeId candidate = modelEvaluationService.getReferenceForDrift(currentMe);
                if (candidate == null) {
                    throw new CodedException(ModelEvaluationCodes.ERR_CANNOT_FIND_REFERENCE_AUTOMATICALLY,
                            "Cannot automatically find a reference for model evaluation " + currentMe.toString()
                                    + ", an explicit reference must be set");
                }
                // Round-tripping the candidate through its string form sends it through the same
                // substitution, parsing and access check as an explicit reference.
                referenceMe = parseAndCheckMELikeId(stepRun, substitutor, candidate.toString());
                break;
            default:
                throw new IllegalStateException("Cannot the reference model/evaluation ID (invalid method)");
            }
        }

        logger.info("Compute data drift between " + referenceMe + " (reference) and " + currentMe + " (current)");
        // Equal ids do not stop the step; the drift is still computed and the step only ends as
        // WARNING.
        if (Objects.equals(currentMe, referenceMe)) {
            logger.warn("Reference and current ME are identical");
            itemDone.withOutcome(ReportItem.Outcome.WARNING);
        }

        final String projectKey = stepRun.getScenarioRun().getScenario().getProjectKey();
        // Runs as the scenario's run-as user, so the computation has the same rights that were
        // checked above.
        FutureResponse<DriftResult> future = modelEvaluationService.startDriftComputation(
                runAsUser,
                projectKey,
                referenceMe, currentMe,
                params.driftParams);
        // Blocks this step until the job's final response, so the scenario does not move on before
        // the drift exists.
        FutureResponse<DriftResult> response = futureService.waitForFinalResponse(future.jobId);
        logger.info("Data drift computed");

        // The result goes both to this step's payload and to the scenario run's step outputs.
        stepRun.payload = response.result;
        stepRun.getScenarioRun().withStepRunOutput(stepRun, response.result);

        // Save the drift model accuracy, if asked to do so
        if (response.result.driftModelResult == null || response.result.driftModelResult.driftModelAccuracy == null) {
            logger.warn("Could not compute drift model accuracy");
        } else {
            if (StringUtils.isNotBlank(params.driftModelAccuracyVariableName)) {
                // Adds the accuracy under the configured name to the scenario run's variables.
                stepRun.getScenarioRun().getVariables().addProperty(params.driftModelAccuracyVariableName, response.result.driftModelResult.driftModelAccuracy.value);
            }
        }
    }

    /**
     * Resolves the store id against the scenario's project key, then checks store read access
     * before run loads the store.
     */
    private AnyLoc parseAndCheckMESId(StepRun stepRun, StrSubstitutor substitutor, String mesId) throws IOException, DKUSecurityException {
        String substitutedMeId = substitutor.replace(mesId);
        AuthCtx runAsUser = stepRun.getScenarioRun().getRunAsUser();
        String projectKey = stepRun.getScenarioRun().getScenario().getProjectKey();
        AnyLoc loc = AnyLoc.resolveSmart(projectKey, substitutedMeId);
        projectsService.failIfNoModelEvaluationStoreReadUseAccess(runAsUser, loc, projectKey);
        return loc;
    }

    /**
     * Substitutes variables and parses the id, then checks read access on the store that holds the
     * evaluation. Throws when access is missing.
     */
    private ModelLikeId parseAndCheckMELikeId(StepRun stepRun, StrSubstitutor substitutor, String meId) throws IOException, DKUSecurityException {
        String substitutedMeId = substitutor.replace(meId);
        AuthCtx runAsUser = stepRun.getScenarioRun().getRunAsUser();
        String projectKey = stepRun.getScenarioRun().getScenario().getProjectKey();
        // The scenario's project key is passed to the parser together with the substituted id.
        ModelLikeId parsedMeId = ModelLikeId.parse(substitutedMeId, projectKey);
        projectsService.failIfNoReadAccess(runAsUser, parsedMeId.getUnderlyingStore(), projectKey);
        return parsedMeId;
    }

    /**
     * Static logger shared by every runner instance of this step type.
     */
    private static Logger logger = DKULogger.getLogger("dip.scenario.step.data_drift");
}

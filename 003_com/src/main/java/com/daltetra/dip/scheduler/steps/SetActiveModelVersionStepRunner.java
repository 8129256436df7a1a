/*
 * Sets the active version of a saved model as a scenario step. META registers "activate_version",
 * and its params also expose the model as a flow computable. run resolves the project, falling
 * back to the scenario's, and picks the most recent version when none is given. That lookup runs
 * with no transaction attached. Then, in a write transaction opened as the run-as user, run
 * reloads the model, calls the prediction or clustering service's setActive and commits.
 */
package com.daltetra.dip.scheduler.steps;

import com.daltetra.dip.analysis.ml.SMVersionHeader;
import com.daltetra.dip.analysis.ml.clustering.flow.ClusteringSMMgmtService;
import com.daltetra.dip.analysis.ml.llm.LLMSMMgmtService;
import com.daltetra.dip.analysis.ml.prediction.flow.PredictionSMMgmtService;
import com.daltetra.dip.analysis.model.MLTask;
import com.daltetra.dip.custom.PluginUsagesInspector;
import com.daltetra.dip.dao.SavedModel;
import com.daltetra.dip.dao.SavedModelsDAO;
import com.daltetra.dip.dataflow.graph.FlowComputable;
import com.daltetra.dip.scheduler.reports.ReportItem;
import com.daltetra.dip.scheduler.scenarios.Scenario;
import com.daltetra.dip.security.AuthCtx;
import com.daltetra.dip.server.services.TransactionService;
import com.daltetra.dip.transactions.TransactionContext;
import com.daltetra.dip.transactions.ifaces.RWTransaction;
import com.daltetra.dip.transactions.ifaces.Transaction;
import com.daltetra.dip.utils.DKULogger;
import com.daltetra.dip.utils.ErrorContext;
import com.google.common.collect.Lists;

import java.io.IOException;
import java.util.Collection;
import java.util.Comparator;
import java.util.Optional;

import org.apache.commons.lang.StringUtils;
import org.springframework.beans.factory.annotation.Autowired;

public class SetActiveModelVersionStepRunner implements StepRunner {
    /**
     * projectKey may be null, and run then uses the scenario's project. A blank versionId means
     * the most recent version.
     */
    public static class SetActiveModelVersionStepParams implements StepParams, StepParamsWithComputables {

        public String projectKey, modelId, versionId;

        public String getProjectKey() {
            return projectKey;
        }

        public String getModelId() {
            return modelId;
        }

        public String getVersionId() {
            return versionId;
        }

        public SetActiveModelVersionStepParams withVersionId(String versionId) {
            this.versionId = versionId;
            return this;
        }

        public SetActiveModelVersionStepParams withModelId(String modelId) {
            this.modelId = modelId;
            return this;
        }

        @Override
        public Collection<FlowComputableSpecification> getComputablesSpec() {
            final FlowComputableSpecification item = new FlowComputableSpecification();
            item.projectKey = projectKey;
            item.itemId = modelId;
            item.type = FlowComputable.FCType.SAVED_MODEL;
            return Lists.newArrayList(item);
        }
    }

    public final static StepMeta META = new StepMeta() {
        @Override
        public Class<? extends StepParams> paramsClass() {
            return SetActiveModelVersionStepParams.class;
        }

        @Override
        public String getType() {
            return "activate_version";
        }

        @Override
        public StepRunner buildRunner(Scenario scenario, Step step) {
            return new SetActiveModelVersionStepRunner(scenario, step, step.getParamsAs(SetActiveModelVersionStepParams.class));
        }

        @Override
        public String buildName(Step step) {
            SetActiveModelVersionStepParams params = step.getParamsAs(SetActiveModelVersionStepParams.class);

            // The name uses only modelId, so models with the same id in different projects get the
            // same name.
            return "set active version of " + params.modelId;
        }

        @Override
        public String buildId(Step step) {
            // Example: projectKey "P" and modelId "M" give "activate_model_P.M", and a blank
            // projectKey gives "activate_model_M". The prefix differs from the type string
            // "activate_version".
            final SetActiveModelVersionStepParams params = step.getParamsAs(SetActiveModelVersionStepParams.class);
            StringBuilder sb = new StringBuilder();

            sb.append("activate_model");
            if (params != null) {
                sb.append("_");
                if (!StringUtils.isBlank(params.getProjectKey())) {
                    sb.append(params.getProjectKey());
                    sb.append(".");
                }
                sb.append(params.getModelId());
            }
            return sb.toString();
        }

        @Override
        public UnavailableStepInfo checkStepForDeletedPluginComponents(String projectKey, Step step, PluginUsagesInspector pluginUsagesInspector) {
            return null;
        }
    };

    private final SetActiveModelVersionStepParams params;
    private final Scenario scenario;
    private final Step step;

    @Autowired
    private TransactionService transactionService;
    @Autowired
    private SavedModelsDAO savedModelsDAO;
    @Autowired
    private PredictionSMMgmtService predictionSMMgmtService;
    @Autowired
    private ClusteringSMMgmtService clusteringSMMgmtService;

    @Autowired
    private LLMSMMgmtService llmSMMgmtService;

    SetActiveModelVersionStepRunner(Scenario scenario, Step step, SetActiveModelVersionStepParams params) {
        this.scenario = scenario;
        this.step = step;
        this.params = params;
    }

    /**
     * Asserts that no transaction is attached and reads the model in a short read transaction.
     * Version status is then fetched after that transaction closes. The newest version is chosen
     * by trainDate for prediction, sessionDate for clustering, and the version tag's last-modified
     * time for the LLM types. Example: versions trained at times 1 and 3 yield the one trained at
     * 3. A model with no versions throws through ErrorContext.iae, and any other type throws
     * IllegalArgumentException.
     */
    private String getMostRecentVersion_NT(final String projectKey, final String modelId) throws IOException {
        TransactionContext.assertNoAttachedTransaction();
        SavedModel sm;
        try (Transaction t = transactionService.beginRead()) {
            sm = savedModelsDAO.getMandatory(projectKey, modelId);
        }
        Optional<? extends SMVersionHeader<?>> mostRecentVersion;
        switch (sm.getType()) {
            case PREDICTION:
                mostRecentVersion = predictionSMMgmtService.getStatus_NT(sm).versions.stream()
                                                     .max(Comparator.comparing(v -> v.snippet.trainDate));
                break;
            case CLUSTERING:
                mostRecentVersion = clusteringSMMgmtService.getStatus_NT(sm).versions.stream()
                                                     .max(Comparator.comparing(v -> v.snippet.sessionDate));
                break;
            case LLM_GENERIC_RAW:
            case LLM_GENERIC_PROMPTABLE_COMPLETION:
            case LLM_CLASSIFICATION:
                // This local copy shadows the field of the same name and holds the same reference.
                LLMSMMgmtService llmSMMgmtService = this.llmSMMgmtService;
                mostRecentVersion = llmSMMgmtService.getStatus_NT(sm).versions.stream()
                                                     .max(Comparator.comparing(v -> v.snippet.versionTag.getLastModifiedOn()));
                break;

            default:
                throw new IllegalArgumentException(String.format("Unknown type %s", sm.getType()));
        }

        if (mostRecentVersion.isPresent()) {
            return mostRecentVersion.get().versionId;
        } else {
            throw ErrorContext.iae(String.format("Model %s in project %s has no version", modelId, projectKey));
        }
    }

    @Override
    public void run(StepRun stepRun, ReportItem.StepDone stepReportItem) throws Exception {
        logger.info("Start step " + step.getName());

        String versionId = params.getVersionId();
        String modelId = params.getModelId();
        String projectKey = (params.getProjectKey() != null ? params.getProjectKey() : scenario.getProjectKey());

        AuthCtx authCtx = stepRun.scenarioRun.getRunAsUser();

        // isBlank treats null, empty and whitespace-only ids alike, so any of them triggers the
        // lookup.
        if (StringUtils.isBlank(versionId)) {
            // Called before the write transaction opens, which the no-attached-transaction
            // assertion in the lookup requires.
            versionId = getMostRecentVersion_NT(projectKey, modelId);

            logger.info(String.format("No version specified, activating the most recent: %s", versionId));
        }

        // Writes run as the scenario's run-as user, who is also the AuthCtx passed to the
        // prediction service.
        try (RWTransaction t = transactionService.beginWriteAsLoggedInUser(stepRun.getScenarioRun().getRunAsUser())) {

            SavedModel sm = savedModelsDAO.getMandatory(projectKey, params.getModelId());
            boolean schemaChanged;
            // Only prediction and clustering models can be activated here. Any other type,
            // including the LLM types the lookup accepts, throws.
            if (sm.getType() == MLTask.MLTaskType.PREDICTION) {
                // Both setActive calls report whether the newly active version's preparation
                // schema differs from the previous one.
                schemaChanged = predictionSMMgmtService.setActive(authCtx, sm, versionId);
            } else if (sm.getType() == MLTask.MLTaskType.CLUSTERING) {
                schemaChanged = clusteringSMMgmtService.setActive(sm, versionId);
            } else {
                throw new IllegalArgumentException("Unsupported model type:" + sm.getType());
            }

            // A schema change is only logged; the step still ends as SUCCESS.
            if (schemaChanged) {
                logger.info("The active version does not have the same preparation script schema as the previous one");
            }

            // The commit is reached only if loading and setActive did not throw. Its message
            // records the target as project.model and the chosen version.
            t.commit("Set active version of model " + projectKey + "." + params.modelId + " to " + versionId);
        }

        logger.info("Done step " + step.getName());
        // The outcome is set only after the transaction block has closed without error.
        stepReportItem.withOutcome(ReportItem.Outcome.SUCCESS);
    }

    private static DKULogger logger = DKULogger.getLogger("dip.scenario.step.setmodelversion");
}

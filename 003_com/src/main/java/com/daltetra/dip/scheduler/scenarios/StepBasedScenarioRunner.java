/*
 * Runs a step-based scenario: the step list is walked in order, each step is checked against its
 * enabled flag and run condition, executed through the scenarios service with retries on failure,
 * and its outcome folded into one scenario outcome. That outcome is written into the ScenarioRun
 * before each step, so run conditions can read it, and is stored as the run's result in a finally
 * block. META declares the step_based scenario type: it names the params class, builds the runner,
 * checks code permissions on save, fills missing step ids and names, and lists the triggers, steps
 * and mail exporters the scenario uses.
 */
package com.daltetra.dip.scheduler.scenarios;

import com.daltetra.dip.ApplicationConfigurator;
import com.daltetra.dip.code.CodeEnvPermissionsService;
import com.daltetra.dip.custom.IPluginifiedHolderMeta;
import com.daltetra.dip.custom.PluginUsagesInspector;
import com.daltetra.dip.exceptions.DKUSecurityException;
import com.daltetra.dip.futures.FutureProgress;
import com.daltetra.dip.futures.FutureProgressState;
import com.daltetra.dip.integrations.AttachmentService;
import com.daltetra.dip.integrations.mail.MailIntegrationHandler;
import com.daltetra.dip.integrations.mail.MailIntegrationParams;
import com.daltetra.dip.recipes.ParamsWithSelectableCodeEnv;
import com.daltetra.dip.recipes.ParamsWithSelectableConnection;
import com.daltetra.dip.recipes.SelectableCodeEnvContainer;
import com.daltetra.dip.recipes.SelectableConnectionContainer;
import com.daltetra.dip.scheduler.reports.MessageLookupBuilder;
import com.daltetra.dip.scheduler.reports.ReportItem;
import com.daltetra.dip.scheduler.reports.ReportTargetItem;
import com.daltetra.dip.scheduler.reports.ScenarioReporter;
import com.daltetra.dip.scheduler.steps.CustomPythonStepRunner;
import com.daltetra.dip.scheduler.steps.Step;
import com.daltetra.dip.scheduler.steps.StepMeta;
import com.daltetra.dip.scheduler.steps.StepParams;
import com.daltetra.dip.scheduler.steps.StepRegistry;
import com.daltetra.dip.scheduler.steps.StepRun;
import com.daltetra.dip.scheduler.triggers.Trigger;
import com.daltetra.dip.security.AuthCtx;
import com.daltetra.dip.security.PasswordEncryptionService;
import com.daltetra.dip.server.SpringUtils;
import com.daltetra.dip.server.notifications.VariableLookup;
import com.daltetra.dip.server.services.ScenariosService;
import com.daltetra.dip.server.services.TransactionService;
import com.daltetra.dip.utils.DKULogger;
import com.daltetra.dip.utils.JSON;
import com.daltetra.dip.utils.StringTransmogrifier;
import com.daltetra.dss.shadelib.org.joda.time.DateTime;
import com.google.common.collect.Lists;
import com.google.common.collect.Sets;

import java.util.List;

import org.apache.commons.lang.StringUtils;
import org.springframework.beans.factory.annotation.Autowired;

public class StepBasedScenarioRunner implements ScenarioRunner {

    /**
     * Static wrappers for the sleep between retries and for restoring the interrupt flag; run
     * calls these rather than Thread directly.
     */
    static class MockableThread {
        static void sleep(long ms) throws InterruptedException {
            Thread.sleep(ms);
        }
        static void interrupt() {
            Thread.currentThread().interrupt();
        }
    }

    public static class StepBasedScenarioParams implements ScenarioParams, SelectableCodeEnvContainer, SelectableConnectionContainer {
        public java.util.List<Step> steps = Lists.newArrayList();

        /**
         * Returns a copy, so callers can change the result without touching the scenario's list;
         * withSteps copies its input too, while addSteps appends to the current list.
         */
        public List<Step> getSteps() {
            return Lists.newArrayList(steps);
        }

        public StepBasedScenarioParams withSteps(java.util.List<Step> steps) {
            this.steps = Lists.newArrayList(steps);
            return this;
        }

        public StepBasedScenarioParams withSteps(Step...steps) {
            this.steps = Lists.newArrayList(steps);
            return this;
        }

        public void addSteps(Step...steps) {
            this.steps.addAll(Lists.newArrayList(steps));
        }

        @Override
        public List<ParamsWithSelectableCodeEnv> collectCodeEnvUsers() {
            List<ParamsWithSelectableCodeEnv> codeEnvUsers = Lists.newArrayList();
            for (var step : steps) {
                StepParams params = step.getParams();
                if (params instanceof ParamsWithSelectableCodeEnv) {
                    codeEnvUsers.add((ParamsWithSelectableCodeEnv) params);
                }
            }
            return codeEnvUsers;
        }

        @Override
        public List<ParamsWithSelectableConnection> collectConnectionUsers() {
            List<ParamsWithSelectableConnection> connectionUsers = Lists.newArrayList();
            for (var step : steps) {
                StepParams params = step.getParams();
                if (params instanceof ParamsWithSelectableConnection) {
                    connectionUsers.add((ParamsWithSelectableConnection) params);
                }
            }
            return connectionUsers;
        }
    }

    public static final ScenarioMeta META = new ScenarioMeta() {

        @Override
        public String getType() {
            return "step_based";
        }

        @Override
        public Class<? extends ScenarioParams> paramsClass() {
            return StepBasedScenarioParams.class;
        }

        @Override
        public ScenarioRunner buildRunner(Scenario scenario) {
            return new StepBasedScenarioRunner(scenario, scenario.getParamsAs(StepBasedScenarioParams.class));
        }

        @Override
        public void checkSaveSecurity(Scenario scenario, Scenario oldScenario, CodeEnvPermissionsService permissionsService, AuthCtx authCtx) throws DKUSecurityException {
            // Any step whose meta is the custom Python step meta makes the save go through
            // authCtx.failIfNoSafeCode.
            var forbiddenMeta = Sets.newHashSet(CustomPythonStepRunner.META);
            for (Step step : scenario.getParamsAs(StepBasedScenarioParams.class).getSteps()) {
                StepMeta meta = StepRegistry.getMeta(step);
                if (forbiddenMeta.contains(meta)) {
                    authCtx.failIfNoSafeCode("save a code-based scenario");
                }
            }
            // Every step, whatever its type, then has its code env checked for this project and
            // user.
            for (Step step : scenario.getParamsAs(StepBasedScenarioParams.class).getSteps()) {
                permissionsService.failIfCodeEnvNotUsable(scenario.getProjectKey(), StepRegistry.getMeta(step.getType()), step.getParams(), null, authCtx);
            }
        }

        @Override
        public Scenario prepareForSave(AuthCtx authCtx, Scenario scenario) {
            StepBasedScenarioParams params = scenario.getParamsAs(StepBasedScenarioParams.class);

            if (params!= null) {
                // Existing ids are registered with the transmogrifier first, so ids generated for
                // the remaining steps are computed against all of them; blank ids are left out.
                var stepIds = Sets.<String>newHashSet();
                for (Step step : params.steps) {
                    if (StringUtils.isNotBlank(step.getId())) {
                        stepIds.add(step.getId());
                    }
                }

                var transmogrifier = new StringTransmogrifier();
                for (String stepId : stepIds) {
                    transmogrifier.addAlreadyTransmogrified(stepId);
                }

                for (Step step : params.steps) {
                    var stepMeta = StepRegistry.getMeta(step);
                    // Only blank ids and names are filled. The local step is rebound to the withId
                    // and withName results, and that object is what stepMeta.prepareForSave
                    // receives.
                    if (StringUtils.isBlank(step.getId())) {
                        String builtId = stepMeta.buildId(step);
                        step = step.withId(transmogrifier.transmogrify(builtId));
                    }
                    if (StringUtils.isBlank(step.getName())) {
                        step = step.withName(stepMeta.buildName(step));
                    }

                    // Looked up once per step; each step's meta gets the encryption service and
                    // the general security settings.
                    var cryptoService = SpringUtils.getBean(PasswordEncryptionService.class);
                    var gs = ApplicationConfigurator.getGeneralSettingsUnsafeAutoTXN();
                    stepMeta.prepareForSave(authCtx, step, cryptoService, gs.security);
                }
            }

            return scenario;
        }

        @Override
        public java.util.List<IPluginifiedHolderMeta.Pluginifiable> getPluginifiables(Object object, String payload) {
            var components = Lists.<IPluginifiedHolderMeta.Pluginifiable>newArrayList();
            if (object instanceof Scenario) {
                Scenario scenario = (Scenario) object;
                for (Trigger trigger : scenario.getTriggers()) {
                    components.add(new IPluginifiedHolderMeta.Pluginifiable("trigger", trigger.getType(), trigger));
                }
                for (ScenarioReporter reporter : scenario.getReporters()) {
                    if (MailIntegrationHandler.SCENARIO_META.getType().equals(reporter.messaging.type)) {
                        var params = (MailIntegrationParams.MailScenarioIntegrationParams)reporter.messaging.configuration;
                        for (AttachmentService.MailScenarioAttachment attachment : params.attachments) {
                            if (attachment.type == AttachmentService.AttachmentType.DATASET) {
                                // Attachment params become a DatasetExportAttachment by
                                // serialising them to JSON and parsing that back as the typed
                                // class.
                                var exportAttachment = (AttachmentService.DatasetExportAttachment) JSON.parse(JSON.json(attachment.params), AttachmentService.DatasetExportAttachment.class);
                                PluginUsagesInspector.addExporterComponentToList(components, exportAttachment.exportParams);
                            }
                        }
                    }
                }
                for (Step step : scenario.getParamsAs(StepBasedScenarioParams.class).getSteps()) {
                    components.add(new IPluginifiedHolderMeta.Pluginifiable("step", step.getType(), step));
                }
            }
            return components;
        }
    };

    private final StepBasedScenarioParams params;
    private final Scenario scenario;

    @Autowired
    private ScenariosService scenariosService;

    @Autowired
    private TransactionService transactionService;

    StepBasedScenarioRunner(Scenario scenario, StepBasedScenarioParams params) {
        this.scenario = scenario;
        this.params = params;
    }

    @Override
    public void run(ScenarioRun scenarioRun) throws Exception {
        logger.info("Start scenario " + scenario.name);
        // Start time is taken before any step runs; end time and outcome are added in the finally
        // block.
        ReportItem.ScenarioDone reportItem = (ReportItem.ScenarioDone) new ReportItem.ScenarioDone(new ReportTargetItem.ScenarioItem(scenario.getProjectKey(), scenario.getId()))
                .withLogin(scenarioRun.getRunAsUser().getIdentifier())
                .withStart(DateTime.now().getMillis());
        ReportItem.Outcome outcome = ReportItem.Outcome.SUCCESS;

        // Progress counts steps: set to the step index before each step, to the step count once
        // all are processed, and closed when the try block exits.
        try (FutureProgress.AutocloseableFutureProgressState state = FutureProgress.pushAutoCloseableState("Running steps", params.getSteps().size(), FutureProgressState.StateUnit.NONE)) {
            List<Step> steps = params.getSteps();

            for (int stepIndex = 0; stepIndex < steps.size(); stepIndex++) {
                Step step = steps.get(stepIndex);
                state.set(stepIndex);

                // Publishes the outcome so far, read by shouldStepRun for status matching and for
                // the outcome variable of conditional steps.
                scenarioRun.withCurrentOutcome(outcome);

                // A skipped step leaves the outcome unchanged.
                if (!shouldStepRun(scenarioRun, step)) {
                    logger.info("Step " + step.id + " disabled by its run condition");
                    continue;
                }

                // Resetting to SUCCESS before the step runs means earlier warnings or failures no
                // longer count for later conditions or the final result.
                if (step.resetsScenarioStatus()) {
                    logger.info("Scenario run status reset to SUCCESS");
                    outcome = ReportItem.Outcome.SUCCESS;
                }

                // maxRetries N allows N+1 attempts, each told how many remain. Example with N=2,
                // failing twice then succeeding: attempts run with 2, 1 and 0 remaining, two
                // delays are slept, and the success leaves the outcome unchanged.
                int remainingStepRetries = step.getMaxRetriesOnFail();
                retryLoop: for (; remainingStepRetries >= 0; remainingStepRetries--) {
                    StepRun stepRun = scenariosService.runStep(scenario, scenarioRun, step, remainingStepRetries);
                    switch (stepRun.getResult().getOutcome()) {
                    case SUCCESS:
                        break retryLoop;
                    case WARNING:
                        // Outcome only worsens here: WARNING replaces SUCCESS or WARNING but never
                        // ABORTED or FAILED.
                        if (outcome == ReportItem.Outcome.ABORTED || outcome == ReportItem.Outcome.FAILED) {
                            // keep aborted or failed
                        } else {
                            outcome = ReportItem.Outcome.WARNING;
                        }
                        break retryLoop;
                    case ABORTED:
                        // ABORTED always wins and is not retried; later steps are still evaluated,
                        // so only their run conditions keep them from running.
                        outcome = ReportItem.Outcome.ABORTED;
                        break retryLoop;
                    case FAILED:
                        // Only the last attempt records FAILED, and it does not override ABORTED;
                        // earlier failures sleep getDelayBetweenRetries seconds, times 1000 ms,
                        // and loop again.
                        if (remainingStepRetries <= 0) {
                            if (outcome == ReportItem.Outcome.ABORTED) {
                                // keep aborted
                            } else {
                                outcome = ReportItem.Outcome.FAILED;
                            }
                            break retryLoop;
                        } else {
                            // will retry!
                            MockableThread.sleep(1000 * step.getDelayBetweenRetries());
                        }
                        break;
                    // Any other outcome ends only the switch, so the loop moves to the next
                    // attempt while retries remain, with no delay.
                    default:
                        break;

                    }
                }
            }
            state.set(steps.size());
        } catch (InterruptedException ex) {
            outcome = ReportItem.Outcome.ABORTED;
            MockableThread.interrupt();
        } finally {
            scenarioRun.withResult(reportItem
                    .withEnd(DateTime.now().getMillis())
                    .withOutcome(outcome)
                    );
        }
        logger.info("Done scenario " + scenario.name);
    }

    /**
     * Checks the enabled flag first, so a disabled step is skipped whatever its run condition.
     */
    private boolean shouldStepRun(ScenarioRun scenarioRun, Step step) throws Exception {
        ReportItem.Outcome outcome = scenarioRun.getCurrentOutcome();
        if (!step.enabled) {
            logger.info("Step disabled");
            return false;
        }

        switch(step.getRunConditionType()) {
        case DISABLED:
            logger.info("Step disabled");
            return false;
        case RUN_ALWAYS:
            logger.info("Step always run");
            return true;
        // Compares the outcome published before this step with the step's allowed statuses.
        case RUN_IF_STATUS_MATCH:
            logger.info("Step run if " + outcome + " in " + JSON.log(step.getRunConditionStatuses()));
            return step.getRunConditionStatuses().contains(outcome);
        case RUN_CONDITIONALLY:
            logger.info("Step run if " + step.getRunConditionExpression());

            if (StringUtils.isBlank(step.getRunConditionExpression())) {
                logger.info("No run condition expression, assuming false");
                return false;
            }
            // === Evaluate message expression
            var lookupBuilder = new MessageLookupBuilder();
            VariableLookup lookup = null;
            try (var t = transactionService.beginRead()) {
                lookup = lookupBuilder.buildForVariablesStep(scenarioRun);
            }
            // Exposes the outcome as its enum name, or N/A when none has been published.
            lookup.addVariable("outcome", outcome == null ? "N/A" : outcome.name());
            try {
                String runApproved = lookup.lookupWithSyntaxError(step.getRunConditionExpression());

                // The expression must give true, ignoring case, to run the step: TRUE runs it,
                // while yes or 1 do not.
                return StringUtils.isNotBlank(runApproved) && Boolean.parseBoolean(runApproved);
            } catch (Exception e) {
                logger.warn("Failed to evaluate run condition", e);
                // The evaluation error is recorded against the step through dontRunStep, and the
                // step is skipped rather than failing the scenario.
                scenariosService.dontRunStep(scenario, scenarioRun, step, new Exception("Failed to evaluate run condition", e));
                return false;
            }
        default:
            // Any other condition type skips the step with a warning.
            logger.warn("Step " + step.id + " has no run condition type, skipping");
            return false;
        }
    }

    private static DKULogger logger = DKULogger.getLogger("dip.scenario.stepbased");
}

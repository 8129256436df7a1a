/*
 * Defines the "custom_python" scenario type: its params choose a Python code env, META describes
 * the type, and the runner executes the scenario's stored Python payload. META.buildRunner creates
 * the runner, but its @Autowired services stay null until ScenarioRegistry.buildRunner wires them,
 * so run must not be called before that. At run time the script text is read from the scenario
 * payload and a per-run folder is created. A ticket-based Python runner then executes the script
 * with project and trigger context, and a ScenarioDone report item is stored as the ScenarioRun's
 * result.
 */
package com.daltetra.dip.scheduler.scenarios;

import com.daltetra.dip.code.CodeEnvModel;
import com.daltetra.dip.code.CodeEnvPermissionsService;
import com.daltetra.dip.code.CodeEnvSelection;
import com.daltetra.dip.custom.IPluginifiedHolderMeta;
import com.daltetra.dip.custom.PluginUsagesInspector;
import com.daltetra.dip.dao.GeneralSettingsDAO;
import com.daltetra.dip.exceptions.DKUSecurityException;
import com.daltetra.dip.futures.FutureProgress;
import com.daltetra.dip.integrations.AttachmentService;
import com.daltetra.dip.integrations.mail.MailIntegrationHandler;
import com.daltetra.dip.integrations.mail.MailIntegrationParams;
import com.daltetra.dip.recipes.ParamsWithSelectableCodeEnv;
import com.daltetra.dip.scheduler.TicketBasedCustomPythonRunner;
import com.daltetra.dip.scheduler.reports.ReportItem;
import com.daltetra.dip.scheduler.reports.ReportTargetItem;
import com.daltetra.dip.scheduler.reports.ScenarioReporter;
import com.daltetra.dip.scheduler.triggers.Trigger;
import com.daltetra.dip.security.AuthCtx;
import com.daltetra.dip.security.process.InsecureProcessesLaunchService;
import com.daltetra.dip.security.tickets.APITicketService;
import com.daltetra.dip.server.services.ScenariosService;
import com.daltetra.dip.server.services.TaggableObjectsService;
import com.daltetra.dip.server.services.TransactionService;
import com.daltetra.dip.transactions.ifaces.Transaction;
import com.daltetra.dip.utils.DKUFileUtils;
import com.daltetra.dip.utils.DKULogger;
import com.daltetra.dip.utils.JSON;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;

import java.io.File;
import java.util.List;
import java.util.Map;

import org.springframework.beans.factory.annotation.Autowired;

public class CustomPythonScenarioRunner implements ScenarioRunner {

    public static class CustomPythonScenarioParams implements ScenarioParams, ParamsWithSelectableCodeEnv {
        public CodeEnvSelection envSelection = new CodeEnvSelection();

        @Override
        public CodeEnvSelection getCodeEnvSelection() {
            return envSelection;
        }

        @Override
        public void setCodeEnvSelection(CodeEnvSelection envSelection) {
            this.envSelection = envSelection;
        }

        @Override
        public List<CodeEnvModel.CodeEnvUsage> collectCodeEnvUsage(TaggableObjectsService.TaggableObject object) {
            List<CodeEnvModel.CodeEnvUsage> usages = Lists.newArrayList();
            if (envSelection.envMode == CodeEnvSelection.EnvMode.EXPLICIT_ENV) {
                usages.add(new CodeEnvModel.CodeEnvUsage(CodeEnvModel.EnvLang.PYTHON, envSelection.envName, CodeEnvModel.EnvUsage.SCENARIO, object.getProjectKey(), object.getId()));
            }
            return usages;
        }
    }

    /**
     * Single descriptor for this scenario type; getType is the key ScenarioRegistry.register
     * stores it under.
     */
    public static final ScenarioMeta META = new ScenarioMetaWithSelectableCodeEnv() {

        @Override
        public CodeEnvModel.EnvLang getEnvLang() {
            return CodeEnvModel.EnvLang.PYTHON;
        }

        @Override
        public String getType() {
            return "custom_python";
        }

        @Override
        public Class<? extends ScenarioParams> paramsClass() {
            return CustomPythonScenarioParams.class;
        }

        @Override
        public ScenarioRunner buildRunner(Scenario scenario) {
            // The params are converted to CustomPythonScenarioParams once, here, and the runner
            // keeps them for the run.
            return new CustomPythonScenarioRunner(scenario, scenario.getParamsAs(CustomPythonScenarioParams.class));
        }

        @Override
        public void checkSaveSecurity(Scenario scenario, Scenario oldScenario, CodeEnvPermissionsService permissionsService, AuthCtx authCtx) throws DKUSecurityException {
            // The safe-code check runs first, so a user without it fails before any code env
            // check. oldScenario is null on a first save, and null old params are then passed on.
            authCtx.failIfNoSafeCode("save a code-based scenario");
            CustomPythonScenarioParams scenarioParams = scenario.getParamsAs(CustomPythonScenarioParams.class);
            CustomPythonScenarioParams oldScenarioParams = oldScenario == null ? null : oldScenario.getParamsAs(CustomPythonScenarioParams.class);
            permissionsService.failIfCodeEnvNotUsable(scenario.getProjectKey(), CodeEnvModel.EnvLang.PYTHON, scenarioParams, oldScenarioParams, authCtx);
        }

        @Override
        public Scenario prepareForSave(AuthCtx authCtx, Scenario scenario) {
            // Returns the scenario unchanged, because this type needs no preparation before
            // saving.
            return scenario;
        }

        @Override
        public List<IPluginifiedHolderMeta.Pluginifiable> getPluginifiables(Object object, String payload) {
            List<IPluginifiedHolderMeta.Pluginifiable> components = Lists.newArrayList();
            if (object instanceof Scenario) {
                Scenario scenario = (Scenario) object;
                for (Trigger trigger : scenario.getTriggers()) {
                    components.add(new IPluginifiedHolderMeta.Pluginifiable("trigger", trigger.getType(), trigger));
                }
                for (ScenarioReporter reporter : scenario.getReporters()) {
                    if (MailIntegrationHandler.SCENARIO_META.getType().equals(reporter.messaging.type)) {
                        // This cast relies on the messaging type having matched the mail handler's
                        // type; all other reporters are skipped.
                        MailIntegrationParams.MailScenarioIntegrationParams params = (MailIntegrationParams.MailScenarioIntegrationParams) reporter.messaging.configuration;
                        for (AttachmentService.MailScenarioAttachment attachment : params.attachments) {
                            if (attachment.type == AttachmentService.AttachmentType.DATASET) {
                                // The attachment params are serialized to JSON and parsed back as
                                // DatasetExportAttachment to get a typed view of their
                                // exportParams.
                                AttachmentService.DatasetExportAttachment exportAttachment = JSON.parse(JSON.json(attachment.params), AttachmentService.DatasetExportAttachment.class);
                                PluginUsagesInspector.addExporterComponentToList(components, exportAttachment.exportParams);
                            }
                        }
                    }
                }
            }
            return components;
        }
    };

    private final Scenario scenario;
    private final CustomPythonScenarioParams params;

    @Autowired
    private ScenariosService scenariosService;

    @Autowired
    private TransactionService transactionService;

    @Autowired
    private APITicketService apiTicketService;

    @Autowired
    private InsecureProcessesLaunchService insecureProcessesLaunchService;

    /**
     * Package-private: instances come from META.buildRunner, and the autowired services stay null
     * until the caller wires them.
     */
    CustomPythonScenarioRunner(Scenario scenario, CustomPythonScenarioParams params) {
        this.scenario = scenario;
        this.params = params;
    }

    @Override
    public void run(ScenarioRun scenarioRun) throws Exception {
        logger.info("Start scenario " + scenario.getName());
        String code;
        // The payload is read inside a read transaction that closes before the script starts, so
        // no transaction is held while it runs.
        try(Transaction t = transactionService.beginRead()) {
            code = scenariosService.getPayload(scenario.getProjectKey(), scenario.getId(), "py");
        }

        // Each run gets its own folder keyed by run id, and the script works in a
        // "custom-scenario" subfolder created here.
        File runFolder = ScenarioRunContext.scenarioRunFolder(scenario.getProjectKey(), scenario.getId(),
                scenarioRun.getRunId());
        File pythonRunFolder = new File(runFolder, "custom-scenario");
        DKUFileUtils.mkdirs(pythonRunFolder);

        // The label joins the project key and scenario id; for example, project SALES and scenario
        // daily give "python_scenario:SALES.daily". The script runs as the run's user.
        TicketBasedCustomPythonRunner pythonRunner = new TicketBasedCustomPythonRunner(
                apiTicketService,
                insecureProcessesLaunchService,
                "python_scenario:" + scenario.getProjectKey() + "." + scenario.getId(),
                scenarioRun.getRunAsUser(), pythonRunFolder, scenarioRun,
                false);
        // The two env maps go to the runner separately. The trigger fire, as JSON, goes into
        // fileBasedEnv only when the run has a trigger, so a run without one passes an empty map.
        Map<String, String> extraEnv = Maps.newHashMap();
        Map<String, String> fileBasedEnv = Maps.newHashMap();
        extraEnv.put("DKU_CURRENT_PROJECT_KEY", scenarioRun.getScenario().getProjectKey());
        if (scenarioRun.getTrigger() != null) {
            fileBasedEnv.put("DKU_CURRENT_SCENARIO_TRIGGER_FILE", JSON.json(scenarioRun.getTrigger()));
        }

        // The item is built before the script runs and is passed to the runner, so the finally
        // block always has one to record. It carries the run-as user's login.
        ReportItem.ScenarioDone reportItem = new ReportItem.ScenarioDone(new ReportTargetItem.ScenarioItem(scenarioRun)).withLogin(scenarioRun.getRunAsUser().getIdentifier());
        // The "Running script" progress state lasts only while the script runs and is popped when
        // the try exits, whether it succeeds or fails.
        try (FutureProgress.AutocloseableFutureProgressState state = FutureProgress.pushAutoCloseableState("Running script")) {
            pythonRunner.run(code, extraEnv, fileBasedEnv, scenario.getProjectKey(), null, params.envSelection, reportItem, GeneralSettingsDAO.CGrouppableProcessType.PYTHON_SCENARIO);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            scenarioRun.withResult(reportItem.withOutcome(ReportItem.Outcome.ABORTED));
        } finally {
            // This runs on every exit path, so the report item becomes the result even when
            // another exception leaves run.
            scenarioRun.withResult(reportItem);
        }
        logger.info("Done scenario " + scenario.name);
    }

    private static DKULogger logger = DKULogger.getLogger("dip.scenario.custompython");
}

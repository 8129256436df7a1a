/*
 * Runs a plugin's install and uninstall scripts phase by phase and records each script's outcome
 * as steps in a run record. runInstallScript looks up the run stored for the plugin id and version
 * and returns it unless none exists or force is set. Otherwise it runs the pre-install scripts,
 * imports the plugin's provided elements in their own write transaction, then runs the install and
 * post-install scripts. runScripts stops a phase at its first fatal step by throwing
 * PluginInstallException, which carries the phase and the steps so far; runInstallScript stores
 * those steps and its finally block persists the record. Each script is dispatched through a
 * PluginInstallScriptRunner visitor that turns the Python execution response into a step, and both
 * run methods are synchronized on the service instance, so runs never overlap.
 */
package com.daltetra.gh.core.services.plugins;

import com.daltetra.dip.coremodel.InfoMessage;
import com.daltetra.dip.coremodel.InfoMessage.InfoMessages;
import com.daltetra.dip.security.AuthCtx;
import com.daltetra.dip.utils.DKUFileUtils;
import com.daltetra.dip.utils.DKULogger;
import com.daltetra.dip.utils.ExceptionUtils;
import com.daltetra.dip.utils.ExceptionUtils.ThrowingSupplier;
import com.daltetra.gh.core.context.GovernActionContext;
import com.daltetra.gh.core.models.actions.InstanceAction;
import com.daltetra.gh.core.models.import_export.ImportSource;
import com.daltetra.gh.core.models.import_export.MultiExportContainer;
import com.daltetra.gh.core.models.import_export.TemplateUtils;
import com.daltetra.gh.core.models.plugins.InstalledPluginDesc;
import com.daltetra.gh.core.models.plugins.PluginComponent;
import com.daltetra.gh.core.models.plugins.install.IPluginInstallScriptVisitor;
import com.daltetra.gh.core.models.plugins.install.PluginInstallScript;
import com.daltetra.gh.core.models.plugins.install.PluginInstallScriptRun;
import com.daltetra.gh.core.models.plugins.install.PluginInstallScriptRun.InstallScriptRunStatus;
import com.daltetra.gh.core.models.plugins.install.PluginInstallScriptRun.PluginInstallScriptRunStep;
import com.daltetra.gh.core.models.plugins.install.PluginInstallScriptRunId;
import com.daltetra.gh.core.models.plugins.install.PluginInstallScripts;
import com.daltetra.gh.core.services.actions.IInstanceActionsDataService;
import com.daltetra.gh.core.services.import_export.IAdminMultiExportedEntitiesService;
import com.daltetra.gh.core.services.import_export.MultiImportException;
import com.daltetra.gh.core.services.python_execution.IPythonExecutionService;
import com.daltetra.gh.core.services.python_execution.PythonExecutionResponse;
import com.daltetra.gh.core.services.utils.GHReadonlyTransaction;
import com.daltetra.gh.core.services.utils.GHWriteTransaction;
import com.daltetra.gh.core.services.utils.ITransactionHandler;
import com.daltetra.gh.core.services.utils.ITransactionScope;
import com.daltetra.gh.core.storage.plugins.IPluginInstallScriptRunDAO;

import java.io.IOException;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.function.Function;

import org.jspecify.annotations.Nullable;
import org.springframework.beans.factory.annotation.Autowired;

public class PluginsInstallScriptRunService implements IPluginsInstallScriptRunService{

    private static final DKULogger logger = DKULogger.getLogger("gh.services.plugins.install");

    @Autowired
    private IPluginInstallScriptRunDAO pluginInstallScriptRunDAO;
    @Autowired
    private IInstanceActionsDataService instanceActionsDataService;
    @Autowired
    private IPythonExecutionService pythonExecutionService;
    @Autowired
    private IAdminMultiExportedEntitiesService adminMultiExportedEntitiesService;
    @Autowired
    private ITransactionHandler transactionHandler;

    /**
     * Signals that a phase stopped early; it holds the phase that failed and every step run in
     * that phase up to and including the failing one, so callers can record a partial result
     * instead of losing it.
     */
    public static class PluginInstallException extends RuntimeException {
        private final List<PluginInstallScriptRun.PluginInstallScriptRunStep> steps;
        private final PluginInstallScriptRun.InstallPhase installPhase;

        public PluginInstallException(PluginInstallScriptRun.InstallPhase installPhase, @Nullable List<PluginInstallScriptRun.PluginInstallScriptRunStep> steps) {
            // A null list becomes an empty one, and a given list is copied, so later additions to
            // the caller's list do not change what the exception reports.
            this.steps = steps != null ? new ArrayList<>(steps) : new ArrayList<>();
            this.installPhase = installPhase;
        }
    }

    @GHReadonlyTransaction
    @Override
    public @Nullable PluginInstallScriptRun getLatestRunForPlugin_NoCheck(String pluginId) throws IOException {
        // Returns the run with the greatest runDate across every stored run for the plugin,
        // whatever its version, and null when there are none; orElse is only a fallback, as the
        // list is known to be non-empty here.
        List<PluginInstallScriptRun> runsForPlugin = pluginInstallScriptRunDAO.getRunsForPlugin(pluginId);
        if (runsForPlugin.isEmpty()) {
            return null;
        } else {
            return runsForPlugin.stream().max(Comparator.comparing(x-> x.runDate)).orElse(null);
        }
    }

    @GHWriteTransaction
    @Override
    public synchronized PluginInstallScriptRun runInstallScript(
            AuthCtx authCtx,
            InstalledPluginDesc installedPluginDesc,
            boolean force,
            boolean checkAuth
    ) throws IOException {
        // The id combines plugin id and version, so a new version finds no record and runs its
        // scripts even when force is false.
        PluginInstallScriptRun existingPluginInstallScriptRun = pluginInstallScriptRunDAO.getOrNull(PluginInstallScriptRunId.build(installedPluginDesc.desc.id, installedPluginDesc.desc.version));
        boolean isCreation = existingPluginInstallScriptRun == null;

        if (!isCreation && !force) {
            logger.debug(() -> String.format("Skipping plugin install script: %s (script already run)", installedPluginDesc.desc.id));
            return existingPluginInstallScriptRun;
        }

        logger.debug(() -> String.format(isCreation ? "Running plugin install script %s" : "Plugin install script %s already run, forcing install", installedPluginDesc.desc.id));

        // A new record is built even when forcing, so steps from the earlier run are not carried
        // over; it is saved under the same id.
        PluginInstallScriptRun pluginInstallScriptRun = new PluginInstallScriptRun();
        pluginInstallScriptRun.id = PluginInstallScriptRunId.build(installedPluginDesc.desc.id, installedPluginDesc.desc.version);
        pluginInstallScriptRun.runDate = Instant.now().toEpochMilli();
        // The user comes from GovernActionContext, not from the authCtx argument, which is only
        // passed on to the provided-elements import.
        pluginInstallScriptRun.user = GovernActionContext.getAuthCtxIdentifier();

        // Phases run in a fixed order, and a PluginInstallException skips every later phase. For
        // example, a fatal second install script leaves PRE_INSTALL, PROVIDED_ELEMENTS and an
        // INSTALL list of two steps, with no POST_INSTALL entry.
        try {
            pluginInstallScriptRun.steps.put(PluginInstallScriptRun.InstallPhase.PRE_INSTALL, runPreInstall(installedPluginDesc));

            // Ensure that provided common elements are successfully imported in database
            try (ITransactionScope ts = transactionHandler.openNewWriteTransaction()) {
                // commit is only reached when the import succeeds; a PluginInstallException leaves
                // the scope without a commit and jumps to the catch below.
                pluginInstallScriptRun.steps.put(PluginInstallScriptRun.InstallPhase.PROVIDED_ELEMENTS, installProvidedElements(authCtx, installedPluginDesc, checkAuth));
                ts.commit();
            }

            pluginInstallScriptRun.steps.put(PluginInstallScriptRun.InstallPhase.INSTALL, runInstall(installedPluginDesc));
            pluginInstallScriptRun.steps.put(PluginInstallScriptRun.InstallPhase.POST_INSTALL, runPostInstall(installedPluginDesc));
        } catch (PluginInstallException e) {
            // Only PluginInstallException is caught; any other exception still passes through the
            // finally block, so the partial record is persisted before the exception propagates.
            pluginInstallScriptRun.steps.put(e.installPhase, e.steps);
        } finally {
            // create is used for a first run and save for a forced rerun, matching whether a
            // record was found at the start.
            if (isCreation) {
                pluginInstallScriptRunDAO.create(pluginInstallScriptRun);
            } else {
                pluginInstallScriptRunDAO.save(pluginInstallScriptRun);
            }
        }

        return pluginInstallScriptRun;
    }

    @Override
    public synchronized PluginInstallScriptRun runUninstallScript(InstalledPluginDesc installedPluginDesc) {
        // Builds an uninstall record without persisting it, unlike runInstallScript; the caller
        // gets the record and decides what to do with it.
        PluginInstallScriptRun pluginInstallScriptRun = new PluginInstallScriptRun();

        pluginInstallScriptRun.id = PluginInstallScriptRunId.build(installedPluginDesc.desc.id, installedPluginDesc.desc.version);
        pluginInstallScriptRun.runDate = Instant.now().toEpochMilli();
        pluginInstallScriptRun.user = GovernActionContext.getAuthCtxIdentifier();

        // The steps map is replaced, so the record holds only an UNINSTALL entry, whether the
        // scripts succeeded or stopped early.
        Map<PluginInstallScriptRun.InstallPhase, List<PluginInstallScriptRun.PluginInstallScriptRunStep>> steps = new HashMap<>();
        try {
            steps.put(PluginInstallScriptRun.InstallPhase.UNINSTALL, runUninstall(installedPluginDesc));
        } catch (PluginInstallException e) {
            steps.put(PluginInstallScriptRun.InstallPhase.UNINSTALL, e.steps);
        }
        pluginInstallScriptRun.steps = steps;

        return pluginInstallScriptRun;
    }

    @GHWriteTransaction
    @Override
    public void clearInstallScriptRunsForPluginId(String pluginId) throws IOException {
        // Deletes the runs of every version of the plugin, one delete per stored run.
        List<PluginInstallScriptRun> runs = pluginInstallScriptRunDAO.getRunsForPlugin(pluginId);
        for (PluginInstallScriptRun run : runs) {
            pluginInstallScriptRunDAO.delete(run.id);
        }
    }

    /**
     * The four phase helpers differ only in which script list they take from installScripts and
     * which phase and step values they pass on.
     */
    private List<PluginInstallScriptRun.PluginInstallScriptRunStep> runPreInstall(InstalledPluginDesc installedPluginDesc) {
        return runScripts(installedPluginDesc, sc -> sc.preinstall, PluginInstallScriptRun.InstallPhase.PRE_INSTALL, PluginInstallScriptStep.PRE_INSTALL);
    }

    private List<PluginInstallScriptRun.PluginInstallScriptRunStep> runInstall(InstalledPluginDesc installedPluginDesc) {
        return runScripts(installedPluginDesc, sc -> sc.install, PluginInstallScriptRun.InstallPhase.INSTALL, PluginInstallScriptStep.INSTALL);
    }

    private List<PluginInstallScriptRun.PluginInstallScriptRunStep> runPostInstall(InstalledPluginDesc installedPluginDesc) {
        return runScripts(installedPluginDesc, sc -> sc.postinstall, PluginInstallScriptRun.InstallPhase.POST_INSTALL, PluginInstallScriptStep.POST_INSTALL);
    }

    private List<PluginInstallScriptRun.PluginInstallScriptRunStep> runUninstall(InstalledPluginDesc installedPluginDesc) {
        return runScripts(installedPluginDesc, sc -> sc.uninstall, PluginInstallScriptRun.InstallPhase.UNINSTALL, PluginInstallScriptStep.UNINSTALL);
    }

    private List<PluginInstallScriptRun.PluginInstallScriptRunStep> runScripts(InstalledPluginDesc installedPluginDesc,
                                                                               Function<PluginInstallScripts, List<PluginInstallScript>> scriptsExtractor,
                                                                               PluginInstallScriptRun.InstallPhase installPhase,
                                                                               PluginInstallScriptStep installStep) {
        List<PluginInstallScriptRun.PluginInstallScriptRunStep> steps = new ArrayList<>();
        // A plugin without installScripts, or whose extractor yields null, gets an empty list, so
        // the phase records no steps and does not fail.
        List<PluginInstallScript> scripts = Optional.ofNullable(installedPluginDesc.installScripts)
                .map(scriptsExtractor)
                .orElse(Collections.emptyList());
        for (PluginInstallScript installScript : scripts) {
            PluginInstallScriptRun.PluginInstallScriptRunStep pluginInstallScriptRunStep = runScript(installedPluginDesc.desc.id, installScript, installStep);
            steps.add(pluginInstallScriptRunStep);

            // Stops at the first fatal step. With three scripts where the second is fatal, the
            // exception carries two steps and the third script never runs.
            if (pluginInstallScriptRunStep.logs.fatal) {
                throw new PluginInstallException(installPhase, steps);
            }
        }

        return steps;
    }

    private PluginInstallScriptRun.PluginInstallScriptRunStep runScript(String pluginId, PluginInstallScript script, PluginInstallScriptStep installStep) {
        // A new runner is made for each script, so its result field never holds a step left over
        // from an earlier script.
        PluginInstallScriptRunner runner = new PluginInstallScriptRunner(pluginId, installStep, instanceActionsDataService, pythonExecutionService);
        // accept calls the visit overload for the script's concrete type, which sets the runner's
        // step; it is read right after.
        script.accept(runner);
        return runner.pluginInstallScriptRunStep;
    }

    private List<PluginInstallScriptRun.PluginInstallScriptRunStep> installProvidedElements(
            @Nullable AuthCtx authCtx,
            InstalledPluginDesc installedPluginDesc,
            boolean checkAuth
    ) throws IOException {
        // Turns every import outcome into a single "Provided Elements" step: a success or warning
        // step is returned, and any failure is thrown as a PluginInstallException for the
        // PROVIDED_ELEMENTS phase.
        try {
            // 1. Replace templated Ids
            List<MultiExportContainer> resolvedMultiExportContainers = installedPluginDesc.providedElements.stream()
                    .map(PluginComponent::getComponent)
                    .map((MultiExportContainer multiExportContainer) -> TemplateUtils.replaceTemplatedIds(multiExportContainer, ImportSource.PLUGIN, installedPluginDesc.desc.id))
                    .toList();

            // 2. Import
            InfoMessages infoMessages = adminMultiExportedEntitiesService.importEntitiesByPlugin(authCtx, resolvedMultiExportContainers, installedPluginDesc.desc.id, checkAuth);
            // Any warning from the import lowers the status to WARNING but still lets the install
            // go on; only exceptions stop it.
            InstallScriptRunStatus runStatus = InstallScriptRunStatus.SUCCESS;
            if (infoMessages.warning) {
                runStatus = InstallScriptRunStatus.WARNING;
            }
            return List.of(new PluginInstallScriptRun.PluginInstallScriptRunStep(infoMessages, "Provided Elements", runStatus));
        } catch (MultiImportException e) {
            // Keeps the messages collected by the import, so the record shows what failed, marked
            // ERROR.
            List<PluginInstallScriptRun.PluginInstallScriptRunStep> steps = List.of(new PluginInstallScriptRun.PluginInstallScriptRunStep(e.infoMessages, "Provided Elements", InstallScriptRunStatus.ERROR));
            throw new PluginInstallException(PluginInstallScriptRun.InstallPhase.PROVIDED_ELEMENTS, steps);
        } catch (Exception e) {
            // Any other exception has no messages of its own, so one fatal message is built from
            // the exception and its causes.
            InfoMessages infoMessages = new InfoMessages();
            infoMessages.addMessage(InfoMessage.fatal("Provided Elements", ExceptionUtils.getMessageWithCauses(e)));
            List<PluginInstallScriptRun.PluginInstallScriptRunStep> steps = List.of(new PluginInstallScriptRun.PluginInstallScriptRunStep(infoMessages, "Provided Elements", InstallScriptRunStatus.ERROR));
            throw new PluginInstallException(PluginInstallScriptRun.InstallPhase.PROVIDED_ELEMENTS, steps);
        }
    }

    /**
     * Visitor that runs one install script of either kind and leaves the outcome in
     * pluginInstallScriptRunStep; the plugin id and step are fixed per instance.
     */
    static class PluginInstallScriptRunner implements IPluginInstallScriptVisitor {

        private final String pluginId;
        private final PluginInstallScriptStep installStep;
        private final IInstanceActionsDataService instanceActionsDataService;
        private final IPythonExecutionService pythonExecutionService;

        /**
         * Written by visit and read by runScript after accept; it stays null until a visit method
         * runs.
         */
        public PluginInstallScriptRunStep pluginInstallScriptRunStep;

        public PluginInstallScriptRunner(String pluginId, PluginInstallScriptStep installStep, IInstanceActionsDataService instanceActionsDataService, IPythonExecutionService pythonExecutionService) {
            this.pluginId = pluginId;
            this.installStep = installStep;
            this.instanceActionsDataService = instanceActionsDataService;
            this.pythonExecutionService = pythonExecutionService;
        }

        @Override
        public void visit(PluginInstallScript.InstanceActionPluginInstallScript script) {
            // The instance action is looked up by the script's id and applied with the script's
            // params under the current context identifier; the script id is also the step name.
            pluginInstallScriptRunStep = run(script.id, () -> {
                InstanceAction instanceActionOrNull = instanceActionsDataService.getInstanceAction(script.id);
                return pythonExecutionService.applyInstanceAction(instanceActionOrNull, GovernActionContext.getAuthCtxIdentifier(), script.params);
            });
        }

        @Override
        public void visit(PluginInstallScript.PythonScriptPluginInstallScript script) {
            // The file is read and templated ids are replaced with this plugin's id before
            // running, as for provided elements, and the step is named after scriptFile.
            pluginInstallScriptRunStep = run(script.scriptFile, () -> {
                // 1. Replace templated Ids
                String scriptContent = TemplateUtils.replaceTemplatedIds(DKUFileUtils.fileToString(script.resolvedFile), ImportSource.PLUGIN, pluginId);
                // 2. Run the script
                return pythonExecutionService.applyPluginInstallScript(pluginId, installStep, script.scriptFile, scriptContent, script.params);
            });
        }

        /**
         * Maps a Python response to a step. Every exception, including the IllegalStateException
         * from the default branch, is caught and becomes an ERROR step with a fatal message, so
         * runScripts stops instead of an exception escaping.
         */
        private PluginInstallScriptRunStep run(String scriptName, ThrowingSupplier<PythonExecutionResponse, IOException> runnable) {
            try {
                PythonExecutionResponse pythonExecutionResponse = runnable.get();
                // The log line adds the response message to the title, while the info message
                // keeps it as a separate detail. For example, INSTALL with a script named setup.py
                // gives the title "INSTALL (setup.py)".
                String loggingMessage = String.format("%s (%s) : %s", installStep.name(), scriptName, pythonExecutionResponse.message);
                String infoMessageMessage = String.format("%s (%s)", installStep.name(), scriptName);
                switch (pythonExecutionResponse.status) {
                    case SUCCESS -> {
                        logger.info(loggingMessage);
                        InfoMessages infoMessages = new InfoMessages();
                        infoMessages.addMessage(new InfoMessage(InfoMessage.Severity.SUCCESS, infoMessageMessage, pythonExecutionResponse.message));
                        return new PluginInstallScriptRunStep(infoMessages, scriptName, InstallScriptRunStatus.SUCCESS);
                    }
                    case ERROR -> {
                        logger.error(loggingMessage);
                        InfoMessages infoMessages = new InfoMessages();
                        // A fatal message is added here rather than a plain error, and runScripts
                        // checks the step's logs for fatal to end the phase.
                        infoMessages.addMessage(InfoMessage.fatal(infoMessageMessage, pythonExecutionResponse.message));
                        return new PluginInstallScriptRunStep(infoMessages, scriptName, InstallScriptRunStatus.ERROR);
                    }
                    // Any other status is treated as a failure: the exception is caught below and
                    // recorded as an ERROR step.
                    default -> throw new IllegalStateException("Python response should be either SUCCESS or ERROR");
                }
            } catch (Exception e) {
                logger.error("Failed to run python install script", e);
                InfoMessages infoMessages = new InfoMessages();
                infoMessages.addMessage(InfoMessage.fatal("Failed to run python install script", "Failed to run python install script: " + ExceptionUtils.getMessageWithCauses(e)));
                return new PluginInstallScriptRunStep(infoMessages, scriptName, InstallScriptRunStatus.ERROR);
            }
        }
    }
}

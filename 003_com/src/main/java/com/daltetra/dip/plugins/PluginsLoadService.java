/*
 * Finds plugin folders under three roots (installed, dev and built-in), reads each folder's
 * plugin.json, and registers the plugin and each kind of component it contributes with the
 * matching component service. Loading runs through PluginLoader tasks built by loadFromDirectory,
 * and each task calls loadPlugin. loadPlugin validates the descriptor, reads the state file and
 * requirements, registers the plugin, asks each component service to reload its part, can run Java
 * entry points, and builds a ComputedPluginContent summary. The three roots are static fields set
 * once by autoLoad, and every method that resolves plugin paths relies on them. Unloading drops
 * the plugin from the registry and then from each component service, and the reload paths end by
 * invalidating build and future kernels.
 */
package com.daltetra.dip.plugins;

import static com.daltetra.dip.utils.DKUFileUtils.forceDelete;
import static org.apache.commons.lang.StringUtils.isBlank;

import com.daltetra.dip.ApplicationConfigurator;
import com.daltetra.dip.DKUApp;
import com.daltetra.dip.FeatureFlags;
import com.daltetra.dip.PluginEntryPoint;
import com.daltetra.dip.agents.blocks.custom.CustomBlocksGraphBlocksService;
import com.daltetra.dip.agents.blocks.custom.LoadedCustomBlocksGraphBlock;
import com.daltetra.dip.agents.tools.custom.CustomAgentToolsService;
import com.daltetra.dip.agents.tools.custom.LoadedCustomAgentTool;
import com.daltetra.dip.analysis.ml.prediction.CustomPythonPredictionAlgoService;
import com.daltetra.dip.analysis.ml.prediction.CustomPythonPreprocessorService;
import com.daltetra.dip.analysis.ml.prediction.LoadedCustomPythonPredictionAlgoDesc;
import com.daltetra.dip.analysis.ml.prediction.LoadedCustomPythonPreprocessorDesc;
import com.daltetra.dip.cluster.LoadedPythonPluginCluster;
import com.daltetra.dip.cluster.PythonPluginClustersService;
import com.daltetra.dip.codestudio.blocks.component.LoadedPythonPluginCodeStudioBlock;
import com.daltetra.dip.codestudio.blocks.component.PythonPluginCodeStudioBlockService;
import com.daltetra.dip.codestudio.component.LoadedPythonPluginCodeStudioTemplate;
import com.daltetra.dip.codestudio.component.PythonPluginCodeStudioTemplateService;
import com.daltetra.dip.cuspol.CustomFieldsService;
import com.daltetra.dip.cuspol.CustomJavaPolicyHooksService;
import com.daltetra.dip.cuspol.LoadedCustomFieldsDesc;
import com.daltetra.dip.cuspol.LoadedJavaPolicyHooks;
import com.daltetra.dip.dataflow.kernel.master.BuildService;
import com.daltetra.dip.datasets.fs.plugin.CustomJavaFSProvidersService;
import com.daltetra.dip.datasets.fs.plugin.CustomPythonFSProvidersService;
import com.daltetra.dip.datasets.fs.plugin.LoadedFSProvider;
import com.daltetra.dip.datasets.sample.LoadedSampleDataset;
import com.daltetra.dip.datasets.sample.SampleDatasetsService;
import com.daltetra.dip.exceptions.CodedException;
import com.daltetra.dip.export.CustomJavaExportersService;
import com.daltetra.dip.export.CustomPythonExportersService;
import com.daltetra.dip.export.LoadedExporter;
import com.daltetra.dip.exposition.custom.CustomExpositionsService;
import com.daltetra.dip.exposition.custom.LoadedExposition;
import com.daltetra.dip.formats.custom.CustomJavaFormatsService;
import com.daltetra.dip.formats.custom.CustomPythonFormatsService;
import com.daltetra.dip.formats.custom.LoadedFormat;
import com.daltetra.dip.futures.FutureService;
import com.daltetra.dip.llm.custom.CustomJavaLLMDesc;
import com.daltetra.dip.llm.custom.CustomJavaLLMsService;
import com.daltetra.dip.llm.custom.CustomPythonLLMDesc;
import com.daltetra.dip.llm.custom.CustomPythonLLMsService;
import com.daltetra.dip.llm.custom.LoadedJavaLLM;
import com.daltetra.dip.llm.custom.LoadedPythonLLM;
import com.daltetra.dip.llm.governance.custom.CustomGuardrailsService;
import com.daltetra.dip.llm.governance.custom.LoadedCustomGuardrail;
import com.daltetra.dip.logging.MainLoggingConfigurator.ProcessType;
import com.daltetra.dip.metrics.checks.CustomPythonChecksService;
import com.daltetra.dip.metrics.checks.LoadedPythonCheck;
import com.daltetra.dip.metrics.probes.CustomPythonProbesService;
import com.daltetra.dip.metrics.probes.CustomSQLProbesService;
import com.daltetra.dip.metrics.probes.LoadedPythonProbe;
import com.daltetra.dip.metrics.probes.LoadedSQLProbe;
import com.daltetra.dip.notebooks.NotebooksTemplatesService;
import com.daltetra.dip.plugins.IPluginsRegistryService.PluginCodes;
import com.daltetra.dip.plugins.exceptions.DuplicatePluginException;
import com.daltetra.dip.plugins.model.ComputedPluginContent;
import com.daltetra.dip.plugins.model.ComputedPluginContent.ContributionWithId;
import com.daltetra.dip.plugins.model.InstalledPluginDesc;
import com.daltetra.dip.plugins.model.InstalledPluginDesc.PluginOrigin;
import com.daltetra.dip.plugins.model.InstalledPluginState;
import com.daltetra.dip.plugins.model.InstalledPluginState.PluginActionRecord;
import com.daltetra.dip.plugins.model.PluginDesc;
import com.daltetra.dip.plugins.model.PluginDesc.JavaContributionDesc;
import com.daltetra.dip.plugins.model.PluginDesc.JavaFormulaFunction;
import com.daltetra.dip.plugins.presets.LoadedParameterSet;
import com.daltetra.dip.plugins.presets.PluginParameterSetsService;
import com.daltetra.dip.projects.Desc;
import com.daltetra.dip.projects.TutorialsService;
import com.daltetra.dip.projects.apps.CustomAppTemplatesService;
import com.daltetra.dip.projects.apps.LoadedCustomAppTemplate;
import com.daltetra.dip.projectstandards.component.LoadedPythonPluginProjectStandardsCheckSpec;
import com.daltetra.dip.projectstandards.component.PythonPluginProjectStandardsService;
import com.daltetra.dip.recipes.customcode.CustomCodeRecipesService;
import com.daltetra.dip.recipes.customcode.LoadedCustomCodeRecipeDesc;
import com.daltetra.dip.reports.ReportsTemplateService;
import com.daltetra.dip.savedmodels.agents.CustomAgentsService;
import com.daltetra.dip.savedmodels.agents.LoadedCustomAgent;
import com.daltetra.dip.scheduler.runnables.CustomJavaRunnablesService;
import com.daltetra.dip.scheduler.runnables.CustomPythonRunnablesService;
import com.daltetra.dip.scheduler.runnables.LoadedRunnable;
import com.daltetra.dip.scheduler.steps.LoadedPythonPluginStep;
import com.daltetra.dip.scheduler.steps.PythonPluginStepsService;
import com.daltetra.dip.scheduler.triggers.LoadedPythonPluginTrigger;
import com.daltetra.dip.scheduler.triggers.PythonPluginTriggersService;
import com.daltetra.dip.security.auth.custom.CustomJavaUserAuthenticatorAndSupplierService;
import com.daltetra.dip.security.auth.custom.CustomJavaUserAuthenticatorService;
import com.daltetra.dip.security.auth.custom.CustomJavaUserSupplierService;
import com.daltetra.dip.security.auth.custom.LoadedJavaUserAuthenticator;
import com.daltetra.dip.security.auth.custom.LoadedJavaUserAuthenticatorAndSupplier;
import com.daltetra.dip.security.auth.custom.LoadedJavaUserSupplier;
import com.daltetra.dip.server.SpringUtils;
import com.daltetra.dip.shaker.GRELFunctionsLoader;
import com.daltetra.dip.shaker.processors.udf.CustomJythonProcessorsService;
import com.daltetra.dip.shaker.processors.udf.LoadedJythonProcessor;
import com.daltetra.dip.sql.CustomJavaDialectsService;
import com.daltetra.dip.sql.LoadedJavaDialect;
import com.daltetra.dip.util.DKUExecutors;
import com.daltetra.dip.utils.DKUFileUtils;
import com.daltetra.dip.utils.ExceptionUtils;
import com.daltetra.dip.utils.JSON;
import com.daltetra.dip.utils.TestFlag;
import com.daltetra.dip.webapps.WebAppsTemplatesService;
import com.daltetra.dip.webapps.plugins.CustomWebAppsService;
import com.daltetra.dip.webapps.plugins.LoadedCustomWebApp;
import com.daltetra.dss.shadelib.org.apache.commons.io.FileUtils;
import com.google.common.annotations.VisibleForTesting;
import com.google.common.collect.Sets;

import jakarta.annotation.PostConstruct;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Comparator;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import org.apache.log4j.Logger;
import org.springframework.beans.factory.NoSuchBeanDefinitionException;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

/**
 * Spring singleton bean. Most injected services own one contribution type and expose
 * reloadComponentTypeForOnePlugin and removeComponentTypeForOnePlugin, which loadPlugin and
 * unregisterPlugin call for the same set of services; the notebook, webapp and report template
 * services are only listed per plugin.
 */
@Service
public class PluginsLoadService {

    @Autowired(required=true)
    private NotebooksTemplatesService notebooksTemplatesService;
    @Autowired(required=true)
    private WebAppsTemplatesService webAppsTemplatesService;
    @Autowired(required=true)
    private ReportsTemplateService reportsTemplatesService;
    @Autowired(required=true)
    private CustomCodeRecipesService recipesService;
    /**
     * The Python and Java dataset services both append into the single customDatasets list of a
     * plugin, so one plugin can mix both kinds; formats, exporters, runnables and FS providers are
     * paired the same way.
     */
    @Autowired(required=true)
    private CustomPythonDatasetsService customPythonDatasetsService;
    @Autowired(required=true)
    private CustomJavaDatasetsService customJavaDatasetsService;
    @Autowired(required=true)
    private CustomPythonProbesService pythonProbesService;
    @Autowired(required=true)
    private CustomPythonExportersService customPythonExporterService;
    @Autowired(required=true)
    private CustomJavaExportersService customJavaExporterService;
    @Autowired(required=true)
    private CustomPythonChecksService pythonChecksService;
    @Autowired(required=true)
    private CustomSQLProbesService sqlProbesService;
    @Autowired(required=true)
    private CustomPythonFormatsService customPythonFormatsService;
    @Autowired(required=true)
    private CustomJavaFormatsService customJavaFormatsService;
    @Autowired(required=true)
    private PythonPluginStepsService pythonPluginStepsService;
    @Autowired(required=true)
    private PythonPluginTriggersService pythonPluginTriggersService;
    @Autowired(required=true)
    private CustomPythonRunnablesService customPythonRunnablesService;
    @Autowired(required=true)
    private CustomWebAppsService customWebAppsService;
    @Autowired(required=true)
    private CustomAgentsService customAgentsService;
    @Autowired(required=true)
    private CustomAgentToolsService customAgentToolsService;
    @Autowired(required=true)
    private CustomBlocksGraphBlocksService customBlocksGraphBlocksService;
    @Autowired(required=true)
    private CustomGuardrailsService customGuardrailsService;
    @Autowired(required=true)
    private CustomJavaRunnablesService customJavaRunnablesService;
    @Autowired(required=true)
    private CustomPythonFSProvidersService customPythonFSProvidersService;
    @Autowired(required=true)
    private CustomJavaFSProvidersService customJavaFSProvidersService;
    @Autowired(required=true)
    private CustomJavaDialectsService customJavaDialectsService;
    @Autowired(required=true)
    private CustomJythonProcessorsService customJythonProcessorsService;
    @Autowired(required=true)
    private PythonPluginClustersService pythonPluginClustersService;
    @Autowired(required=true)
    private PluginParameterSetsService pluginPresetsService;
    @Autowired(required=true)
    private CustomFieldsService customFieldsService;
    @Autowired(required=true)
    private CustomPythonPredictionAlgoService customPythonPredictionAlgoService;
    @Autowired(required=true)
    private CustomPythonPreprocessorService customPythonPreprocessorService;
    @Autowired(required=true)
    private CustomJavaPolicyHooksService customJavaPolicyHooksService;
    @Autowired(required=true)
    private CustomJavaUserSupplierService customJavaUserSupplierService;
    @Autowired(required=true)
    private CustomJavaUserAuthenticatorService customJavaUserAuthenticatorService;
    @Autowired(required=true)
    private CustomJavaUserAuthenticatorAndSupplierService customJavaUserAuthenticatorAndSupplierService;
    @Autowired(required=true)
    private CustomAppTemplatesService customAppTemplatesService;
    @Autowired(required=true)
    private CustomExpositionsService customWebAppExpositionsService;
    @Autowired(required=true)
    private CustomJavaLLMsService customJavaLLMsService;
    @Autowired(required=true)
    private CustomPythonLLMsService customPythonLLMsService;
    @Autowired(required=true)
    private PythonPluginCodeStudioTemplateService pythonPluginCodeStudioTemplateService;
    @Autowired(required=true)
    private PythonPluginCodeStudioBlockService pythonPluginCodeStudioBlockService;
    @Autowired(required=true)
    private PythonPluginProjectStandardsService pythonPluginProjectStandardsService;
    @Autowired(required=true)
    private SampleDatasetsService sampleDatasetsService;
    /**
     * Holds the loaded InstalledPluginDesc objects by plugin id; duplicate checks, cleanup of
     * removed plugins, unloading and folder lookup all go through it.
     */
    @Autowired(required=true)
    private RegularPluginsRegistryService registryService;
    
    /**
     * Root of installed plugins. It is static, so it is shared by every instance, and autoLoad
     * treats a non-null value as "already loaded". Only autoLoad assigns it.
     */
    private static File baseDir;
    /**
     * Root of dev plugins, the only root that reloadDevPlugins scans unless the dev environment
     * variable is set.
     */
    private static File baseDevDir;
    /**
     * Root of built-in plugins, taken from the configurator's pre-installed plugins folder rather
     * than a path under "plugins".
     */
    private static File baseBuiltinDir;

    /**
     * When activated, autoLoad returns before the roots are set. The static roots stay null, so
     * nothing is loaded and nothing counts as already loaded.
     */
    @VisibleForTesting
    public static final TestFlag skipLoadPlugins = new TestFlag();
    
    /**
     * Runs once after injection. The order of checks matters: the test flag comes before the roots
     * are set, and the roots are set before the NO_PLUGINS and JEK checks. In those two modes path
     * lookups such as loadAfterStartup and getLoadedPlugins still have folders to resolve, even
     * though nothing was loaded.
     */
    @PostConstruct
    public void autoLoad()  {
        if (skipLoadPlugins.isActivated()) {
            return;
        }

        // A second call, from another instance or a context refresh, sees the static root already
        // set and skips all loading.
        if (baseDir != null) {
            logger.info("Plugins already loaded");
            return;
        }
        
        logger.info("Init plugin service");
        baseDir = ApplicationConfigurator.getFile("plugins", "installed");
        baseDevDir = ApplicationConfigurator.getFile("plugins", "dev");
        baseBuiltinDir = ApplicationConfigurator.getPreInstalledPluginsFolder();
        
        // Feature flag for running without plugins; the roots stay set, so later calls that take a
        // plugin id still resolve folders.
        if (FeatureFlags.isEnabled("NO_PLUGINS")) {
            logger.info("No plugins mode enabled, not loading plugins");
            return;
        } 
        
        // In JEK processes nothing is loaded and nothing is logged, but the roots set above stay
        // available.
        if (ApplicationConfigurator.getProcessType() == ProcessType.JEK) {
            return;
        }

        // Loads synchronously on the calling thread. Each loader catches its own failures, so one
        // bad plugin does not stop the others.
        List<PluginLoader> toLoad = createAllPluginsLoader();
        for (PluginLoader loader : toLoad) {
            loader.run();
        }
        logger.debug("Done init plugins service");
    }

    /**
     * Builds loaders in a fixed order (installed, then dev, then built-in), each root sorted by
     * folder name. reload is false, so loadPlugin asks the registry to confirm the id is not yet
     * registered. An id already loaded from an earlier root is checked again when the same folder
     * name appears under a later root.
     */
    private List<PluginLoader> createAllPluginsLoader() {
        List<PluginLoader> toLoad = new ArrayList<>();
        toLoad.addAll(loadFromDirectory(baseDir, PluginOrigin.INSTALLED, false));
        toLoad.addAll(loadFromDirectory(baseDevDir, PluginOrigin.DEV, false));
        toLoad.addAll(loadFromDirectory(baseBuiltinDir, PluginOrigin.BUILTIN, false));
        return toLoad;
    }

    /**
     * Submits the same loaders as autoLoad to the executor and returns at once, before loading
     * finishes. Submission order matches startup, but completion order depends on the executor.
     * None of autoLoad's flag or process-type checks run here, and kernels are not invalidated
     * afterwards.
     */
    public void loadPluginsAsync(DKUExecutors.DKUExecutor executor) {
        logger.info("Loading plugins asynchronously");
        for (PluginLoader loader : createAllPluginsLoader()) {
            executor.submit(loader);
        }
    }
    
    /**
     * Runnable for one plugin folder, so a plugin can be loaded inline or on an executor. It
     * always passes executeJavaComponents=true, so entry points and formula functions run, unlike
     * in loadAfterStartup.
     */
    private class PluginLoader implements Runnable {

        private final File pluginDir;
        private final InstalledPluginDesc.PluginOrigin origin;
        private final boolean reload;


        public PluginLoader(File pluginDir, PluginOrigin origin, boolean reload) {
            this.pluginDir = pluginDir;
            this.origin = origin;
            this.reload = reload;
        }

        @Override
        public void run() {
            // The folder and descriptor are checked again when the task runs; for asynchronous
            // loading, time passes between listing the folder and running the task, and a vanished
            // folder is then skipped silently.
            if (!pluginDir.exists() || !pluginDir.isDirectory()) {
                return;
            }
            File descFile = new File(pluginDir, "plugin.json");
            if (!descFile.exists()) {
                return;
            }

            // Failures are logged and never rethrown. loadPlugin registers the plugin before
            // loading its components, so a failure after that point leaves the plugin registered
            // with whatever components had loaded by then.
            try {
                loadPlugin(pluginDir, true, origin, reload);
            } catch (DuplicatePluginException e) {
                logger.warn("Loading plugin " + pluginDir + " failed: " + ExceptionUtils.getMessageWithCauses(e));
            } catch (CodedException e) {
                // Invalid-definition codes (blank or mismatched id, for example) are logged as a
                // short message; any other coded error also gets its stack trace.
                if (e.getCode() == PluginCodes.ERR_PLUGIN_DEV_INVALID_DEFINITION
                        || e.getCode() == PluginCodes.ERR_PLUGIN_INVALID_DEFINITION) {
                    logger.warn("Loading plugin " + pluginDir + " failed: " + ExceptionUtils.getMessageWithCauses(e));
                } else {
                    logger.warn("Loading plugin " + pluginDir + " failed (code: " + e.getCode() + ")", e);
                }
            } catch (Exception e) {
                logger.warn("Loading plugin " + pluginDir + " failed", e);
            } catch (UnsupportedClassVersionError e) {
                logger.warn("Loading plugin " + pluginDir + " failed. Upgrade your version of Java to use it.", e);
            } catch (NoClassDefFoundError e) {
                logger.warn("Loading plugin " + pluginDir + " failed. You may need to upgrade your version of the plugin to use it.", e);
            }
        }
    }

    /**
     * Returns loaders without running them; a root that is missing, not a directory or unreadable
     * (listFiles returns null) gives an empty list. Sorting by name makes load order
     * deterministic, and String.compareTo is case-sensitive, so "Zeta" sorts before "alpha"
     * because uppercase letters have lower code points.
     */
    private List<PluginLoader> loadFromDirectory(File dir, PluginOrigin origin, boolean reload) {
        List<PluginLoader> toLoad = new ArrayList<>();

        if (!dir.isDirectory()) {
            return toLoad;
        }
        File[] pluginDirs = dir.listFiles();

        if (pluginDirs == null) {
            return toLoad;
        }

        Arrays.sort(pluginDirs, new Comparator<File>() {
            @Override
            public int compare(File o1, File o2) {
                return o1.getName().compareTo(o2.getName());
            }
        });
        // For the log only, the data-dir path is replaced by DATADIR. With base "/data/home",
        // "/data/home/plugins/dev/foo" logs as "DATADIR/plugins/dev/foo". The list covers every
        // entry, files and descriptor-less folders included, since filtering happens below.
        String dipHome = DKUApp.getBaseFolder();
        String pluginDirsStr = Arrays.stream(pluginDirs).map((f) -> f.getAbsolutePath().replace(dipHome, "DATADIR")).collect(Collectors.joining(","));
        logger.info("Loading plugins from " + pluginDirsStr);

        // Only subfolders that contain plugin.json get a loader; the folder name later becomes the
        // expected plugin id.
        for (File pluginDir : pluginDirs) {
            if (!pluginDir.isDirectory()) {
                continue;
            }
            File descFile = new File(pluginDir, "plugin.json");
            if (!descFile.exists()) {
                continue;
            }
            toLoad.add(new PluginLoader(pluginDir, origin, reload));
        }
        return toLoad;
    }

    /**
     * Reloads dev plugins in place: reload=true skips the registry's duplicate check, and nothing
     * is unregistered first, unlike reloadPlugin. Loading runs inline, and a plugin deleted from
     * disk stays registered until getLoadedPlugins prunes it.
     */
    public void reloadDevPlugins() {
        logger.info("Reloading plugins");
        List<PluginLoader> toLoad = new ArrayList<>();
        toLoad.addAll(loadFromDirectory(baseDevDir, PluginOrigin.DEV, true));
        

        if (System.getenv("DSS_DEV") != null) {
            // Allows to iterate more easily on plugins during development of DSS, by reloading installed and built-in plugins using
            // the reload dev button as well.
            toLoad.addAll(loadFromDirectory(baseDir, PluginOrigin.INSTALLED, true));
            // With the variable set, the order here is dev, installed, built-in, which differs
            // from the startup order of installed, dev, built-in.
            toLoad.addAll(loadFromDirectory(baseBuiltinDir, PluginOrigin.BUILTIN, true));
        }
        for (PluginLoader loader : toLoad) {
            loader.run();
        }
        // Invalidated once, after all loaders have run, even if some of them failed.
        invalidateKernels();
    }

    /**
     * Loads one plugin by id. Roots are tried in the order installed, dev, built-in, and only the
     * first whose folder exists is considered. If the installed folder exists but lacks
     * plugin.json, dev and built-in are not tried and the method throws ERR_PLUGIN_NOT_INSTALLED.
     * Java components are not executed (see needsRestart), and exceptions from loadPlugin reach
     * the caller.
     */
    public InstalledPluginDesc loadAfterStartup(String pluginId) throws Exception {
        logger.info("(Re)Loading plugin '" + pluginId + "'");
        File pluginDir = new File(baseDir, pluginId);
        File pluginDevDir = new File(baseDevDir, pluginId);
        File pluginBuiltinDir = new File(baseBuiltinDir, pluginId);
        InstalledPluginDesc desc = null;
        if (pluginDir.isDirectory()) {
            final File metaFile = new File(pluginDir, "plugin.json");
            if (metaFile.exists()) {
                desc = loadPlugin(pluginDir, false, PluginOrigin.INSTALLED, true);
            }
        } else if (pluginDevDir.isDirectory()) {
            final File metaFile = new File(pluginDevDir, "plugin.json");
            if (metaFile.exists()) {
                desc = loadPlugin(pluginDevDir, false, PluginOrigin.DEV, true);
            }
        } else if (pluginBuiltinDir.isDirectory()) {
            final File metaFile = new File(pluginBuiltinDir, "plugin.json");
            if (metaFile.exists()) {
                desc = loadPlugin(pluginBuiltinDir, false, PluginOrigin.BUILTIN, true);
            }
        }
        // desc stays null when no root has a folder with that name, or when the chosen folder has
        // no plugin.json.
        if (desc == null) {
            throw new CodedException(PluginCodes.ERR_PLUGIN_NOT_INSTALLED, "Did not find plugin " + pluginId);
        }
        
        // Reached only after a successful load, so a failed load leaves the kernels as they were.
        invalidateKernels();
        
        return desc;
    }

    /**
     * True when the descriptor declares any Java part that loadAfterStartup does not activate. An
     * entryPoint of "   " counts as blank and is ignored, while a single formula function or
     * preparation processor is enough to return true.
     */
    public boolean needsRestart(PluginDesc desc) {
        return !isBlank(desc.entryPoint) || desc.javaPreparationProcessors.size() > 0 || desc.javaFormulaFunctions.size() > 0;
    }

    /**
     * Both services are fetched from the Spring context at call time rather than injected. Their
     * kernels are invalidated after plugin code is loaded or reloaded, the build service first.
     */
    private void invalidateKernels() {
        BuildService buildService = SpringUtils.getBean(BuildService.class);
        buildService.invalidateKernels();
        FutureService futureService = SpringUtils.getBean(FutureService.class);
        futureService.invalidateKernels();
    }

    /**
     * Unloads first, so every component service drops its old entries before loading again. If
     * loadAfterStartup then throws, for example because the folder was removed, the plugin stays
     * unloaded.
     */
    public void reloadPlugin(String pluginId) throws Exception {
        unloadPlugin(pluginId);
        loadAfterStartup(pluginId);
    }

    /**
     * Each call rescans the three roots and unregisters plugins whose folders are gone before
     * returning the registry's list.
     */
    public Collection<InstalledPluginDesc> getLoadedPlugins() {
        cleanupRemovedPlugins();
        return registryService.getLoadedPlugins();
    }

    /**
     * Collects ids, which are folder names, that still exist with a plugin.json under any root.
     * Any registered id outside that union is treated as removed from disk.
     */
    private void cleanupRemovedPlugins() {
        Set<String> loaded = Sets.newHashSet();
        loaded.addAll(getExistingPlugins(baseDir));
        loaded.addAll(getExistingPlugins(baseDevDir));
        loaded.addAll(getExistingPlugins(baseBuiltinDir));
        
        Set<String> toRemove = Sets.newHashSet();
        for (String pluginId : registryService.getLoadedPluginIds()) {
            if (!loaded.contains(pluginId)) {
                logger.info("The plugin " + pluginId + " has been removed from disk.");
                toRemove.add(pluginId);
            }
        }
        // Unregistering happens in a second loop, after the scan, so the registry's id collection
        // is never changed while it is being iterated.
        for (String pluginId : toRemove) {
            registryService.unregister(pluginId);
        }
    }

    /**
     * Same filter as loadFromDirectory (a directory holding plugin.json), but it returns folder
     * names. A missing or unreadable root gives an empty set.
     */
    private Set<String> getExistingPlugins(File dir) {
        Set<String> loaded = Sets.newHashSet();
        if (!dir.isDirectory()) {
            return loaded;
        }
        File[] pluginDirs = dir.listFiles();
        if (pluginDirs == null) {
            return loaded;
        }
        for (File pluginDir : pluginDirs) {
            if (!pluginDir.isDirectory()) {
                continue;
            }
            File descFile = new File(pluginDir, "plugin.json");
            if (!descFile.exists()) {
                continue;
            }
            loaded.add(pluginDir.getName());
        }
        return loaded;
    }


    /**
     * The folder comes from the registry helper for the desc's origin and id, not from the folder
     * being loaded. loadPlugin calls this only after checking that the id equals the folder name,
     * so both point to the same place.
     */
    private File getStateFile(InstalledPluginDesc installedDesc) {
        String pluginId = installedDesc.desc.id;
        File pluginDir = RegularPluginsRegistryService.getPluginFolder(installedDesc.origin, pluginId);
        return new File(pluginDir, "state.json");
    }

    /**
     * Static, so it looks up the bean to reach getStateFile. It reads state.json, or starts a
     * fresh state when the file is missing, appends the action and rewrites the whole file as
     * pretty JSON. A file holding 2 actions ends up with 3.
     */
    public static void addPluginAction(InstalledPluginDesc installedDesc, PluginActionRecord action) throws IOException {
        PluginsLoadService instance = SpringUtils.getBean(PluginsLoadService.class);
        File stateFile = instance.getStateFile(installedDesc);
        InstalledPluginState state = stateFile.exists() ? JSON.parseFile(stateFile, InstalledPluginState.class) : new InstalledPluginState();
        state.actions.add(action);
        JSON.prettyToFile(state, stateFile);
    }

    /**
     * Calls every component service that loadPlugin reloads, so a new contribution type needs a
     * line in both methods. Template listings are not registered here, so they need no removal.
     */
    private void unregisterPlugin(String pluginId) {
        recipesService.removeComponentTypeForOnePlugin(pluginId);
        customPythonDatasetsService.removeComponentTypeForOnePlugin(pluginId);
        customJavaDatasetsService.removeComponentTypeForOnePlugin(pluginId);
        pythonProbesService.removeComponentTypeForOnePlugin(pluginId);
        pythonChecksService.removeComponentTypeForOnePlugin(pluginId);
        sqlProbesService.removeComponentTypeForOnePlugin(pluginId);
        customPythonFormatsService.removeComponentTypeForOnePlugin(pluginId);
        customJavaFormatsService.removeComponentTypeForOnePlugin(pluginId);
        customPythonExporterService.removeComponentTypeForOnePlugin(pluginId);
        customJavaExporterService.removeComponentTypeForOnePlugin(pluginId);
        pythonPluginStepsService.removeComponentTypeForOnePlugin(pluginId);
        pythonPluginTriggersService.removeComponentTypeForOnePlugin(pluginId);
        customPythonRunnablesService.removeComponentTypeForOnePlugin(pluginId);
        customJavaRunnablesService.removeComponentTypeForOnePlugin(pluginId);
        customWebAppsService.removeComponentTypeForOnePlugin(pluginId);
        customAgentsService.removeComponentTypeForOnePlugin(pluginId);
        customAgentToolsService.removeComponentTypeForOnePlugin(pluginId);
        customBlocksGraphBlocksService.removeComponentTypeForOnePlugin(pluginId);
        customGuardrailsService.removeComponentTypeForOnePlugin(pluginId);
        customPythonFSProvidersService.removeComponentTypeForOnePlugin(pluginId);
        customJavaFSProvidersService.removeComponentTypeForOnePlugin(pluginId);
        customJavaDialectsService.removeComponentTypeForOnePlugin(pluginId);
        customJythonProcessorsService.removeComponentTypeForOnePlugin(pluginId);
        pythonPluginClustersService.removeComponentTypeForOnePlugin(pluginId);
        pluginPresetsService.removeComponentTypeForOnePlugin(pluginId);
        customFieldsService.removeComponentTypeForOnePlugin(pluginId);
        customJavaPolicyHooksService.removeComponentTypeForOnePlugin(pluginId);
        customJavaUserSupplierService.removeComponentTypeForOnePlugin(pluginId);
        customJavaUserAuthenticatorService.removeComponentTypeForOnePlugin(pluginId);
        customJavaUserAuthenticatorAndSupplierService.removeComponentTypeForOnePlugin(pluginId);
        customWebAppExpositionsService.removeComponentTypeForOnePlugin(pluginId);
        customJavaLLMsService.removeComponentTypeForOnePlugin(pluginId);
        customPythonLLMsService.removeComponentTypeForOnePlugin(pluginId);
        customPythonPredictionAlgoService.removeComponentTypeForOnePlugin(pluginId);
        customPythonPreprocessorService.removeComponentTypeForOnePlugin(pluginId);
        customAppTemplatesService.removeComponentTypeForOnePlugin(pluginId);
        pythonPluginCodeStudioTemplateService.removeComponentTypeForOnePlugin(pluginId);
        pythonPluginCodeStudioBlockService.removeComponentTypeForOnePlugin(pluginId);
        pythonPluginProjectStandardsService.removeComponentTypeForOnePlugin(pluginId);
        sampleDatasetsService.removeComponentTypeForOnePlugin(pluginId);
    }

    /**
     * Core loader. reload=false adds the registry duplicate check, and executeJavaComponents
     * decides whether entry points and GREL functions run. Steps run in this order: validate the
     * descriptor, read state and requirements, register, reload components, run Java parts, build
     * the summary, read JS snippets. An exception at any step stops the rest.
     */
    private InstalledPluginDesc loadPlugin(File pluginDir, boolean executeJavaComponents, PluginOrigin origin, boolean reload) throws Exception {
        if (logger.isTraceEnabled()) {
            logger.trace("Loading plugin from " + pluginDir);
        }
        // The folder name is the plugin id and must match the id field in the descriptor.
        String pluginId = pluginDir.getName();

        // Check that it's not loaded again
        if (!reload) {
            // Skipped on reload so a plugin that is already registered can be loaded again over
            // its existing entry.
            registryService.checkNotRegistered(pluginId);
        }

        // Load plugin descriptor
        InstalledPluginDesc installationDesc = new InstalledPluginDesc();
        installationDesc.origin = origin;
        File descFile = new File(pluginDir, "plugin.json");
        installationDesc.desc = (PluginDesc) JSON.parseFile(descFile, PluginDesc.class);

        // Validate descriptor
        if (isBlank(installationDesc.desc.id)) {
            throw new CodedException(PluginCodes.ERR_PLUGIN_INVALID_DEFINITION, "Plugin: '" + pluginId + "' has no 'id' field in its descriptor (plugin.json)");
        } else if (!installationDesc.desc.id.equals(pluginId)) {
            String msg = String.format("Mismatch with 'id' field in plugin.json: '%s' instead of expected '%s'", installationDesc.desc.id, pluginId);
            throw new CodedException(PluginCodes.ERR_PLUGIN_INVALID_DEFINITION, msg);
        }

        // Read only after validation, because getStateFile builds the path from desc.id. Only
        // gitState is copied onto the desc, but the whole state also feeds resolveRequirements
        // below.
        File stateFile = getStateFile(installationDesc);
        InstalledPluginState pluginState = stateFile.exists() ? JSON.parseFile(stateFile, InstalledPluginState.class) : new InstalledPluginState();
        installationDesc.gitState = pluginState.gitState;

        // When the requirement service bean is missing from the context,
        // NoSuchBeanDefinitionException is caught and the requirement fields keep their defaults.
        // Loading then goes on without them.
        try {
            PluginRequirementService pluginRequirementService = SpringUtils.getBean(PluginRequirementService.class);
            
            // Load Python requirements
            installationDesc.requirementsSpec = pluginRequirementService.getRequirementsSpec(pluginDir, installationDesc.loadingFailures);

            // Load code env
            installationDesc.codeEnvSpec = pluginRequirementService.getCodeEnvDesc(pluginDir, installationDesc.loadingFailures);
            installationDesc.codeEnvLang = pluginRequirementService.getCodeEnvLang(pluginDir);

            // Get plugin requirements
            installationDesc.frontendRequirements = pluginRequirementService.resolveRequirements(pluginId, installationDesc.requirementsSpec, installationDesc.codeEnvLang, pluginState, origin);
        } catch (NoSuchBeanDefinitionException e) {
            logger.info("In Spark driver, not loading requirements (" + ExceptionUtils.getMessageWithCauses(e) + ")");
        }

        // Registered before the components load, so the registry holds this desc even if a later
        // step throws. With reload=true this desc is a fresh object, so its component lists start
        // empty.
        registryService.register(pluginId, installationDesc);
        // Load custom items for each types
        installationDesc.customCodeRecipes = recipesService.reloadComponentTypeForOnePlugin(pluginId, pluginDir, "customCodeRecipes", installationDesc.loadingFailures);
        installationDesc.customDatasets.addAll(customPythonDatasetsService.reloadComponentTypeForOnePlugin(pluginId, pluginDir, "customDatasets", installationDesc.loadingFailures));
        installationDesc.customDatasets.addAll(customJavaDatasetsService.reloadComponentTypeForOnePlugin(pluginId, pluginDir, "customDatasets", installationDesc.loadingFailures));
        installationDesc.customPythonProbes = pythonProbesService.reloadComponentTypeForOnePlugin(pluginId, pluginDir, "customPythonProbes", installationDesc.loadingFailures);
        installationDesc.customPythonChecks = pythonChecksService.reloadComponentTypeForOnePlugin(pluginId, pluginDir, "customPythonChecks", installationDesc.loadingFailures);
        installationDesc.customSQLProbes = sqlProbesService.reloadComponentTypeForOnePlugin(pluginId, pluginDir, "customSQLProbes", installationDesc.loadingFailures);
        installationDesc.customFormats.addAll(customPythonFormatsService.reloadComponentTypeForOnePlugin(pluginId, pluginDir, "customFormats", installationDesc.loadingFailures));
        installationDesc.customFormats.addAll(customJavaFormatsService.reloadComponentTypeForOnePlugin(pluginId, pluginDir, "customFormats", installationDesc.loadingFailures));
        installationDesc.customExporters.addAll(customPythonExporterService.reloadComponentTypeForOnePlugin(pluginId, pluginDir, "customExporters", installationDesc.loadingFailures));
        installationDesc.customExporters.addAll(customJavaExporterService.reloadComponentTypeForOnePlugin(pluginId, pluginDir, "customExporters", installationDesc.loadingFailures));
        installationDesc.customPythonSteps.addAll(pythonPluginStepsService.reloadComponentTypeForOnePlugin(pluginId, pluginDir, "customPythonSteps", installationDesc.loadingFailures));
        installationDesc.customPythonTriggers.addAll(pythonPluginTriggersService.reloadComponentTypeForOnePlugin(pluginId, pluginDir, "customPythonTriggers", installationDesc.loadingFailures));
        installationDesc.customRunnables.addAll(customPythonRunnablesService.reloadComponentTypeForOnePlugin(pluginId, pluginDir, "customRunnables", installationDesc.loadingFailures));
        installationDesc.customRunnables.addAll(customJavaRunnablesService.reloadComponentTypeForOnePlugin(pluginId, pluginDir, "customRunnables", installationDesc.loadingFailures));
        installationDesc.customWebApps.addAll(customWebAppsService.reloadComponentTypeForOnePlugin(pluginId, pluginDir, "customWebApps", installationDesc.loadingFailures));
        installationDesc.customAgents.addAll(customAgentsService.reloadComponentTypeForOnePlugin(pluginId, pluginDir, "customAgents", installationDesc.loadingFailures));
        installationDesc.customAgentTools.addAll(customAgentToolsService.reloadComponentTypeForOnePlugin(pluginId, pluginDir, "customAgentTools", installationDesc.loadingFailures));
        installationDesc.customBlocksGraphBlocks.addAll(customBlocksGraphBlocksService.reloadComponentTypeForOnePlugin(pluginId, pluginDir, "customBlocksGraphBLocks", installationDesc.loadingFailures));
        installationDesc.customGuardrails.addAll(customGuardrailsService.reloadComponentTypeForOnePlugin(pluginId, pluginDir, "customGuardrails", installationDesc.loadingFailures));
        installationDesc.customFSProviders.addAll(customPythonFSProvidersService.reloadComponentTypeForOnePlugin(pluginId, pluginDir, "customFSProviders", installationDesc.loadingFailures));
        installationDesc.customFSProviders.addAll(customJavaFSProvidersService.reloadComponentTypeForOnePlugin(pluginId, pluginDir, "customFSProviders", installationDesc.loadingFailures));
        installationDesc.customDialects.addAll(customJavaDialectsService.reloadComponentTypeForOnePlugin(pluginId, pluginDir, "customDialects", installationDesc.loadingFailures));
        installationDesc.customJythonProcessors.addAll(customJythonProcessorsService.reloadComponentTypeForOnePlugin(pluginId, pluginDir, "customJythonProcessors", installationDesc.loadingFailures));
        installationDesc.customPythonClusters.addAll(pythonPluginClustersService.reloadComponentTypeForOnePlugin(pluginId, pluginDir, "customPythonClusters", installationDesc.loadingFailures));
        // Several folder names differ from the field names: "presets", "customPolicyHooks",
        // "customUserSupplier", "customUserAuthenticator", "customWebAppExpositions",
        // "customAlgos" and "customPreprocessors".
        installationDesc.customParameterSets.addAll(pluginPresetsService.reloadComponentTypeForOnePlugin(pluginId, pluginDir, "presets", installationDesc.loadingFailures));
        installationDesc.customFields.addAll(customFieldsService.reloadComponentTypeForOnePlugin(pluginId, pluginDir, "customFields", installationDesc.loadingFailures));
        installationDesc.customJavaPolicyHooks.addAll(customJavaPolicyHooksService.reloadComponentTypeForOnePlugin(pluginId, pluginDir, "customPolicyHooks", installationDesc.loadingFailures));
        installationDesc.customJavaUserSupplier.addAll(customJavaUserSupplierService.reloadComponentTypeForOnePlugin(pluginId, pluginDir, "customUserSupplier", installationDesc.loadingFailures));
        installationDesc.customJavaUserAuthenticator.addAll(customJavaUserAuthenticatorService.reloadComponentTypeForOnePlugin(pluginId, pluginDir, "customUserAuthenticator", installationDesc.loadingFailures));
        installationDesc.customJavaUserAuthenticatorAndSupplier.addAll(customJavaUserAuthenticatorAndSupplierService.reloadComponentTypeForOnePlugin(pluginId, pluginDir, "customUserAuthenticatorAndSupplier", installationDesc.loadingFailures));
        installationDesc.customExpositions.addAll(customWebAppExpositionsService.reloadComponentTypeForOnePlugin(pluginId, pluginDir, "customWebAppExpositions", installationDesc.loadingFailures));
        installationDesc.customJavaLLMs.addAll(customJavaLLMsService.reloadComponentTypeForOnePlugin(pluginId, pluginDir, "customJavaLLMs", installationDesc.loadingFailures));
        installationDesc.customPythonLLMs.addAll(customPythonLLMsService.reloadComponentTypeForOnePlugin(pluginId, pluginDir, "customPythonLLMs", installationDesc.loadingFailures));
        installationDesc.customPythonPredictionAlgos.addAll(customPythonPredictionAlgoService.reloadComponentTypeForOnePlugin(pluginId, pluginDir, "customAlgos", installationDesc.loadingFailures));
        installationDesc.customPythonPreprocessors.addAll(customPythonPreprocessorService.reloadComponentTypeForOnePlugin(pluginId, pluginDir, "customPreprocessors", installationDesc.loadingFailures));
        installationDesc.customAppTemplates.addAll(customAppTemplatesService.reloadComponentTypeForOnePlugin(pluginId, pluginDir, "customAppTemplates", installationDesc.loadingFailures));
        installationDesc.customPythonCodeStudioTemplates.addAll(pythonPluginCodeStudioTemplateService.reloadComponentTypeForOnePlugin(pluginId, pluginDir, "customPythonCodeStudioTemplates", installationDesc.loadingFailures));
        installationDesc.customPythonCodeStudioBlocks.addAll(pythonPluginCodeStudioBlockService.reloadComponentTypeForOnePlugin(pluginId, pluginDir, "customPythonCodeStudioBlocks", installationDesc.loadingFailures));
        installationDesc.customPythonProjectStandardsCheckSpecs.addAll(pythonPluginProjectStandardsService.reloadComponentTypeForOnePlugin(pluginId, pluginDir, "customPythonProjectStandardsCheckSpecs", installationDesc.loadingFailures));
        installationDesc.customSampleDatasets.addAll(sampleDatasetsService.reloadComponentTypeForOnePlugin(pluginId, pluginDir, "customSampleDatasets", installationDesc.loadingFailures));

        // Only the startup and dev-reload paths (PluginLoader) pass true; loadAfterStartup passes
        // false, and needsRestart reports what that skips.
        if (executeJavaComponents) {
            boolean hasJava = false;

            // Initialize the plugin
            if (installationDesc.desc.entryPoint != null && installationDesc.desc.entryPoint.trim().length() > 0) {
                hasJava = true;

                logger.info("Executing entry point " + installationDesc.desc.entryPoint);
                PluginEntryPoint entryPoint = (PluginEntryPoint) Class.forName(installationDesc.desc.entryPoint).getDeclaredConstructor().newInstance();
                entryPoint.setPluginId(pluginId);
                entryPoint.load();
            }

            // hasJava only controls the log line below. Formula functions set it, but preparation
            // processors do not.
            hasJava |= installationDesc.desc.javaFormulaFunctions.size() > 0;

            // Runs whenever Java components are enabled, whether or not the descriptor declares
            // any formula functions.
            GRELFunctionsLoader.loadFromPlugin(installationDesc);

            if (hasJava) {
                logger.info("Java plugin activated");
            }
        }

        // Create metadata
        ComputedPluginContent computedContent = new ComputedPluginContent();

        for (LoadedCustomCodeRecipeDesc lccr : installationDesc.customCodeRecipes) {
            computedContent.customCodeRecipes.add(new ContributionWithId(lccr.id, lccr.desc.meta, lccr.folderName));
        }

        for (LoadedCustomDataset<?> lccr : installationDesc.customDatasets) {
            computedContent.customDatasets.add(new ContributionWithId(lccr.id, lccr.desc.meta, lccr.folderName));
        }

        for (LoadedExporter<?> le : installationDesc.customExporters) {
            computedContent.customExporters.add(new ContributionWithId(le.id, le.desc.meta, le.folderName));
        }

        for (LoadedFormat<?> lf : installationDesc.customFormats) {
            computedContent.customFormats.add(new ContributionWithId(lf.id, lf.desc.meta, lf.folderName));
        }

        for (LoadedPythonCheck lpc : installationDesc.customPythonChecks) {
            computedContent.customPythonChecks.add(new ContributionWithId(lpc.id, lpc.desc.meta, lpc.folderName));
        }

        for (LoadedPythonProbe lpp : installationDesc.customPythonProbes) {
            computedContent.customPythonProbes.add(new ContributionWithId(lpp.id, lpp.desc.meta, lpp.folderName));
        }
        
        for (LoadedSQLProbe lpp : installationDesc.customSQLProbes) {
            computedContent.customSQLProbes.add(new ContributionWithId(lpp.id, lpp.desc.meta, lpp.folderName));
        }

        for (JavaContributionDesc jcd : installationDesc.desc.javaPreparationProcessors) {
            computedContent.javaPreparationProcessors.add(new ContributionWithId(jcd.id, jcd.meta, null));
        }

        for (JavaFormulaFunction jcd : installationDesc.desc.javaFormulaFunctions) {
            computedContent.javaFormulaFunctions.add(new ContributionWithId(jcd.functionName, jcd.meta, null));
        }
        
        for (LoadedPythonPluginStep lps : installationDesc.customPythonSteps) {
            computedContent.customPythonSteps.add(new ContributionWithId(lps.id, lps.desc.meta, lps.folderName));
        }
        
        for (LoadedPythonPluginTrigger lpt : installationDesc.customPythonTriggers) {
            computedContent.customPythonTriggers.add(new ContributionWithId(lpt.id, lpt.desc.meta, lpt.folderName));
        }
        
        for (LoadedRunnable<?> lpr : installationDesc.customRunnables) {
            computedContent.customRunnables.add(new ContributionWithId(lpr.id, lpr.desc.meta, lpr.folderName));
        }
        
        for (LoadedJythonProcessor lpr : installationDesc.customJythonProcessors) {
            computedContent.customJythonProcessors.add(new ContributionWithId(lpr.id, lpr.desc.meta, lpr.folderName));
        }

        for (LoadedFSProvider<?> lfsp : installationDesc.customFSProviders) {
            computedContent.customFileSystemProviders.add(new ContributionWithId(lfsp.id, lfsp.desc.meta, lfsp.folderName));
        }
        for (LoadedJavaDialect l : installationDesc.customDialects) {
            computedContent.customFileSystemProviders.add(new ContributionWithId(l.id, l.desc.meta, l.folderName));
        }
        
        for (LoadedPythonPluginCluster lpc : installationDesc.customPythonClusters) {
            computedContent.customPythonClusters.add(new ContributionWithId(lpc.id, lpc.desc.meta, lpc.folderName));
        }
        
        for (LoadedParameterSet lpp : installationDesc.customParameterSets) {
            computedContent.customParameterSets.add(new ContributionWithId(lpp.id, lpp.desc.meta, lpp.folderName));
        }

        for (LoadedCustomFieldsDesc lcf : installationDesc.customFields) {
            computedContent.customFields.add(new ContributionWithId(lcf.id, lcf.desc.meta, lcf.folderName));
        }

        for (LoadedJavaPolicyHooks lcph : installationDesc.customJavaPolicyHooks) {
            computedContent.customJavaPolicyHooks.add(new ContributionWithId(lcph.id, lcph.desc.meta, lcph.folderName));
        }

        for (LoadedJavaUserSupplier loadedJavaUserSupplier : installationDesc.customJavaUserSupplier) {
            computedContent.customJavaUserSupplier.add(new ContributionWithId(loadedJavaUserSupplier.id, loadedJavaUserSupplier.desc.meta, loadedJavaUserSupplier.folderName));
        }

        for (LoadedJavaUserAuthenticator loadedJavaUserAuthenticator : installationDesc.customJavaUserAuthenticator) {
            computedContent.customJavaUserAuthenticator.add(new ContributionWithId(loadedJavaUserAuthenticator.id, loadedJavaUserAuthenticator.desc.meta, loadedJavaUserAuthenticator.folderName));
        }

        for (LoadedJavaUserAuthenticatorAndSupplier loadedJavaUserAuthenticatorAndSupplier : installationDesc.customJavaUserAuthenticatorAndSupplier) {
            computedContent.customJavaUserAuthenticatorAndSupplier.add(new ContributionWithId(loadedJavaUserAuthenticatorAndSupplier.id, loadedJavaUserAuthenticatorAndSupplier.desc.meta, loadedJavaUserAuthenticatorAndSupplier.folderName));
        }
        
        for (LoadedCustomWebApp l : installationDesc.customWebApps) {
            computedContent.customWebApps.add(new ContributionWithId(l.id, l.desc.meta, l.folderName));
        }

        for (LoadedCustomAgent l : installationDesc.customAgents) {
            computedContent.customAgents.add(new ContributionWithId(l.id, l.desc.meta, l.folderName));
        }
        
        for (LoadedCustomAgentTool l : installationDesc.customAgentTools) {
            computedContent.customAgentTools.add(new ContributionWithId(l.id, l.desc.meta, l.folderName));
        }
        
        for (LoadedCustomBlocksGraphBlock l : installationDesc.customBlocksGraphBlocks) {
            computedContent.customBlocksGraphBlocks.add(new ContributionWithId(l.id, l.desc.meta, l.folderName));
        }
        
        for (LoadedCustomGuardrail l : installationDesc.customGuardrails) {
            computedContent.customGuardrails.add(new ContributionWithId(l.id, l.desc.meta, l.folderName));
        }

        for (LoadedCustomPythonPredictionAlgoDesc cpm : installationDesc.customPythonPredictionAlgos) {
            computedContent.customPythonPredictionAlgos.add(new ContributionWithId(cpm.id, cpm.desc.meta, cpm.folderName));
        }

        for (LoadedCustomPythonPreprocessorDesc cpm : installationDesc.customPythonPreprocessors) {
            computedContent.customPythonPreprocessors.add(new ContributionWithId(cpm.id, cpm.desc.meta, cpm.folderName));
        }

        for (LoadedCustomAppTemplate lcat : installationDesc.customAppTemplates) {
            computedContent.customAppTemplates.add(new ContributionWithId(lcat.id, lcat.desc.meta, lcat.folderName));
        }

        for (LoadedExposition lex : installationDesc.customExpositions) {
            computedContent.customExpositions.add(new ContributionWithId(lex.id, lex.desc.meta, lex.folderName));
        }
        
        for (LoadedJavaLLM ljllm : installationDesc.customJavaLLMs) {
            // desc is cast to the concrete LLM descriptor type to reach meta; a desc of another
            // type would throw ClassCastException here.
            computedContent.customJavaLLMs.add(new ContributionWithId(ljllm.id, ((CustomJavaLLMDesc)ljllm.desc).meta, ljllm.folderName));
        }

        for (LoadedPythonLLM lllm : installationDesc.customPythonLLMs) {
            // Same cast as for the Java LLMs, this time to the Python descriptor type.
            computedContent.customPythonLLMs.add(new ContributionWithId(lllm.id, ((CustomPythonLLMDesc)lllm.desc).meta, lllm.folderName));
        }

        for (LoadedPythonPluginCodeStudioTemplate lpk : installationDesc.customPythonCodeStudioTemplates) {
            computedContent.customPythonCodeStudioTemplates.add(new ContributionWithId(lpk.id, lpk.desc.meta, lpk.folderName));
        }
        
        for (LoadedPythonPluginCodeStudioBlock lpb : installationDesc.customPythonCodeStudioBlocks) {
            computedContent.customPythonCodeStudioBlocks.add(new ContributionWithId(lpb.id, lpb.desc.meta, lpb.folderName));
        }

        for (LoadedPythonPluginProjectStandardsCheckSpec lppscs : installationDesc.customPythonProjectStandardsCheckSpecs) {
            computedContent.customPythonProjectStandardsCheckSpecs.add(new ContributionWithId(lppscs.id, lppscs.desc.meta, lppscs.folderName));
        }

        for (LoadedSampleDataset customSampleDataset : installationDesc.customSampleDatasets) {
            computedContent.customSampleDatasets.add(new ContributionWithId(customSampleDataset.id, customSampleDataset.desc.meta, customSampleDataset.folderName));
        }


        // Template services scan the plugin folder for each template type. Notebook templates are
        // also split by kind (STANDALONE or DATASET) and language ("pre-built", "python", "r",
        // "scala").
        computedContent.customStandardWebAppTemplates = webAppsTemplatesService.listTemplatesInPluginOfType(pluginId, pluginDir, "STANDARD");
        computedContent.customBokehWebAppTemplates = webAppsTemplatesService.listTemplatesInPluginOfType(pluginId, pluginDir, "BOKEH");
        computedContent.customDashWebAppTemplates = webAppsTemplatesService.listTemplatesInPluginOfType(pluginId, pluginDir, "DASH");
        computedContent.customStreamlitWebAppTemplates = webAppsTemplatesService.listTemplatesInPluginOfType(pluginId, pluginDir, "STREAMLIT");
        computedContent.customShinyWebAppTemplates = webAppsTemplatesService.listTemplatesInPluginOfType(pluginId, pluginDir, "SHINY");
        computedContent.customRMarkdownReportTemplates = reportsTemplatesService.listTemplatesInPluginOfType(pluginId, pluginDir, "RMARKDOWN");
        computedContent.customPreBuiltNotebookTemplates = notebooksTemplatesService.listTemplatesInPluginOfType(pluginId, pluginDir, "STANDALONE", "pre-built");
        computedContent.customPythonNotebookTemplates = notebooksTemplatesService.listTemplatesInPluginOfType(pluginId, pluginDir, "STANDALONE", "python");
        computedContent.customRNotebookTemplates = notebooksTemplatesService.listTemplatesInPluginOfType(pluginId, pluginDir, "STANDALONE", "r");
        computedContent.customScalaNotebookTemplates = notebooksTemplatesService.listTemplatesInPluginOfType(pluginId, pluginDir, "STANDALONE", "scala");
        computedContent.customPreBuiltDatasetNotebookTemplates = notebooksTemplatesService.listTemplatesInPluginOfType(pluginId, pluginDir, "DATASET", "pre-built");
        computedContent.customPythonDatasetNotebookTemplates = notebooksTemplatesService.listTemplatesInPluginOfType(pluginId, pluginDir, "DATASET", "python");
        computedContent.customRDatasetNotebookTemplates = notebooksTemplatesService.listTemplatesInPluginOfType(pluginId, pluginDir, "DATASET", "r");
        computedContent.customScalaDatasetNotebookTemplates = notebooksTemplatesService.listTemplatesInPluginOfType(pluginId, pluginDir, "DATASET", "scala");
        // Sample projects and tutorials are collected through TutorialsService from the registry
        // and this desc, filtered by Desc.Type.
        computedContent.sampleProjects = TutorialsService.getPluginContent(
            registryService,
            installationDesc,
            Desc.Type.SAMPLE);
        computedContent.tutorials = TutorialsService.getPluginContent(
            registryService,
            installationDesc,
            Desc.Type.TUTORIAL);

        // The summary is attached only after every list and template listing has been built.
        installationDesc.content = computedContent;

        // Each top-level file ending in ".js" is read in full as UTF-8 and added as one snippet.
        // Subfolders and other files are ignored, and snippet order follows listFiles, which is
        // unspecified.
        File jsSnippetsDir = new File(pluginDir, "js");
        if (jsSnippetsDir.isDirectory()) {
            for (File f : jsSnippetsDir.listFiles()) {
                if (f.isFile() && f.getName().endsWith(".js")) {
                    installationDesc.customJSSnippets.add(FileUtils.readFileToString(f, StandardCharsets.UTF_8));
                }
            }
        }

        return installationDesc;
    }

    /**
     * Lists each subfolder of "code-env" inside the plugin as a contribution with a null meta. A
     * subfolder "py39" gives id "py39" and folder "code-env/py39". A missing code-env folder,
     * where listFiles returns null, gives an empty list.
     */
    public List<ContributionWithId> listCodeEnvInPlugin(String pluginId, File pluginDir) {
        List<ContributionWithId> ret = new ArrayList<>();
        File codeEnvDir = DKUFileUtils.getWithin(pluginDir, "code-env");
        String templatesDirPath = "code-env";

        if (logger.isTraceEnabled()) logger.trace("Checking for code-env in plugin " + pluginId + ": " + codeEnvDir);
        if (codeEnvDir.listFiles() == null) {
            return ret;
        }
        for (File codeEnv : codeEnvDir.listFiles()) {
            if (!codeEnv.isDirectory()) {
                continue;
            }

            try {
                String id = codeEnv.getName();
                String folderName = templatesDirPath + "/" + id;
                ret.add(new ContributionWithId(id, null, folderName));
            } catch (Exception e) {
                logger.warn("Failed to read codeEnv from " + codeEnv, e);
            }
        }
        
        return ret;
    }

    /**
     * Reads only the id from a candidate folder's descriptor. A directory named plugin.json fails
     * the isFile check, and unlike loadPlugin the id is not compared with the folder name.
     */
    public String getPluginId(File pluginPath) throws CodedException, IOException {

        File descFile = new File(pluginPath, "plugin.json");
        if (!descFile.isFile()) {
            throw new CodedException(PluginCodes.ERR_PLUGIN_INVALID_DEFINITION, "The repository you selected does not appear to contain a DSS plugin (plugin.json not found)");
        }

        PluginDesc pluginDesc = (PluginDesc) JSON.parseFile(descFile, PluginDesc.class);
        if (isBlank(pluginDesc.id)) {
            throw new CodedException(PluginCodes.ERR_PLUGIN_INVALID_DEFINITION, "No 'id' field found in plugin descriptor (plugin.json)");
        }
        return pluginDesc.id;
    }

    /**
     * Registry entry first, then every component service. Kernels are not invalidated here;
     * reloadPlugin gets that through loadAfterStartup.
     */
    public void unloadPlugin(String pluginId) {
        registryService.unregister(pluginId);
        unregisterPlugin(pluginId);
        logger.info("Plugin deactivated");
    }


    /**
     * Deletes the folder the registry reports for the id; the plugin is not unregistered or
     * unloaded here.
     */
    public void deleteDevPlugin(String pluginId) throws IOException {
        forceDelete(registryService.getActualPluginFolder(pluginId));
    }

    /**
     * Shared "dku.plugins" logger for every method and the inner loader class; as a static field
     * it is initialized before any instance method can run.
     */
    private static Logger logger = Logger.getLogger("dku.plugins");

}

/*
 * Gathers everything known about one installed plugin: its origin, action records, descriptor and
 * git state, one typed list per kind of loaded component, a ComputedPluginContent summary,
 * requirement and code env details, settings, JavaScript snippets and the failures met while
 * loading components. The class is plain data whose only methods are the ComponentLoadingFailure
 * constructors. Every list and the content and settings objects start non-null, while origin,
 * desc, gitState and the requirement and code env fields stay null until assigned.
 */
package com.daltetra.dip.plugins.model;

import com.daltetra.dip.agents.blocks.custom.LoadedCustomBlocksGraphBlock;
import com.daltetra.dip.agents.tools.custom.LoadedCustomAgentTool;
import com.daltetra.dip.analysis.ml.prediction.LoadedCustomPythonPredictionAlgoDesc;
import com.daltetra.dip.analysis.ml.prediction.LoadedCustomPythonPreprocessorDesc;
import com.daltetra.dip.cluster.LoadedPythonPluginCluster;
import com.daltetra.dip.code.CodeEnvModel;
import com.daltetra.dip.codestudio.blocks.component.LoadedPythonPluginCodeStudioBlock;
import com.daltetra.dip.codestudio.component.LoadedPythonPluginCodeStudioTemplate;
import com.daltetra.dip.cuspol.LoadedCustomFieldsDesc;
import com.daltetra.dip.cuspol.LoadedJavaPolicyHooks;
import com.daltetra.dip.datasets.fs.plugin.LoadedFSProvider;
import com.daltetra.dip.datasets.sample.LoadedSampleDataset;
import com.daltetra.dip.export.LoadedExporter;
import com.daltetra.dip.exposition.custom.LoadedExposition;
import com.daltetra.dip.formats.custom.LoadedFormat;
import com.daltetra.dip.llm.custom.LoadedJavaLLM;
import com.daltetra.dip.llm.custom.LoadedPythonLLM;
import com.daltetra.dip.llm.governance.custom.LoadedCustomGuardrail;
import com.daltetra.dip.metrics.checks.LoadedPythonCheck;
import com.daltetra.dip.metrics.probes.LoadedPythonProbe;
import com.daltetra.dip.metrics.probes.LoadedSQLProbe;
import com.daltetra.dip.plugins.LoadedCustomDataset;
import com.daltetra.dip.plugins.PluginRequirementService;
import com.daltetra.dip.plugins.presets.LoadedParameterSet;
import com.daltetra.dip.projects.apps.LoadedCustomAppTemplate;
import com.daltetra.dip.projectstandards.component.LoadedPythonPluginProjectStandardsCheckSpec;
import com.daltetra.dip.recipes.customcode.LoadedCustomCodeRecipeDesc;
import com.daltetra.dip.savedmodels.agents.LoadedCustomAgent;
import com.daltetra.dip.scheduler.runnables.LoadedRunnable;
import com.daltetra.dip.scheduler.steps.LoadedPythonPluginStep;
import com.daltetra.dip.scheduler.triggers.LoadedPythonPluginTrigger;
import com.daltetra.dip.security.auth.custom.LoadedJavaUserAuthenticator;
import com.daltetra.dip.security.auth.custom.LoadedJavaUserAuthenticatorAndSupplier;
import com.daltetra.dip.security.auth.custom.LoadedJavaUserSupplier;
import com.daltetra.dip.shaker.processors.udf.LoadedJythonProcessor;
import com.daltetra.dip.sql.LoadedJavaDialect;
import com.daltetra.dip.webapps.plugins.LoadedCustomWebApp;
import com.google.common.collect.Lists;

import java.util.ArrayList;
import java.util.List;

public class InstalledPluginDesc {
    /**
     * One of DEV, BUILTIN or INSTALLED once set; null on a fresh instance.
     */
    public PluginOrigin origin;
    public List<InstalledPluginState.PluginActionRecord> actions = new ArrayList<>();
    /**
     * Gives the plugin's id, version, display metadata and Java contributions.
     */
    public PluginDesc desc;
    public InstalledPluginState.PluginGitState gitState;

    /**
     * Typed counterparts of the summary lists in content; several, such as customDatasets, use a
     * wildcard type so entries may differ in their type argument.
     */
    public List<LoadedCustomCodeRecipeDesc> customCodeRecipes = new ArrayList<>();
    public List<LoadedCustomDataset<?>> customDatasets = new ArrayList<>();
    public List<LoadedPythonProbe> customPythonProbes = new ArrayList<>();
    public List<LoadedSQLProbe> customSQLProbes = new ArrayList<>();
    public List<LoadedFormat<?>> customFormats = new ArrayList<>();
    public List<LoadedExporter<?>> customExporters = new ArrayList<>();
    public List<LoadedPythonCheck> customPythonChecks = new ArrayList<>();
    public List<LoadedPythonPluginStep> customPythonSteps = new ArrayList<>();
    public List<LoadedPythonPluginTrigger> customPythonTriggers = new ArrayList<>();
    public List<LoadedRunnable<?>> customRunnables = new ArrayList<>();
    /**
     * Matches content.customFileSystemProviders despite the different name.
     */
    public List<LoadedFSProvider<?>> customFSProviders = new ArrayList<>();
    /**
     * Has no counterpart list in ComputedPluginContent.
     */
    public List<LoadedJavaDialect> customDialects = new ArrayList<>();
    public List<LoadedJythonProcessor> customJythonProcessors = new ArrayList<>();
    public List<LoadedPythonPluginCluster> customPythonClusters = new ArrayList<>();
    public List<LoadedParameterSet> customParameterSets = new ArrayList<>();
    public List<LoadedCustomFieldsDesc> customFields = new ArrayList<>();
    public List<LoadedJavaPolicyHooks> customJavaPolicyHooks = new ArrayList<>();
    public List<LoadedJavaUserSupplier> customJavaUserSupplier = new ArrayList<>();
    public List<LoadedJavaUserAuthenticator> customJavaUserAuthenticator = new ArrayList<>();
    public List<LoadedJavaUserAuthenticatorAndSupplier> customJavaUserAuthenticatorAndSupplier = new ArrayList<>();
	   
    public List<LoadedCustomWebApp> customWebApps = new ArrayList<>();

    public List<LoadedCustomAgent> customAgents = new ArrayList<>();
    public List<LoadedCustomAgentTool> customAgentTools = new ArrayList<>();
    public List<LoadedCustomBlocksGraphBlock> customBlocksGraphBlocks = new ArrayList<>();

    public List<LoadedCustomGuardrail> customGuardrails = new ArrayList<>();


    public List<LoadedCustomAppTemplate> customAppTemplates = new ArrayList<>();

    public List<LoadedExposition> customExpositions = new ArrayList<>();
    
    public List<LoadedSampleDataset> customSampleDatasets = new ArrayList<>();

    public List<LoadedJavaLLM> customJavaLLMs = new ArrayList<>();
    public List<LoadedPythonLLM> customPythonLLMs = new ArrayList<>();

    public List<LoadedPythonPluginCodeStudioTemplate> customPythonCodeStudioTemplates = new ArrayList<>();
    public List<LoadedPythonPluginCodeStudioBlock> customPythonCodeStudioBlocks = new ArrayList<>();
    
    public List<LoadedPythonPluginProjectStandardsCheckSpec> customPythonProjectStandardsCheckSpecs = new ArrayList<>();

    public List<LoadedCustomPythonPredictionAlgoDesc> customPythonPredictionAlgos = new ArrayList<>();
    public List<LoadedCustomPythonPreprocessorDesc> customPythonPreprocessors = new ArrayList<>();
    
    /**
     * A separate object from the typed lists above: adding to a typed list leaves content
     * unchanged, so both must be filled if both are read.
     */
    public ComputedPluginContent content = new ComputedPluginContent();
    /**
     * These four start null and are read only after being set.
     */
    public PluginRequirementService.RequirementsFile requirementsSpec;
    public CodeEnvModel.EnvLang codeEnvLang;
    public CodeEnvModel.AbstractPluginEnvDesc codeEnvSpec;
    public PluginRequirementService.FrontendRequirements frontendRequirements;
    /**
     * A fresh PluginSettings whose default permission has canViewComponents true and admin false.
     */
    public PluginSettings settings = new PluginSettings();

    public List<String> customJSSnippets = new ArrayList<>();

    /**
     * Guava's newArrayList gives a mutable empty list, the same as the ArrayList fields above.
     */
    public List<ComponentLoadingFailure> loadingFailures = Lists.newArrayList();

    public static enum PluginOrigin {
        DEV,
        BUILTIN,
        INSTALLED
    }

    /**
     * One component that failed to load, with the error text and the folder it came from.
     */
    public static class ComponentLoadingFailure {
        public String componentType;
        public String componentTypeGroup;
        public String componentName;
        public String componentId;
        public String error;
        public String folderName;

        /**
         * Parameters come as type, typeGroup, id, name, unlike the field order name then id; all
         * six are Strings, so passing them out of order compiles and fills the wrong fields.
         */
        public ComponentLoadingFailure(String type, String typeGroup, String id, String name, String folderName, String error) {
            this.componentType = type;
            this.componentTypeGroup = typeGroup;
            this.componentId = id;
            this.componentName = name;
            this.folderName = folderName;
            this.error = error;
        }

        /**
         * Leaves componentType, componentTypeGroup and componentId null, so readers of a failure
         * must handle those as absent.
         */
        public ComponentLoadingFailure(String name, String folderName, String error) {
            this.componentName = name;
            this.folderName = folderName;
            this.error = error;
        }
    }

}

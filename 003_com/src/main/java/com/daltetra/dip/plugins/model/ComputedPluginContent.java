/*
 * Holds a per-kind summary of a plugin's components: one list per component kind, each entry a
 * ContributionWithId with only an id, its metadata and a folder name. The class has no logic of
 * its own; callers build entries with the constructor and add them to the matching list. Every
 * list starts as an empty ArrayList, and the same type serves as InstalledPluginDesc.content and
 * as StorePluginsList.StorePlugin.content.
 */
package com.daltetra.dip.plugins.model;

import com.daltetra.dip.coremodel.DkuComponentMetadata;

import java.util.ArrayList;
import java.util.List;

/**
 * Contains a summary of a plugin's content (similar to {@link InstalledPluginDesc},
 * but with only minimal information on each component, and no loading failures).
 */
public class ComputedPluginContent {
    /** Any kind of plugin component */
    public static class ContributionWithId {
        /**
         * Stored as passed to the constructor; nothing here rejects null or a duplicate id within
         * a list.
         */
        public String id;
        /**
         * Same metadata type that PluginDesc.JavaContributionDesc carries in its meta field.
         */
        public DkuComponentMetadata meta;
        public String folderName;

        /**
         * Takes id, meta and folderName in that order; id and folderName are both Strings, so
         * swapping them still compiles and silently stores each in the wrong field.
         */
        public ContributionWithId(String id, DkuComponentMetadata meta, String folderName) {
            this.id = id;
            this.meta = meta;
            this.folderName = folderName;
        }
    }

    /**
     * These two share their names with the PluginDesc lists, where entries are
     * JavaContributionDesc and JavaFormulaFunction; here each is cut down to id, metadata and
     * folder name.
     */
    public List<ContributionWithId> javaPreparationProcessors = new ArrayList<>();
    public List<ContributionWithId> javaFormulaFunctions = new ArrayList<>();
    /**
     * Each list is created empty, so a plugin with none of a kind yields an empty list rather than
     * null, unless a caller reassigns the field.
     */
    public List<ContributionWithId> customDatasets = new ArrayList<>();
    public List<ContributionWithId> customCodeRecipes = new ArrayList<>();
    public List<ContributionWithId> customExporters = new ArrayList<>();
    public List<ContributionWithId> customFormats = new ArrayList<>();
    public List<ContributionWithId> customPythonChecks = new ArrayList<>();
    public List<ContributionWithId> customPythonProbes = new ArrayList<>();
    public List<ContributionWithId> customSQLProbes = new ArrayList<>();
    /**
     * InstalledPluginDesc declares no typed list for tutorials or sample projects, so there they
     * appear only through its content field.
     */
    public List<ContributionWithId> tutorials = new ArrayList<>();
    public List<ContributionWithId> sampleProjects = new ArrayList<>();
    public List<ContributionWithId> customPythonSteps = new ArrayList<>();
    public List<ContributionWithId> customPythonTriggers = new ArrayList<>();
    public List<ContributionWithId> customRunnables = new ArrayList<>();
    public List<ContributionWithId> customJythonProcessors = new ArrayList<>();

    /**
     * Web app and report templates also have no typed list in InstalledPluginDesc.
     */
    public List<ContributionWithId> customStandardWebAppTemplates = new ArrayList<>();
    public List<ContributionWithId> customShinyWebAppTemplates = new ArrayList<>();
    public List<ContributionWithId> customBokehWebAppTemplates = new ArrayList<>();
    public List<ContributionWithId> customDashWebAppTemplates = new ArrayList<>();
    public List<ContributionWithId> customStreamlitWebAppTemplates = new ArrayList<>();
    public List<ContributionWithId> customRMarkdownReportTemplates = new ArrayList<>();

    public List<ContributionWithId> customPreBuiltNotebookTemplates = new ArrayList<>();
    public List<ContributionWithId> customPythonNotebookTemplates = new ArrayList<>();
    public List<ContributionWithId> customRNotebookTemplates = new ArrayList<>();
    public List<ContributionWithId> customScalaNotebookTemplates = new ArrayList<>();

    /**
     * Dataset notebook templates are kept apart from the plain notebook templates above, in the
     * same four variants.
     */
    public List<ContributionWithId> customPreBuiltDatasetNotebookTemplates = new ArrayList<>();
    public List<ContributionWithId> customPythonDatasetNotebookTemplates = new ArrayList<>();
    public List<ContributionWithId> customRDatasetNotebookTemplates = new ArrayList<>();
    public List<ContributionWithId> customScalaDatasetNotebookTemplates = new ArrayList<>();

    /**
     * Called customFSProviders in InstalledPluginDesc, so code pairing the two classes cannot rely
     * on matching field names.
     */
    public List<ContributionWithId> customFileSystemProviders = new ArrayList<>();

    public List<ContributionWithId> customPythonClusters = new ArrayList<>();

    public List<ContributionWithId> customParameterSets = new ArrayList<>();
    public List<ContributionWithId> customFields = new ArrayList<>();

    public List<ContributionWithId> customJavaPolicyHooks = new ArrayList<>();
    /**
     * Singular names, but these are lists and may hold any number of entries.
     */
    public List<ContributionWithId> customJavaUserSupplier = new ArrayList<>();
    public List<ContributionWithId> customJavaUserAuthenticator = new ArrayList<>();
    public List<ContributionWithId> customJavaUserAuthenticatorAndSupplier = new ArrayList<>();

    public List<ContributionWithId> customWebApps = new ArrayList<>();

    public List<ContributionWithId> customAgents = new ArrayList<>();
    public List<ContributionWithId> customAgentTools = new ArrayList<>();
    public List<ContributionWithId> customBlocksGraphBlocks = new ArrayList<>();

    public List<ContributionWithId> customGuardrails = new ArrayList<>();

    public List<ContributionWithId> customPythonPredictionAlgos = new ArrayList<>();
    public List<ContributionWithId> customPythonPreprocessors = new ArrayList<>();

    public List<ContributionWithId> customAppTemplates = new ArrayList<>();

    public List<ContributionWithId> customExpositions = new ArrayList<>();

    public List<ContributionWithId> customJavaLLMs = new ArrayList<>();
    public List<ContributionWithId> customPythonLLMs = new ArrayList<>();

    public List<ContributionWithId> customPythonCodeStudioTemplates = new ArrayList<>();
    public List<ContributionWithId> customPythonCodeStudioBlocks = new ArrayList<>();

    public List<ContributionWithId> customPythonProjectStandardsCheckSpecs = new ArrayList<>();

    public List<ContributionWithId> customSampleDatasets = new ArrayList<>();
}

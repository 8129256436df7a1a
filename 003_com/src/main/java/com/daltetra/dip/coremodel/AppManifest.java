/*
 * Describes a packaged app as a plain JSON model: which project contents get exported, the
 * homepage sections and their tiles, how the app is shown, who may instantiate it, and how it
 * behaves when it is used as a recipe. Most collections and nested objects start non-null and
 * empty, so readers can iterate over them without null checks. Export options should come from
 * AppProjectExportManifest.create, which overrides one field default.
 */
package com.daltetra.dip.coremodel;

import com.daltetra.dip.code.CodeEnvModel;
import com.daltetra.dip.dao.GeneralSettingsDAO;
import com.daltetra.dip.dataflow.graph.FlowComputable;
import com.daltetra.dip.projects.importexport.model.ProjectExportOptions;
import com.daltetra.dip.utils.JSON;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.jspecify.annotations.Nullable;

public class AppManifest {
    /**
     * Built through create, so exportEditableDatasets starts false here even though its field
     * initializer says true.
     */
    public AppProjectExportManifest projectExportManifest = AppProjectExportManifest.create();
    // instances ones are optional (absent if none was set)
    public @Nullable AppInstancesCustomizations instanceCustomizations;
    public AppInstancesFeatures instanceFeatures = new AppInstancesFeatures();

    public boolean useAppHomepage = true;
    public List<AppHomepageSection> homepageSections = new ArrayList<>();

    @JSON.FileTransient
    public String id;
    public String label;
    public String description;
    public String shortDesc;
    public List<String> tags = new ArrayList<>();

    public String version;
    public String versionNotes;
    public String instanceSkippedVersion;

    public String imgColor;
    /**
     * Boxed types let these stay null when no value was chosen.
     */
    public Integer imgPattern;
    public Boolean showInitials;

    public AppUseAsRecipeSettings useAsRecipeSettings;

    public enum AppInstantiationPermission {
        EVERYBODY,
        USE_APP_MASTER_PERMISSIONS;
    }
    /**
     * By default, instantiating the app follows the permissions of the app's master project
     * instead of being open to everybody.
     */
    public AppInstantiationPermission instantiationPermission = AppInstantiationPermission.USE_APP_MASTER_PERMISSIONS;

    /**
     * Both settings default to INHERIT, deferring to the inheritable general setting rather than
     * forcing a local value.
     */
    public GeneralSettingsDAO.InheritableEnabledSetting.LocalValue limitedVisibilityEnabled = GeneralSettingsDAO.InheritableEnabledSetting.LocalValue.INHERIT;
    public GeneralSettingsDAO.InheritableEnabledSetting.LocalValue accessRequestsEnabled = GeneralSettingsDAO.InheritableEnabledSetting.LocalValue.INHERIT;

    /**
     * Empty by default, so no missing connection or code env is tolerated unless listed.
     */
    public List<String> allowedMissingConnections = new ArrayList<>();
    public List<CodeEnvModel.UsedCodeEnvRef> allowedMissingCodeEnvs = new ArrayList<>();

    public static class AppProjectExportManifest {
        public boolean exportUploads;
        public boolean exportAllInputDatasets;
        public boolean exportAllDatasets;
        public boolean exportManagedFS;
        public boolean exportEditableDatasets = true;
        public boolean exportAnalysisModels;
        public boolean exportSavedModels;
        public boolean exportModelEvaluationStores;
        public boolean exportProjectResources;
        public boolean exportLabelingTasks;
        public boolean exportManagedFolders;
        public boolean exportAllInputManagedFolders;
        public boolean exportKnowledgeBanks;
        public boolean exportPromptStudioHistories;
        public boolean exportAgentReviews;
        public boolean exportInsightsData;

        public List<ProjectExportOptions.IncludedDatasetData> includedDatasetsData = new ArrayList<>();
        public List<ProjectExportOptions.IncludedSavedModel> includedSavedModels = new ArrayList<>();
        public List<ProjectExportOptions.IncludedManagedFolder> includedManagedFolders = new ArrayList<>();
        public List<ProjectExportOptions.IncludedModelEvaluationStore> includedModelEvaluationStores= new ArrayList<>();
        public List<ProjectExportOptions.IncludedCodeStudio> includedCodeStudios = new ArrayList<>();
        public List<ProjectExportOptions.IncludedKnowledgeBank> includedKnowledgeBanks = new ArrayList<>();
        public List<ProjectExportOptions.IncludedLabelingTask> includedLabelingTasks = new ArrayList<>();
        public List<ProjectExportOptions.IncludedPromptStudioHistory> includedPromptStudiosHistories = new ArrayList<>();

        public boolean exportGitRepository = false;

        /**
         * The private constructor leaves create as the only way to build one from outside this
         * class.
         */
        private AppProjectExportManifest() { }

        public static AppProjectExportManifest create() {
            AppProjectExportManifest appProjectExportManifest = new AppProjectExportManifest();
            // Overrides the true initializer, so a manifest built in code exports no editable
            // datasets until this is switched on.
            appProjectExportManifest.exportEditableDatasets = false;
            return appProjectExportManifest;
        }
    }

    /**
     * Every field is nullable; a null field leaves that visual attribute uncustomized for
     * instances.
     */
    public static class AppInstancesCustomizations {
        public @Nullable String imgColor;
        public @Nullable Integer imgPattern;
        public @Nullable Boolean showInitials;
        public @Nullable String bannerColor;
        public @Nullable Integer bannerPattern;
    }

    /**
     * Every navigation link and button starts hidden, so an instance shows only what the app
     * enables.
     */
    public static class AppInstancesFeatures {
        public boolean showFlowNavLink = false;
        public boolean showGenAiNavLink = false;
        public boolean showLabNavLink = false;
        public boolean showCodeNavLink = false;

        public boolean showSwitchToProjectViewButton = false;
        public boolean showVersionControlFeatures = false;
    }

    public static class AppHomepageSection {
        public String sectionTitle;
        public String sectionText;
        /**
         * Each tile's JSON needs a "type" field; the AppHomepageTile adapter picks the concrete
         * tile class from it and throws IllegalArgumentException if it is missing or unknown.
         */
        public List<AppHomepageTile> tiles = new ArrayList<>();
        public String visibilityCondition;
    }

    public static class RecipeAppManifests {
        public static final String CONFIG_MANIFEST_FILE = "run/app-manifests.json";

        /**
         * Starts empty; the keys are whatever strings callers store.
         */
        public Map<String, AppManifest> manifests = new HashMap<>();
    }

    public static class AppUseAsRecipeSettings {
        public String icon = "icon-dku-application-as-recipe";
        public String category;

        public List<RoleMapping> inputRoles = new ArrayList<>();
        public List<RoleMapping> outputRoles = new ArrayList<>();

        /**
         * The variables tile starts in MODAL behavior with an empty parameter list, and the
         * scenario tile starts with no scenario or button text.
         */
        public AppHomepageTile.ProjectVariablesTile variablesEditionTile = new AppHomepageTile.ProjectVariablesTile();
        public AppHomepageTile.RunScenarioTile runScenarioTile = new AppHomepageTile.RunScenarioTile();

        /**
         * DEFAULT is used unless another level is set explicitly.
         */
        public OptimizationLevel optimizationLevel = OptimizationLevel.DEFAULT;
        public enum OptimizationLevel {
            DEFAULT,
            NONE,
            INLINE_INPUT_OUTPUT,
            INLINE_OR_SYNC_INPUT_OUTPUT
        }

        public static class RoleMapping {
            public String objectId;
            public String roleLabel;
            /**
             * Mapped objects are treated as datasets unless another computable type is given.
             */
            public FlowComputable.FCType type = FlowComputable.FCType.DATASET;
        }
    }
}

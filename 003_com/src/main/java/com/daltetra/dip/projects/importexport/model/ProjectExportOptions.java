package com.daltetra.dip.projects.importexport.model;

import com.daltetra.dip.projects.importexport.ExportedProject;

import java.util.ArrayList;
import java.util.List;

/**
 * Every flag but exportNotebooks and exportForeignObjectsReferences defaults to false, so a bare
 * instance selects no optional data. Config, timelines, reports, wiki and discussions are exported
 * regardless.
 */
public class ProjectExportOptions {

    public static class IncludedDatasetData {
        public String name;
    }

    public static class IncludedManagedFolder {
        public String id;
    }

    public static class IncludedSavedModel {
        public String id;
    }

    public static class IncludedModelEvaluationStore {
        public String id;
    }

    public static class IncludedLabelingTask {
        public String id;
    }

    public static class IncludedKnowledgeBank {
        public String id;
    }

    public static class IncludedCodeStudio {
        public String id;
    }

    public static class IncludedPromptStudioHistory {
        public String promptStudioName;
        public String promptStudioId;
        public String promptId;
    }

    /**
     * How to transfer dataset data in the export/import bundle
     */
    public enum DatasetDataTransferMethod {
        // Export data in a dataset upload
        UPLOAD,
        // Export data as raw files
        RAW_FILES,
        // Export data bundled
        DATA_BUNDLE,
        // Data held in the dataset settings themselves (editable datasets)
        INLINE
    }


    public boolean exportUploads;
    public boolean exportManagedFS;
    public boolean exportAnalysisModels;
    public boolean exportSavedModels;
    public boolean exportManagedFolders;
    public boolean exportAllInputDatasets;
    public boolean exportAllDatasets;
    public boolean exportAllInputManagedFolders;
    public boolean exportGitRepository;
    public boolean exportInsightsData;
    public boolean exportModelEvaluationStores;
    public boolean exportLabelingTasks;
    public boolean exportKnowledgeBanks;
    public boolean exportPromptStudioHistories;
    public boolean exportAgentReviews;
    public boolean exportCobuildChats;
    public boolean exportProjectResources;
    public boolean exportDatasetResources;
    public boolean exportEditableDatasets;
    public boolean exportSavedModelsRequiredVersions;
    public boolean exportNotebooks = true;
    public boolean exportNotebooksWithOutputs;
    /** Whether objects of other projects that this project uses are recorded in the export */
    public boolean exportForeignObjectsReferences = true;
    public boolean exportForNewBranch;

    /**
     * manualPluginsInfo is used only when this flag is also true and the list is non-null.
     */
    public boolean useManualPluginsInfo;
    public List<ExportedProject.InstalledPluginRef> manualPluginsInfo;

    /**
     * The exporter builds its own lists from the flags above and does not read these three.
     */
    public List<IncludedDatasetData> includedDatasetsData = new ArrayList<IncludedDatasetData>();
    public List<IncludedSavedModel> includedSavedModels = new ArrayList<IncludedSavedModel>();
    public List<IncludedManagedFolder> includedManagedFolders = new ArrayList<IncludedManagedFolder>();
    public List<IncludedModelEvaluationStore> includedModelEvaluationStores = new ArrayList<>();
    public List<IncludedLabelingTask> includedLabelingTasks = new ArrayList<>();
    public List<IncludedKnowledgeBank> includedKnowledgeBanks = new ArrayList<>();
    public List<IncludedCodeStudio> includedCodeStudios = new ArrayList<>();
    public List<IncludedPromptStudioHistory> includedPromptStudiosHistories = new ArrayList<>();

    public boolean shareAllInputDatasets;
}

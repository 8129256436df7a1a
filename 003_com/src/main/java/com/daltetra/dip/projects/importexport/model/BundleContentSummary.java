/*
 * Describes what an exported bundle contains. It holds the project config content, one list per
 * kind of included object, and two flags for analysis and insights data. The nested entry classes
 * are plain holders of identity and size. Datasets are keyed by name and type and record how their
 * data was carried. Prompt studio histories are keyed by prompt and studio ids.
 */
package com.daltetra.dip.projects.importexport.model;

import com.daltetra.dip.server.services.projects.ProjectSummaryService;

import java.util.ArrayList;
import java.util.List;

public class BundleContentSummary {
    public ProjectSummaryService.ProjectConfigContent configContent;
    /**
     * Each list starts empty rather than null, so readers can iterate without a null check.
     */
    public List<IncludedDataset> includedDatasets = new ArrayList<>();
    public List<IncludedSavedModel> includedSavedModels = new ArrayList<>();
    public List<IncludedManagedFolder> includedManagedFolders = new ArrayList<>();
    public List<IncludedModelEvaluationStore> includedModelEvaluationStores = new ArrayList<>();
    public List<IncludedCodeStudio> includedCodeStudios = new ArrayList<>();
    public List<IncludedKnowledgeBank> includedKnowledgeBanks = new ArrayList<>();
    public List<IncludedLabelingTask> includedLabelingTasks = new ArrayList<>();
    public List<IncludedPromptStudioHistory> includedPromptStudiosHistories = new ArrayList<>();
    public boolean allAnalysisData;
    public boolean insightsData;

    public static class IncludedDataset {
        public String name;
        public String type;
        /**
         * The transfer method actually applied to this dataset's data in the bundle.
         */
        public ProjectExportOptions.DatasetDataTransferMethod usedTransferMethod;
        public long size;
    }

    public static class IncludedSavedModel {
        public String id;
        public String name;
        public long size;
    }

    public static class IncludedModelEvaluationStore {
        public String id;
        public String name;
        public long size;
    }

    public static class IncludedLabelingTask {
        public String id;
        public String name;
        public long size;
    }

    public static class IncludedManagedFolder {
        public String id;
        public String name;
        public long size;
    }

    public static class IncludedCodeStudio {
        public String id;
        public String name;
        public long size;
    }

    public static class IncludedKnowledgeBank {
        public String id;
        public String name;
        public long size;
    }

    public static class IncludedPromptStudioHistory {
        /**
         * A history entry is identified by the pair of ids, not by a single id and name like the
         * other entries.
         */
        public String promptId;
        public String promptStudioId;
        public long size;
    }
}

package com.daltetra.dip.projects.importexport.model;

import com.daltetra.dip.projects.importexport.ExportedProject;

import java.util.ArrayList;
import java.util.List;

/**
 * Every flag defaults to false, so a bare instance selects no optional data. Config, timelines,
 * reports, wiki and discussions are exported regardless.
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

    /**
     * How to transfer dataset data in the export/import bundle
     */
    public enum DatasetDataTransferMethod {
        // Export data in a dataset upload
        UPLOAD,
        // Export data as raw files
        RAW_FILES,
        // Export data bundled
        DATA_BUNDLE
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

    public boolean shareAllInputDatasets;
}

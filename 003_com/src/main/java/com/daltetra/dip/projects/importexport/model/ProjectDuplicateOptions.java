/*
 * Settings for duplicating a project. Booleans choose which kinds of data are copied. Target
 * fields name the new project and its folder, plus an optional branch and commit. A remapping
 * block covers connections, code envs and container execs.
 */
package com.daltetra.dip.projects.importexport.model;

public class ProjectDuplicateOptions {

    public enum DuplicationMode {
        NONE,
        UPLOADS_ONLY,
        MINIMAL,
        SHARING,
        FULL,
    }

    /**
     * Plain boolean fields without an initializer start as false. Only analysis models, saved
     * models, insights data and notebooks with outputs default to true.
     */
    public boolean exportUploads; // Upload datasets
    public boolean exportManagedFS; // Managed FS datasets
    public boolean exportAnalysisModels = true; // Machine learning analysis and models
    public boolean exportSavedModels = true; // Saved models
    public boolean exportModelEvaluationStores;
    public boolean exportLabelingTasks; // Labeling tasks
    public boolean exportManagedFolders; // Folders
    public boolean exportProjectResources;
    public boolean exportAllInputDatasets;
    public boolean exportAllDatasets;
    public boolean exportAllInputManagedFolders;
    /**
     * Boxed so that null, the default, is kept apart from an explicit true or false.
     */
    public Boolean exportGitRepository = null;
    public boolean exportInsightsData = true; // Dashboard insights data
    public boolean exportNotebooksWithOutputs = true;
    public boolean exportPromptStudioHistories = false; // Prompt history
    /**
     * Starts with empty remapping lists, so it is never null unless a caller sets it.
     */
    public ProjectRemappingSettings remapping = new ProjectRemappingSettings();
    public boolean shareAllInputDatasets;
    public String targetProjectName;
    public String targetProjectKey;
    public String targetProjectFolderId;
    public boolean createBranch;
    public String targetBranchName;
    public String commitId;
    /**
     * A new options object uses UPLOADS_ONLY unless the caller picks another mode.
     */
    public DuplicationMode duplicationMode = DuplicationMode.UPLOADS_ONLY;
}

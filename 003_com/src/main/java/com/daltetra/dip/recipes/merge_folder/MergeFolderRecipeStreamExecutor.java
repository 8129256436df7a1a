/*
 * Copies files from the recipe's managed-folder inputs into its single managed-folder output,
 * either every file of each source partition or only the paths listed in an optional
 * "explicitPaths" dataset. run gathers the main-role input folders and the first target, reads the
 * selection rows if that input exists, then hands everything to copyFiles, which opens one output
 * handler and one handler per input folder. Before each input folder is copied, the output
 * partition is listed into a list of existing paths, and each copied file is added to it.
 * buildOutputFileName checks names against that list and either adds a numeric suffix or fails,
 * depending on params.
 */
package com.daltetra.dip.recipes.merge_folder;

import com.daltetra.dip.coremodel.Dataset;
import com.daltetra.dip.dao.DatasetsDAO;
import com.daltetra.dip.dataflow.JobActivity;
import com.daltetra.dip.dataflow.JobAuthCtxService;
import com.daltetra.dip.dataflow.RecipeRunnableSubgraph;
import com.daltetra.dip.dataflow.RunnableSubgraph;
import com.daltetra.dip.dataflow.graph.FlowComputable;
import com.daltetra.dip.dataflow.graph.FlowComputable.FCType;
import com.daltetra.dip.dataflow.graph.FlowComputable.FlowComputableWithRole;
import com.daltetra.dip.dataflow.graph.FlowDataset;
import com.daltetra.dip.dataflow.graph.FlowManagedFolder;
import com.daltetra.dip.dataflow.graph.FlowRecipe;
import com.daltetra.dip.datasets.StreamableDatasetSelection;
import com.daltetra.dip.datasets.UniversalSingleThreadPusher;
import com.daltetra.dip.exceptions.CodedException;
import com.daltetra.dip.exceptions.DKUSecurityException;
import com.daltetra.dip.fs.FSPathOrDirectory;
import com.daltetra.dip.managedfolder.ManagedFolder;
import com.daltetra.dip.managedfolder.ManagedFolderHandler;
import com.daltetra.dip.managedfolder.ManagedFolderHandler.ManagedFolderListing;
import com.daltetra.dip.managedfolder.ManagedFolderHandler.ManagedFolderListingItem;
import com.daltetra.dip.partitioning.Partition;
import com.daltetra.dip.recipes.consistency.RecipeCodes;
import com.daltetra.dip.security.AuthCtx;
import com.daltetra.dip.server.SpringUtils;
import com.daltetra.dip.util.DKUIOUtils;
import com.daltetra.dip.util.DKUIOUtils.CopyCallback;
import com.daltetra.dip.utils.DKULogger;
import com.daltetra.dip.warnings.WarningsContext.WarningType;
import com.daltetra.dss.shadelib.org.apache.commons.io.FilenameUtils;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang.StringUtils;
import org.springframework.beans.factory.annotation.Autowired;

public class MergeFolderRecipeStreamExecutor implements MergeFolderRecipeExecutor {
    public MergeFolderRecipeStreamExecutor(JobActivity activity, MergeFolderRecipeParams params){
        // Spring injects authCtxService and datasetsDAO here, so both must be set before run or
        // getExplicitPathSelections touches them.
        SpringUtils.getInstance().autowire(this);
        this.activity = activity;
        this.params = params;
    }

    /**
     * One row of the explicit-paths dataset, with both values already trimmed and known to be
     * non-empty.
     */
    private static record ExplicitPathSelection(String folderId, String path) {}

    @Autowired
    private JobAuthCtxService authCtxService;

    @Autowired
    private DatasetsDAO datasetsDAO;

    @Override
    public void run() throws Exception {
        // The cast assumes this executor only runs inside a recipe subgraph; any other subgraph
        // type fails here with ClassCastException.
        RecipeRunnableSubgraph subgraph = (RecipeRunnableSubgraph) activity.getSubgraph();
        FlowRecipe recipe = subgraph.getRecipe();
        List<FlowManagedFolder> inputFolders = new ArrayList<>();
        for (FlowComputableWithRole source : recipe.getSourcesWithRoles()) {
            // Only "main" sources are folders to copy; the explicitPaths dataset arrives under
            // another role and is skipped here.
            if (!"main".equals(source.role)) continue;
            if (source.computable.getType() != FCType.MANAGED_FOLDER)
                throw new IllegalStateException("Merge Folder recipe only accepts folder as main input");
            inputFolders.add((FlowManagedFolder) source.computable);
        }
        // Only the first target is used as the destination; no other target is read.
        FlowComputable output = recipe.getTargets().get(0);
        if (output.getType() != FCType.MANAGED_FOLDER)
            throw new IllegalStateException("Merge Folder recipe requires a managed folder as output");
        FlowManagedFolder outputFolder = (FlowManagedFolder) output;

        AuthCtx authCtx = authCtxService.getAuthCtx();
        // A null result means no explicit-paths input, so every file is copied; an empty list
        // means the dataset exists but has no rows, so nothing is copied even though
        // clearBeforeCopy still empties the target.
        List<ExplicitPathSelection> explicitPathSelections = getExplicitPathSelections(subgraph, authCtx);
        activity.setStatusMessage("Copying files...");
        copyFiles(subgraph, inputFolders, explicitPathSelections, outputFolder, authCtx);
        activity.setAllSourcesCompletelyRead();
        activity.setStatusMessage("Done");
    }

    /**
     * Reads the optional "explicitPaths" input; returns null when the recipe has no such input.
     */
    private List<ExplicitPathSelection> getExplicitPathSelections(RecipeRunnableSubgraph subgraph, AuthCtx authCtx) throws Exception {
        if (subgraph.getRecipe().getModel().getInputsForRole("explicitPaths").isEmpty()) {
            return null;
        }
        // The role was checked as non-empty just above, so a single source dataset is expected for
        // it.
        FlowDataset explicitPathsInput = subgraph.getSingleSourceDatasetForRole("explicitPaths");
        Dataset explicitPathsDataset = explicitPathsInput.getMandatory(datasetsDAO);
        // The schema is validated before any row is read, so a dataset lacking either column fails
        // without streaming data.
        if (explicitPathsDataset.getSchema() == null ||
                explicitPathsDataset.getSchema().getColumn(FOLDER_ID_COLUMN) == null ||
                explicitPathsDataset.getSchema().getColumn(PATH_COLUMN) == null) {
            throw new IllegalArgumentException(String.format("The explicit paths dataset must contain '%s' and '%s' columns", FOLDER_ID_COLUMN, PATH_COLUMN));
        }

        List<ExplicitPathSelection> selections = new ArrayList<>();
        StreamableDatasetSelection selection = StreamableDatasetSelection.full();
        // Only a partitioned dataset is narrowed to the partitions this job reads; an
        // unpartitioned one is read in full.
        if (explicitPathsDataset.getPartitioningSchema().isPartitioned()) {
            selection.withSelectedPartitions(subgraph.getSourcePartitions(explicitPathsInput));
        }
        UniversalSingleThreadPusher.push(authCtx, explicitPathsDataset, selection, (scf, row) -> {
            // trimToNull turns blank cells into null, so a row whose folder_id is only spaces
            // fails the check below and aborts the whole read.
            String folderId = StringUtils.trimToNull(row.get(scf.getColumn(FOLDER_ID_COLUMN)));
            String path = StringUtils.trimToNull(row.get(scf.getColumn(PATH_COLUMN)));
            if (folderId == null || path == null) {
                throw new IllegalArgumentException(String.format("The explicit paths dataset must contain non-empty '%s' and '%s' values on every row", FOLDER_ID_COLUMN, PATH_COLUMN));
            }
            selections.add(new ExplicitPathSelection(folderId, path));
        });
        return selections;
    }

    private void copyFiles(RunnableSubgraph subgraph, List<FlowManagedFolder> inputFolders, 
        List<ExplicitPathSelection> explicitPathSelections,
        FlowManagedFolder flowOutputFolder, AuthCtx ctx
        )throws Exception{

        // The output handler stays open across all input folders and closes after the last copy or
        // on the first exception.
        try(ManagedFolderHandler outputHandler = flowOutputFolder.getManagedFolder().buildHandler(ctx)){
            Partition target = subgraph.getTargetPartition(flowOutputFolder);
            if (params.clearBeforeCopy) {
                // ensurePartitionFolder returns the target partition's folder path, and that whole
                // folder is deleted before anything is copied.
                outputHandler.delete(outputHandler.ensurePartitionFolder(target));
            }
            // With no selection dataset, each input folder's source partitions are copied in full,
            // in recipe input order.
            if (explicitPathSelections == null) {
                for (FlowManagedFolder flowInputFolder : inputFolders) {
                    ManagedFolder inputFolder = flowInputFolder.getManagedFolder();
                    try (ManagedFolderHandler inputHandler = inputFolder.buildHandler(ctx)) {
                        //For each source get partition and copy the content to target partition
                        List<Partition> sources = subgraph.getSourcePartitions(flowInputFolder);
                        writePartition(inputHandler, outputHandler, sources, target);
                    }
                }
                return;
            }

            // Rows may name a folder either by full id or by short id, so both indexes are built
            // from the inputs.
            Map<String, FlowManagedFolder> foldersByFullId = new HashMap<>();
            Map<String, FlowManagedFolder> foldersById = new HashMap<>();
            List<String> ambiguousFolderIds = new ArrayList<>();
            for (FlowManagedFolder inputFolder : inputFolders) {
                foldersByFullId.put(inputFolder.getFullId(), inputFolder);
                // putIfAbsent keeps the first folder per short id; a second, different folder with
                // the same short id marks that id ambiguous, while the same object listed twice
                // does not.
                FlowManagedFolder previous = foldersById.putIfAbsent(inputFolder.getManagedFolder().id, inputFolder);
                if (previous != null && previous != inputFolder && !ambiguousFolderIds.contains(inputFolder.getManagedFolder().id)) {
                    ambiguousFolderIds.add(inputFolder.getManagedFolder().id);
                }
            }

            // Every row is resolved here before any file is copied, so an unknown or ambiguous
            // folder id fails the run with the output untouched apart from clearBeforeCopy.
            Map<String, List<ExplicitPathSelection>> selectionsByFolder = new LinkedHashMap<>();
            for (ExplicitPathSelection explicitPathSelection : explicitPathSelections) {
                FlowManagedFolder inputFolder = resolveInputFolder(explicitPathSelection.folderId, foldersByFullId, foldersById, ambiguousFolderIds);
                selectionsByFolder
                    .computeIfAbsent(inputFolder.getFullId(), ignored -> new ArrayList<>())
                    .add(explicitPathSelection);
            }

            // Copying follows the recipe's input order, not row order; inputs with no selected row
            // are skipped without opening a handler.
            for (FlowManagedFolder inputFolder : inputFolders) {
                List<ExplicitPathSelection> folderSelections = selectionsByFolder.get(inputFolder.getFullId());
                if (folderSelections == null || folderSelections.isEmpty()) {
                    continue;
                }
                try (ManagedFolderHandler inputHandler = inputFolder.getManagedFolder().buildHandler(ctx)) {
                    List<Partition> sources = subgraph.getSourcePartitions(inputFolder);
                    writeSelectedPartition(inputHandler, outputHandler, sources, target, folderSelections);
                }
            }
        }
    }

    private FlowManagedFolder resolveInputFolder(String folderId,
                Map<String, FlowManagedFolder> foldersByFullId,
                Map<String, FlowManagedFolder> foldersById, List<String> ambiguousFolderIds
                ) {
        // A full-id match wins even when the same string is also an ambiguous short id.
        FlowManagedFolder exactMatch = foldersByFullId.get(folderId);
        if (exactMatch != null) {
            return exactMatch;
        }
        // A short id shared by two inputs cannot pick one folder, so the row must use the full id.
        if (ambiguousFolderIds.contains(folderId)) {
            throw new IllegalArgumentException(String.format("The explicit paths dataset refers to ambiguous folder_id '%s'. Use the full folder id instead.", folderId));
        }
        FlowManagedFolder folder = foldersById.get(folderId);
        if (folder == null) {
            throw new IllegalArgumentException(String.format("The explicit paths dataset refers to folder_id '%s', which is not one of the recipe inputs.", folderId));
        }
        return folder;
    }

    private void writePartition(ManagedFolderHandler inputHandler, ManagedFolderHandler outputHandler, List< Partition> sources, Partition target)throws Exception{
        // The list starts as a snapshot of the output partition and grows as files are copied, so
        // later source partitions see files written by earlier ones.
        List<String> existingFiles = listExistingFiles(outputHandler, target);
        for(Partition source : sources){
            ManagedFolderListing sourceFiles = inputHandler.listFS(source, true, true);
            logger.info("Copying partition " +  source.toString());
            for(ManagedFolderListingItem item : sourceFiles.items){
                copyItem(inputHandler, outputHandler, sourceFiles, item, target, existingFiles);
            }
        }
    }

    private void writeSelectedPartition(ManagedFolderHandler inputHandler, ManagedFolderHandler outputHandler, List<Partition> sources, Partition target, List<ExplicitPathSelection> explicitPathSelections)throws Exception{
        // Each call re-lists the output, so files copied from a previous input folder already
        // count as existing.
        List<String> existingFiles = listExistingFiles(outputHandler, target);
        // Listings are cached per partition id so each source partition is listed at most once,
        // and only if a selection is checked against it.
        Map<String, ManagedFolderListing> sourceFilesByPartitionId = new HashMap<>();
        for(Partition source : sources){
            // Keyed by item path in insertion order, so overlapping selections such as "/a" and
            // "/a/b.csv" copy "/a/b.csv" only once.
            Map<String, ManagedFolderListingItem> uniqueMatchingItems = new LinkedHashMap<>();
            for (ExplicitPathSelection explicitPathSelection : explicitPathSelections) {
                ManagedFolderListing sourceFiles = sourceFilesByPartitionId.get(source.id());
                if (sourceFiles == null) {
                    sourceFiles = inputHandler.listFS(source, true, true);
                    sourceFilesByPartitionId.put(source.id(), sourceFiles);
                }
                List<ManagedFolderListingItem> matchingItems = findMatchingItems(sourceFiles, explicitPathSelection.path);
                if (matchingItems.isEmpty()) {
                    // A path that matches no file but is an existing directory (for example an
                    // empty folder) is skipped without a missing-path report.
                    if (isExistingFolder(inputHandler, sourceFiles, explicitPathSelection.path)) {
                        continue;
                    }
                    handleMissingExplicitPath(inputHandler.getFolder(), source, explicitPathSelection.path);
                    continue;
                }
                for (ManagedFolderListingItem item : matchingItems) {
                    uniqueMatchingItems.putIfAbsent(item.path, item);
                }
            }
            if (uniqueMatchingItems.isEmpty()) {
                logger.info("No file to copy in partition " + source.toString());
                continue;
            }
            // This listing is non-null here, since reaching this line means at least one selection
            // was matched against this partition.
            ManagedFolderListing sourceFiles = sourceFilesByPartitionId.get(source.id());
            logger.info("Copying partition " +  source.toString());
            for (ManagedFolderListingItem item : uniqueMatchingItems.values()) {
                copyItem(inputHandler, outputHandler, sourceFiles, item, target, existingFiles);
            }
        }
    }

    private List<ManagedFolderListingItem> findMatchingItems(ManagedFolderListing sourceFiles, String selectedPath) {
        List<ManagedFolderListingItem> matchingItems = new ArrayList<>();
        // An item matches when its path equals the selection or lies under it. Example: "data/"
        // normalizes to "/data" with prefix "/data/", which matches "/data/x.csv" but not
        // "/database.csv". A selection of "/" keeps "/" as prefix and so matches every item.
        String normalizedSelectedPath = normalizeExplicitPath(selectedPath);
        String selectedFolderPrefix = "/".equals(normalizedSelectedPath) ? "/" : normalizedSelectedPath + "/";
        for (ManagedFolderListingItem item : sourceFiles.items) {
            String itemPath = getAsPath(item.path);
            if (itemPath.equals(normalizedSelectedPath) || itemPath.startsWith(selectedFolderPrefix)) {
                matchingItems.add(item);
            }
        }
        return matchingItems;
    }

    private String normalizeExplicitPath(String path) {
        String normalizedPath = getAsPath(path);
        // Trailing slashes are stripped but a lone "/" is kept: "a//" becomes "/a", while "/"
        // stays "/".
        while (normalizedPath.length() > 1 && normalizedPath.endsWith("/")) {
            normalizedPath = normalizedPath.substring(0, normalizedPath.length() - 1);
        }
        return normalizedPath;
    }

    private boolean isExistingFolder(ManagedFolderHandler inputHandler, ManagedFolderListing sourceFiles, String selectedPath) throws IOException, DKUSecurityException, CodedException {
        FSPathOrDirectory pathInfo = inputHandler.getProvider().stat(buildInputPath(inputHandler, sourceFiles, selectedPath));
        // stat may return null for a path that does not exist, which counts as not a folder.
        return pathInfo != null && pathInfo.isDirectory;
    }

    private String buildInputPath(ManagedFolderHandler inputHandler, ManagedFolderListing sourceFiles, String path) {
        // For a partitioned folder the listing's partition prefix is prepended to the path with
        // its leading slashes removed; an unpartitioned folder uses the path with a leading slash
        // and no prefix.
        String inputPartitionPath = inputHandler.getFolder().isPartitioned() ? StringUtils.defaultString(sourceFiles.partitionPrefix) : "";
        String relativePath = inputHandler.getFolder().isPartitioned() ? StringUtils.stripStart(path, "/") : getAsPath(path);
        return inputPartitionPath + relativePath;
    }

    private void handleMissingExplicitPath(ManagedFolder folder, Partition source, String path) {
        String message = String.format("Path '%s' was not found in input folder '%s' for partition '%s'", path, folder.getFullName(), source.id());
        // IGNORE only logs, WARNING adds a bad-data warning to the job, and FAIL throws, leaving
        // files already copied in place.
        switch (params.explicitModeMissingPathHandling) {
            case IGNORE:
                logger.info(message);
                break;
            case WARNING:
                activity.warnContext.addWarning(WarningType.INPUT_DATA_BAD_DATA, message, logger);
                break;
            case FAIL:
                throw new IllegalArgumentException(message);
        }
    }

    private void copyItem(ManagedFolderHandler inputHandler, ManagedFolderHandler outputHandler, ManagedFolderListing sourceFiles, ManagedFolderListingItem item, Partition target, List<String> existingFiles)throws Exception{
        // Unpartitioned outputs write at the folder root; partitioned ones write under the target
        // partition folder, which is ensured on every item.
        String outputPartitionPath = outputHandler.getFolder().isPartitioned() ? outputHandler.ensurePartitionFolder(target) : "";
        String inputPath = buildInputPath(inputHandler, sourceFiles, item.path);
        // The output name keeps the item's relative directory and only changes when it clashes
        // with an existing path.
        String outputPath = outputPartitionPath + buildOutputFileName(existingFiles, item.path);
        try (InputStream iStream = inputHandler.getInputStream(inputPath).rawStream();
                OutputStream oStream = outputHandler.getOutputStream(outputPath)) {
            logger.info("Copying " + inputPath + " to " + outputPath);
            // The callback only logs progress against the listed item size.
            DKUIOUtils.copyLarge(iStream, oStream, new ProgressCopyCallback(item.size));
        }
        // Recording the written path lets a later item with the same name be detected as a
        // conflict.
        existingFiles.add(getAsPath(outputPath));
    }

    private String buildOutputFileName(List<String> existingFiles, String path)throws Exception{
        // Paths are compared with a leading slash on both sides, so "a.csv" and "/a.csv" count as
        // the same file.
        if(existingFiles.contains(getAsPath(path))){
            switch(params.conflictHandling){
                case SUFFIX:
                    return buildUniqueFileName(existingFiles, path);
                case FAIL:
                    throw new CodedException(RecipeCodes.ERR_RECIPE_GENERIC_ERROR, String.format("file %s already exists in output folder or in another input folder.", path));
            }
        }
        return path;
    }

    /**
     * Indices always start from the original path. Example: with "/d/a.csv" and "/d/a_1.csv"
     * present, index 1 gives "/d/a_1.csv", which exists, and index 2 gives "/d/a_2.csv", which is
     * returned.
     */
    private String buildUniqueFileName(List<String> existingFiles, String path){
        int index = 1;
        String newPath = path;
        while(existingFiles.contains(getAsPath(newPath))){
            newPath = addIndexToName(path, index);
            index++;
        }
        return newPath;
    }

    private String addIndexToName(String path, int index){
        String baseName = FilenameUtils.removeExtension(path);
        String extension = FilenameUtils.getExtension(path);
        // A ".gz" file with an inner extension keeps both together: "x.tar.gz" becomes
        // "x_1.tar.gz", "x.gz" becomes "x_1.gz", and "README" with no extension becomes
        // "README_1".
        if(extension.equals("gz") && !FilenameUtils.getExtension(baseName).isEmpty()){
           extension = FilenameUtils.getExtension(baseName) + ".gz";
           baseName = FilenameUtils.removeExtension(baseName);
        }else if(extension.isEmpty()){
            return baseName + "_" + index;
        }
        return baseName + "_" + index + "."+ extension;
    }

    private List<String> listExistingFiles(ManagedFolderHandler outputHandler, Partition partition)throws DKUSecurityException, CodedException, IOException{
        List<String> existingFiles = new ArrayList<>();
        // An unpartitioned output has only the non-partitioned root, so the target partition is
        // ignored there.
        partition = outputHandler.getFolder().isPartitioned() ? partition : Partition.newNP();
        for(ManagedFolderListingItem item : outputHandler.listFS(partition, true, true).items){
            existingFiles.add(getAsPath(item.path));
        }

        return existingFiles;
    }

    private String getAsPath(String str){
        // Listing items may or may not start with "/"; forcing it gives one form for every
        // contains check.
        if(str.startsWith("/")){
            return str;
        }
        return "/" + str;
    }

    private static final String FOLDER_ID_COLUMN = "folder_id";
    private static final String PATH_COLUMN = "path";

    /**
     * Logs copy progress for one file: on the first update, and then whenever more than 1,000,000
     * bytes have been copied since the last logged update.
     */
    protected static class ProgressCopyCallback implements CopyCallback {
        private final long filesize;
        private long lastUpdate;

        public ProgressCopyCallback(long filesize) {
            this.filesize = filesize;
        }

        @Override
        public boolean update(long copied) {
            // If the first update reports 0 bytes, lastUpdate stays 0 and the next update logs
            // again.
            if (lastUpdate==0 || (copied-lastUpdate)>1000000l) {
                logger.info(copied+"/"+filesize+" bytes copied");
                lastUpdate = copied;
            }
            return true;
        }
    }

    @Override
    public void notifyBeforeAborting() {
    }
    private final JobActivity activity;
    /**
     * Supplies clearBeforeCopy, conflictHandling and explicitModeMissingPathHandling, which
     * control clearing, name conflicts and missing selected paths.
     */
    protected MergeFolderRecipeParams params;

    private static final DKULogger logger = DKULogger.getLogger("dku.flow.recipe.executor.stream.merge_folder");
}

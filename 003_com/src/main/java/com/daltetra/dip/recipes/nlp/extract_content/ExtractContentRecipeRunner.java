/*
 * Runs the extract-content recipe, turning every document in the input managed folder into rows of
 * the output dataset and, optionally, assets in an "images" folder. init must run first to fetch
 * the job's auth context, and setPayload must run before run() because run reads the store flags
 * and update method from the payload. run resolves the inputs and outputs, then builds a rule
 * applier, a record manager and an indexer, and drives the shared folder-processing routine into a
 * dataset writer. finalCommit runs after run and reuses the record manager, indexer, dataset and
 * assets folder that run stored in fields.
 */
package com.daltetra.dip.recipes.nlp.extract_content;

import com.daltetra.dip.DKUApp;
import com.daltetra.dip.analysis.ml.MLPaths;
import com.daltetra.dip.connections.ConnectionsDAO;
import com.daltetra.dip.coremodel.Dataset;
import com.daltetra.dip.coremodel.SerializedRecipe;
import com.daltetra.dip.dao.DatasetsDAO;
import com.daltetra.dip.dataflow.JobActivity;
import com.daltetra.dip.dataflow.JobAuthCtxService;
import com.daltetra.dip.dataflow.RecipeRunnableSubgraph;
import com.daltetra.dip.dataflow.exec.FinalCommitable;
import com.daltetra.dip.dataflow.exec.FlowRunnable;
import com.daltetra.dip.dataflow.exec.RecipeRunnerWithPayload;
import com.daltetra.dip.dataflow.graph.FlowComputable;
import com.daltetra.dip.dataflow.graph.FlowManagedFolder;
import com.daltetra.dip.dataflow.graph.FlowRecipe;
import com.daltetra.dip.dataflow.jobrunner.JobContext;
import com.daltetra.dip.dataflow.utils.FlowJobUtils;
import com.daltetra.dip.docextraction.DocExtractionUtils;
import com.daltetra.dip.docextraction.ScannedPDFDetectionService;
import com.daltetra.dip.docextraction.ScreenshotterService;
import com.daltetra.dip.managedfolder.ManagedFolder;
import com.daltetra.dip.managedfolder.ManagedFolderDAO;
import com.daltetra.dip.recipes.InitializableAbortableRecipeRunner;
import com.daltetra.dip.recipes.RecipeRunner;
import com.daltetra.dip.recipes.nlp.common.EmbeddingRecipePayloadBaseParams;
import com.daltetra.dip.recipes.nlp.common.doc_extraction.DocExtractionIndexer;
import com.daltetra.dip.recipes.nlp.common.doc_extraction.DocExtractionOutputPartitioning;
import com.daltetra.dip.recipes.nlp.common.doc_extraction.DocExtractionRecipeRunner;
import com.daltetra.dip.recipes.nlp.common.doc_extraction.DocExtractionRecordManager;
import com.daltetra.dip.recipes.nlp.common.doc_extraction.DocExtractionRuleApplier;
import com.daltetra.dip.recipes.nlp.common.doc_extraction.IndexerComputationResult;
import com.daltetra.dip.security.AuthCtx;
import com.daltetra.dip.security.tickets.APITicketService;
import com.daltetra.dip.util.AutoDelete;
import com.daltetra.dip.utils.JSON;
import com.daltetra.dip.variables.VariablesService;

import java.io.File;
import java.util.List;
import java.util.Optional;
import java.util.Set;

import org.springframework.beans.factory.annotation.Autowired;

public class ExtractContentRecipeRunner implements DocExtractionRecipeRunner,
        InitializableAbortableRecipeRunner, RecipeRunner, FlowRunnable, RecipeRunnerWithPayload, FinalCommitable {
    /**
     * The auth context set here is used by the rule applier, the dataset writer, the indexer and
     * finalCommit.
     */
    public void init() throws Exception {
        authCtx = authCtxService.getAuthCtx();
    }

    @Autowired protected ManagedFolderDAO managedFolderDAO;
    @Autowired protected DatasetsDAO datasetsDAO;
    @Autowired protected JobAuthCtxService authCtxService;
    @Autowired protected ConnectionsDAO connectionsDAO;
    @Autowired protected APITicketService ticketService;
    @Autowired protected ScreenshotterService screenshotterService;
    @Autowired protected ScannedPDFDetectionService scannedPDFDetectionService;
    @Autowired protected VariablesService variablesService;

    /**
     * Stays null until setPayload is called, and run dereferences it without a null check.
     */
    protected ExtractContentRecipePayloadParams desc;

    public void setPayload(String payload) {
        this.desc = JSON.parse(payload, ExtractContentRecipePayloadParams.class);
    }

    protected final ExtractContentRecipeParams recipeParams;
    private JobActivity activity;
    private final RecipeRunnableSubgraph subgraph;
    private FlowRecipe recipe;
    private Dataset outputDataset;
    private ManagedFolder assetsOutputFolder;
    private DocExtractionRecordManager recordManager;
    private DocExtractionIndexer indexer;
    protected AuthCtx authCtx;

    /**
     * The subgraph is cast to RecipeRunnableSubgraph so that target partitions and targets with
     * roles can be reached. The recipe parameters are read once and kept for the whole run.
     */
    public ExtractContentRecipeRunner(JobActivity activity) {
        this.activity = activity;

        this.subgraph = (RecipeRunnableSubgraph)activity.getSubgraph();
        this.recipe = subgraph.getRecipe();
        this.recipeParams = recipe.getModel().getParamsAs(ExtractContentRecipeParams.class);
    }

    /**
     * Returns true when at least one output is bound to the given role.
     */
    protected final boolean hasRecipeOutput(String role) {
        List<SerializedRecipe.RecipeOutput> outputs = recipe.getModel().getOutputsForRole(role);
        return !outputs.isEmpty();
    }

    public void run() throws Exception {
        logger.info("Extract content recipe runner started");
        // Only the first output of role "main" is used. If there is none, an
        // IllegalArgumentException is thrown before any work starts.
        SerializedRecipe.RecipeOutput datasetRO = recipe.getModel().getOutputsForRole("main").stream().findFirst()
                .orElseThrow(() -> new IllegalArgumentException("Output dataset not found"));
        outputDataset = Dataset.fromSerialized(datasetsDAO.getMandatory(datasetRO.getLoc(recipe.getProjectKey())));

        SerializedRecipe.RecipeInput folderInput = recipe.getModel().getInputsForRole("main").stream().findFirst()
                .orElseThrow(() -> new IllegalArgumentException("Folder input not found"));
        ManagedFolder inputFolder = managedFolderDAO.getMandatory(folderInput.getLoc(recipe.getProjectKey()));
        // The same "main" input is looked up a second time among the recipe sources to get its
        // FlowComputable. The processing routine needs that computable, and it must be a managed
        // folder.
        FlowComputable folderAsFlowComputable = recipe.getSourcesWithRoles().stream()
                .filter(source -> source.role.equals("main")).findFirst()
                .orElseThrow(() -> new IllegalArgumentException("Folder input not found from recipe sources")).computable;
        if (folderAsFlowComputable.getType() != FlowComputable.FCType.MANAGED_FOLDER) {
            throw new IllegalStateException("Extract content recipe expects a folder as input");
        }

        Optional<SerializedRecipe.RecipeOutput> outputFolder = recipe.getModel().getOutputsForRole("images").stream().findFirst();
        ManagedFolder outfolder = null;
        // The prefix stays empty when there is no "images" output or when that folder is not
        // partitioned.
        String outputFolderPathPrefix = "";
        if (outputFolder.isPresent()) {
            SerializedRecipe.RecipeOutput imagesOutput = outputFolder.get();
            outfolder = managedFolderDAO.getMandatory(imagesOutput.getLoc(recipe.getProjectKey()));
            // Validate partitioning is consistent between the folder and the output dataset
            DocExtractionOutputPartitioning.MATCHING_OUTPUTS.checkPartitioningCompatibility(outputDataset.getPartitioningSchema(), outfolder.getPartitioningSchema());

            // For a partitioned assets folder, the flow target with role "images" whose folder
            // full id matches is found. Its target partition id is then resolved into the path
            // prefix under which assets are written for this run.
            if (outfolder.getPartitioningSchema().isPartitioned()) {
                String outputFolderFullId = outfolder.getFullId();
                FlowManagedFolder outputFlowFolder = (FlowManagedFolder) subgraph.getTargetsWithRoles().stream()
                        .filter(target -> "images".equals(target.role))
                        .map(target -> target.computable)
                        .filter(FlowManagedFolder.class::isInstance)
                        .map(FlowManagedFolder.class::cast)
                        .filter(target -> target.getManagedFolder().getFullId().equals(outputFolderFullId))
                        .findFirst()
                        .orElseThrow(() -> new IllegalArgumentException("Output managed folder not found from recipe targets"));
                String outputFolderPartitionId = subgraph.getTargetPartition(outputFlowFolder).id();
                outputFolderPathPrefix = DocExtractionUtils.resolvePrefix(outfolder, outputFolderPartitionId);
            }
        }

        DocExtractionRuleApplier ruleApplier = new ExtractContentRuleApplier(
                recipeParams,
                outfolder,
                screenshotterService,
                scannedPDFDetectionService,
                authCtx,
                recipe.getProjectKey(),
                ticketService,
                activity,
                outputFolderPathPrefix,
                desc.storeScreenshots,
                desc.storeImages,
                desc.storeTables,
                variablesService);

        // The per-dataset resources directory holds the record manager's state and is created with
        // restricted permissions. The record manager is keyed by the output dataset's target
        // partition, so each partition keeps its own records.
        File datasetResourcesFolder = DKUApp.getFile("dataset_resources", outputDataset.getProjectKey(), outputDataset.getName());
        MLPaths.createIfNeededFolderAndRestrictPermissions(datasetResourcesFolder);
        String outputPartitionId = subgraph.getTargetPartition(subgraph.getSingleTargetDatasetForRole("main")).id();
        recordManager = new DocExtractionRecordManager(datasetResourcesFolder, recipe.getProjectKey(), outputPartitionId);
        this.indexer = new DocExtractionIndexer(this.desc.vectorStoreUpdateMethod, recordManager);
        this.assetsOutputFolder = outfolder;

        // The temporary directory is removed when this block exits, whether it ends normally or
        // with an exception.
        try (AutoDelete outputTmpDir = FlowJobUtils.getTmpFolder("extract-content-recipe", "run")) {
            ExtractedDataDatasetWriter extractedDataWriter = new ExtractedDataDatasetWriter(datasetRO, outputDataset, outputTmpDir, authCtx, subgraph, activity, recipe.getProjectKey());
            IndexerComputationResult indexerResult;
            try {
                // The same indexing result feeds document processing, outdated-chunk removal and
                // the final record update.
                indexerResult = this.indexer.startIndexing();
                DocExtractionRecipeRunner.indexAndProcessDocumentsInFolder(
                        recipe.getProjectKey(),
                        inputFolder,
                        folderAsFlowComputable,
                        ruleApplier,
                        indexerResult,
                        indexer,
                        extractedDataWriter,
                        authCtx,
                        this.activity);
                // Outdated chunks are removed only when earlier documents exist and the mode is
                // not OVERWRITE. For example, with the default SMART_OVERWRITE and three known
                // documents, the chunk ids chosen by the indexer are handed to the writer. With
                // zero known documents, this step is skipped.
                if (indexerResult.getNbKnownDocuments() > 0 && EmbeddingRecipePayloadBaseParams.VectorStoreUpdateMethod.OVERWRITE != this.desc.vectorStoreUpdateMethod){
                    // Outdated chunks are only removed through the writer here; outdated partitions are handled in finalCommit
                    extractedDataWriter.handleOutdatedChunksUuids(indexer.getChunksIdsToDelete(indexerResult));
                }
            } catch (Exception e) {
                // Releases the temporary rows' writer without copying them to the output dataset.
                try {
                    extractedDataWriter.cancel();
                } catch (Exception cancelError) {
                    // A failure during cancel is attached to the original exception, so the first
                    // error is still the one that propagates.
                    e.addSuppressed(cancelError);
                }
                throw e;
            }
            // The writer is closed only on the success path. After that, records are updated and
            // outdated stored assets are cleaned, using the resources accumulated by the writer
            // and the current job id.
            extractedDataWriter.close();
            String runID = JobContext.getCurrentJobContext().jobId;
            this.indexer.updateRecordManagerAndCleanOutdatedStoredAssets(
                    indexerResult,
                    extractedDataWriter.processedDocumentResourcesAccumulator,
                    outfolder,
                    authCtx,
                    runID);
        }
    }

    /**
     * Nothing needs releasing before an abort.
     */
    public void notifyBeforeAborting() {}

    @Override
    public void finalCommit() throws Exception {
        Set<String> orphanedAssets = DocExtractionOutputPartitioning.removeOutdatedPartitionsEntriesFromRecordsManager(authCtx, outputDataset, this.recordManager);
        this.indexer.cleanStoredAssets(orphanedAssets, this.assetsOutputFolder, authCtx);
    }

}

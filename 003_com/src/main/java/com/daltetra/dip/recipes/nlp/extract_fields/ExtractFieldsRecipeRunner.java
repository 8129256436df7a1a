/*
 * Runs the extract-fields recipe over one managed folder. It first checks the VLM id, prompt and
 * extraction schema, then resolves the main input folder and output dataset and sets up a record
 * manager in the dataset's resources folder for the target partition. Each listed document goes
 * through ExtractFieldsProcessor, which works with a DocExtractionIndexer and writes rows through
 * ExtractedFieldsDatasetWriter. After the writer closes, the record manager receives the new
 * chunks, drops chunks of deleted documents, deduplicates if asked and stores the schema
 * fingerprint. Calls must go init, run, then finalCommit: run uses authCtx from init, and
 * finalCommit uses state that run sets.
 */
package com.daltetra.dip.recipes.nlp.extract_fields;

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
import com.daltetra.dip.dataflow.graph.FlowRecipe;
import com.daltetra.dip.dataflow.jobrunner.JobContext;
import com.daltetra.dip.dataflow.utils.FlowJobUtils;
import com.daltetra.dip.docextraction.ScreenshotterService;
import com.daltetra.dip.docextraction.common.InputRefs;
import com.daltetra.dip.managedfolder.ManagedFolder;
import com.daltetra.dip.managedfolder.ManagedFolderDAO;
import com.daltetra.dip.recipes.InitializableAbortableRecipeRunner;
import com.daltetra.dip.recipes.RecipeRunner;
import com.daltetra.dip.recipes.nlp.common.EmbeddingRecipePayloadBaseParams;
import com.daltetra.dip.recipes.nlp.common.doc_extraction.DocExtractionIndexer;
import com.daltetra.dip.recipes.nlp.common.doc_extraction.DocExtractionOutputPartitioning;
import com.daltetra.dip.recipes.nlp.common.doc_extraction.DocExtractionRecipeRunner;
import com.daltetra.dip.recipes.nlp.common.doc_extraction.DocExtractionRecordManager;
import com.daltetra.dip.recipes.nlp.common.doc_extraction.IndexerComputationResult;
import com.daltetra.dip.security.AuthCtx;
import com.daltetra.dip.security.tickets.APITicketService;
import com.daltetra.dip.util.AutoDelete;
import com.daltetra.dip.utils.DKULogger;
import com.daltetra.dip.utils.JSON;

import java.io.File;
import java.util.List;

import org.apache.commons.lang.StringUtils;
import org.springframework.beans.factory.annotation.Autowired;

public class ExtractFieldsRecipeRunner implements DocExtractionRecipeRunner, InitializableAbortableRecipeRunner, RecipeRunner, FlowRunnable, RecipeRunnerWithPayload, FinalCommitable {

    static DKULogger logger = DKULogger.getLogger("dku.recipes.nlp.extract_fields");

    @Autowired
    protected ConnectionsDAO connectionsDAO;

    @Autowired
    protected JobAuthCtxService authCtxService;

    @Autowired
    protected DatasetsDAO datasetsDAO;

    @Autowired
    protected ManagedFolderDAO managedFolderDAO;

    @Autowired
    protected ScreenshotterService screenshotterService;

    @Autowired
    protected APITicketService ticketService;

    protected JobActivity activity;
    protected FlowRecipe recipe;
    protected ExtractFieldsRecipePayloadParams desc;
    /**
     * These three are read once in the constructor; the last two come from the recipe model's
     * dkuProperties rather than its params.
     */
    protected final ExtractFieldsRecipeParams recipeParams;
    protected final boolean schemaCompatibilityEnhancer;
    protected final Integer maxPagesToProcess;

    protected InitializableAbortableRecipeRunner abortableRunner = null;
    /**
     * Set by init and then passed to the processor, the writer, the folder listing and the final
     * commit.
     */
    protected AuthCtx authCtx;

    private final RecipeRunnableSubgraph subgraph;
    /**
     * Both are assigned during run and read again by finalCommit, so calling finalCommit before
     * run would pass nulls.
     */
    private Dataset outputDataset;
    private DocExtractionRecordManager recordManager;

    /**
     * Assigned only at the end of a run that gets through all chunk updates, with the same value
     * stored as record metadata.
     */
    private String extractionSchemaFingerprint;

    /**
     * The cast requires the activity's subgraph to be a RecipeRunnableSubgraph, otherwise
     * construction fails with ClassCastException.
     */
    public ExtractFieldsRecipeRunner(JobActivity activity) {
        this.activity = activity;
        this.subgraph = (RecipeRunnableSubgraph) activity.getSubgraph();
        this.recipe = subgraph.getRecipe();
        this.recipeParams = recipe.getModel().getParamsAs(ExtractFieldsRecipeParams.class);
        this.schemaCompatibilityEnhancer = ExtractFieldsRecipeParams.getSchemaCompatibilityEnhancer(recipe.getModel().dkuProperties);
        this.maxPagesToProcess = ExtractFieldsRecipeParams.getMaxPagesToProcess(recipe.getModel().dkuProperties);
    }

    /**
     * Must be called before run, which hands authCtx to every collaborator.
     */
    @Override
    public void init() throws Exception {
        authCtx = authCtxService.getAuthCtx();
    }

    @Override
    public void setPayload(String payload) {
        this.desc = JSON.parse(payload, ExtractFieldsRecipePayloadParams.class);
    }

    /**
     * Maps the recipe's update method one to one onto the enum the indexer takes; being an
     * exhaustive switch expression with no default, it stops compiling if a constant is added to
     * the recipe enum without an arm here.
     */
    private EmbeddingRecipePayloadBaseParams.VectorStoreUpdateMethod mapUpdateMethod() {
        return switch (recipeParams.updateMethod) {
            case OVERWRITE -> EmbeddingRecipePayloadBaseParams.VectorStoreUpdateMethod.OVERWRITE;
            case APPEND -> EmbeddingRecipePayloadBaseParams.VectorStoreUpdateMethod.APPEND;
            case SMART_OVERWRITE -> EmbeddingRecipePayloadBaseParams.VectorStoreUpdateMethod.SMART_OVERWRITE;
            case SMART_APPEND -> EmbeddingRecipePayloadBaseParams.VectorStoreUpdateMethod.SMART_APPEND;
        };
    }

    @Override
    public void run() throws Exception {
        logger.info("Extract fields recipe runner started");

        // All three checks run before any input is touched; a vlmId equal to DSS_NO_SELECTION is
        // rejected exactly like a blank one.
        if (StringUtils.isBlank(recipeParams.vlmId) || "DSS_NO_SELECTION".equals(recipeParams.vlmId)) {
            throw new IllegalArgumentException("a VLM model is required");
        }
        if (StringUtils.isBlank(recipeParams.getEffectiveExtractionPrompt())) {
            throw new IllegalArgumentException("an Extraction prompt is required");
        }
        if (StringUtils.isBlank(recipeParams.extractionSchema)) {
            throw new IllegalArgumentException("an Extraction schema is required");
        }

        // GET INPUT
        FlowComputable folderAsFlowComputable = recipe.getSourcesWithRoles().stream()
                .filter(source -> source.role.equals("main"))
                .map(source -> source.computable)
                .findFirst()
                .orElseThrow(() -> new IllegalArgumentException("Folder input not found from recipe sources"));
        // Only the first source with role main is used, and it has to be a managed folder.
        if (folderAsFlowComputable.getType() != FlowComputable.FCType.MANAGED_FOLDER) {
            throw new IllegalStateException("Extract fields recipe expects a folder as input");
        }
        // The folder is resolved a second time through the serialized recipe inputs to get its
        // location in the recipe's project; a missing entry fails here.
        SerializedRecipe.RecipeInput inputFolderRef = recipe.getModel().getInputsForRole("main")
                .stream().findFirst().orElseThrow(() -> new IllegalArgumentException("Folder input not found"));
        ManagedFolder inputFolder = managedFolderDAO.getMandatory(inputFolderRef.getLoc(recipe.getProjectKey()));

        // PREPARE OUTPUT
        SerializedRecipe.RecipeOutput datasetRO = recipe.getModel().getOutputsForRole("main")
                .stream().findFirst().orElseThrow(() -> new IllegalArgumentException("Output dataset not found"));
        // Stored in a field because finalCommit needs the dataset too.
        outputDataset = Dataset.fromSerialized(datasetsDAO.getMandatory(datasetRO.getLoc(recipe.getProjectKey())));

        // RECORD MANAGER SETUP
        File datasetResourcesFolder = DKUApp.getFile("dataset_resources", outputDataset.getProjectKey(), outputDataset.getName());
        // The resources folder is created if absent before the record manager is pointed at it.
        MLPaths.createIfNeededFolderAndRestrictPermissions(datasetResourcesFolder);
        // The record manager is bound to the id of the partition being built for the main output.
        String outputPartitionId = subgraph.getTargetPartition(subgraph.getSingleTargetDatasetForRole("main")).id();
        recordManager = new DocExtractionRecordManager(datasetResourcesFolder, recipe.getProjectKey(), outputPartitionId);

        // INIT OUTPUT
        DocExtractionIndexer indexer = new DocExtractionIndexer(mapUpdateMethod(), recordManager, recipeParams.reExtractPartialDocuments);

        // SET UP EXTRACTOR
        ExtractFieldsProcessor processor = new ExtractFieldsProcessor(
                authCtx,
                recipe.getProjectKey(),
                activity,
                screenshotterService,
                ticketService,
                recipeParams,
                schemaCompatibilityEnhancer,
                maxPagesToProcess
        );

        // DO THE ACTUAL WORK
        try (AutoDelete outputTmpDir = FlowJobUtils.getTmpFolder("extract-fields-recipe", "run")) {
            // PREPARE FINAL OUTPUT
            String fieldPathSeparator = ExtractFieldsRecipeSchemaComputer.getFieldPathSeparator(recipe.getModel().dkuProperties);
            // The writer gets the same separator the schema computer reads from these recipe
            // properties, so written names and schema columns are built with one separator.
            ExtractedFieldsDatasetWriter extractedDataWriter = new ExtractedFieldsDatasetWriter(
                    datasetRO,
                    outputDataset,
                    outputTmpDir,
                    authCtx,
                    subgraph,
                    activity,
                    recipe.getProjectKey(),
                    recipeParams.extractionSchema,
                    recipeParams.expandArrayFields,
                    fieldPathSeparator
            );

            // PROCESS FILES
            IndexerComputationResult indexerResult;
            try {
                // The indexing result is created before the folder is listed; the same object is
                // passed to every document call and later read for deletions, deduplication and
                // the index time.
                indexerResult = indexer.startIndexing();
                List<InputRefs.ManagedFolderDocumentRefWithMetadata> inputDocuments = DocExtractionRecipeRunner.listFolderContent(recipe.getProjectKey(), inputFolder, folderAsFlowComputable, authCtx, activity);
                for (InputRefs.ManagedFolderDocumentRefWithMetadata document: inputDocuments) {
                    // Documents are processed sequentially in listing order; an exception from any
                    // one of them leaves the loop and reaches the catch below.
                    processor.handleLoadedDocument(document, indexer, indexerResult, extractedDataWriter);
                }
                // Called once after every document has been handled and before outdated chunks are
                // looked up.
                processor.onExtractionEnd(indexer, indexerResult);
                logger.info("Done loading supported input files: " + inputDocuments.stream().map(doc -> doc.documentRef.filePath).toList());
                // now that we know all the results, we can see if we have previous rows to delete
                if ((indexerResult.getNbKnownDocuments() > 0) && (ExtractFieldsRecipeParams.UpdateMethod.OVERWRITE != recipeParams.updateMethod)) {
                    extractedDataWriter.handleOutdatedChunksUuids(indexer.getChunksIdsToDelete(indexerResult));
                }
            } catch (Exception e) {
                // Releases the temporary rows' writer without copying them to the output dataset.
                try {
                    extractedDataWriter.cancel();
                } catch (Exception cancelError) {
                    // A failure while cancelling is attached as suppressed, so the extraction
                    // exception stays the one thrown.
                    e.addSuppressed(cancelError);
                }
                throw e;
            }
            // Reached only on success and still inside the resource block, so outputTmpDir is open
            // while the writer closes; no record update happens before this point.
            extractedDataWriter.close();
            // The current job id tags the chunks recorded for this run.
            String runID = JobContext.getCurrentJobContext().jobId;
            // Initialisation comes before any add, delete, deduplication or metadata call on the
            // record manager.
            recordManager.ensureInitialized();
            // The same index time stamps both the added and the deleted chunks.
            long indexTime = indexerResult.getIndexTime();
            recordManager.addNewChunksFromDocuments(extractedDataWriter.processedDocumentResourcesAccumulator, indexTime, runID);
            recordManager.deleteExistingChunksFromDocuments(indexerResult.getDocumentsToDelete(), indexTime);
            // Deduplication runs only when the indexer result requests it, after adds and deletes.
            if (indexerResult.shouldDeduplicate) {
                recordManager.removeDuplicatedChunks();
            }
            // record the fingerprint of the extraction schema used for this run
            extractionSchemaFingerprint = ExtractionSchemaFingerprinter.computeWholeSchemaFingerprint(recipeParams.extractionSchema);
            // A run that throws earlier never reaches this call, so the metadata is written only
            // after all chunk updates.
            recordManager.setMetadata("extract_fields.schema_hash.v1", extractionSchemaFingerprint);
        }
    }

    /**
     * Forwards the abort notice only when abortableRunner is non-null; otherwise nothing happens.
     */
    @Override
    public void notifyBeforeAborting() {
        if (abortableRunner != null) {
            abortableRunner.notifyBeforeAborting();
        }
    }

    /**
     * Prunes record-manager entries for outdated partitions of the output dataset, using
     * outputDataset and recordManager set by run.
     */
    @Override
    public void finalCommit() throws Exception {
        DocExtractionOutputPartitioning.removeOutdatedPartitionsEntriesFromRecordsManager(authCtx, outputDataset, recordManager);
    }
}

/*
 * Runs the embed-documents recipe: it resolves the knowledge-bank output, the input managed folder
 * and an optional metadata dataset, then passes each document through an EmbedDocumentsRuleApplier
 * that writes extracted chunks into an ExtractedDataJsonLFileWriter. A local Python kernel is
 * driven over a JavaBlockLink with JSON commands in a fixed order: START, an optional CLEAR_KB,
 * CHECK_EMBEDDING, UPDATE_KB and STOP. Each run creates a new version folder, seeded from the
 * previous version unless the vector store is cleared, and finishes by writing kb.json,
 * recipe_settings.json and kb_status.json into it. The payload in desc and the object loaded into
 * rk are changed step by step during run and read by the helper methods. setPayload must be called
 * before run, because run reads and changes desc.
 */
package com.daltetra.dip.recipes.nlp.embed_documents;

import com.daltetra.dip.DKUApp;
import com.daltetra.dip.analysis.ml.MLPaths;
import com.daltetra.dip.code.CodeEnvSelector;
import com.daltetra.dip.connections.AbstractSQLConnection;
import com.daltetra.dip.coremodel.Dataset;
import com.daltetra.dip.coremodel.SerializedRecipe;
import com.daltetra.dip.dao.DatasetsDAO;
import com.daltetra.dip.dao.GeneralSettingsDAO;
import com.daltetra.dip.dataflow.JobActivity;
import com.daltetra.dip.dataflow.RecipeRunnableSubgraph;
import com.daltetra.dip.dataflow.exec.CodeBasedRecipeDatasetInfoHelper;
import com.daltetra.dip.dataflow.exec.EnvironmentStash;
import com.daltetra.dip.dataflow.graph.FlowComputable;
import com.daltetra.dip.dataflow.jobrunner.JobContext;
import com.daltetra.dip.dataflow.utils.FlowJobUtils;
import com.daltetra.dip.datalayer.Column;
import com.daltetra.dip.datalayer.ColumnFactory;
import com.daltetra.dip.datalayer.ProcessorOutput;
import com.daltetra.dip.datalayer.Row;
import com.daltetra.dip.datalayer.RowFactory;
import com.daltetra.dip.datalayer.streamimpl.StreamColumnFactory;
import com.daltetra.dip.datalayer.streamimpl.StreamRowFactory;
import com.daltetra.dip.datasets.Type;
import com.daltetra.dip.datasets.UniversalSingleThreadPusher;
import com.daltetra.dip.docextraction.ScannedPDFDetectionService;
import com.daltetra.dip.docextraction.ScreenshotterService;
import com.daltetra.dip.docextraction.common.InputRefs;
import com.daltetra.dip.exceptions.CodedException;
import com.daltetra.dip.exceptions.DKUSecurityException;
import com.daltetra.dip.fs.FSPath;
import com.daltetra.dip.io.JavaBlockLink;
import com.daltetra.dip.io.LocalSimplePythonKernel;
import com.daltetra.dip.llm.EnrichedLLMStructuredRef;
import com.daltetra.dip.llm.LLMRefEnricherService;
import com.daltetra.dip.llm.retrieval.RetrievableKnowledge;
import com.daltetra.dip.managedfolder.ManagedFolder;
import com.daltetra.dip.managedfolder.ManagedFolderDAO;
import com.daltetra.dip.managedfolder.ManagedFolderHandler;
import com.daltetra.dip.recipes.nlp.common.EmbeddingRecipePayloadBaseParams;
import com.daltetra.dip.recipes.nlp.common.EmbeddingRecipeRunnerBase;
import com.daltetra.dip.recipes.nlp.common.doc_extraction.DocExtractionIndexer;
import com.daltetra.dip.recipes.nlp.common.doc_extraction.DocExtractionOutputPartitioning;
import com.daltetra.dip.recipes.nlp.common.doc_extraction.DocExtractionRecipeRunner;
import com.daltetra.dip.recipes.nlp.common.doc_extraction.DocExtractionRecordManager;
import com.daltetra.dip.recipes.nlp.common.doc_extraction.DocExtractionRuleApplier;
import com.daltetra.dip.recipes.nlp.common.doc_extraction.ExtractedDataWriter;
import com.daltetra.dip.recipes.nlp.common.doc_extraction.IndexerComputationResult;
import com.daltetra.dip.rpc.TicketBasedIntercomAPIClient;
import com.daltetra.dip.util.AutoDelete;
import com.daltetra.dip.utils.DKUFileUtils;
import com.daltetra.dip.utils.DKULogger;
import com.daltetra.dip.utils.ExceptionUtils;
import com.daltetra.dip.utils.JSON;
import com.daltetra.dip.variables.VariablesService;
import com.daltetra.dip.warnings.WarningsContext;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

import org.apache.commons.lang.StringUtils;
import org.springframework.beans.factory.annotation.Autowired;

/**
 * Overrides the base runner's hooks for payload parsing, ignored version files and the clear
 * decision, and implements DocExtractionRecipeRunner so that the shared folder-walking helper can
 * be used when no metadata dataset is given.
 */
public class EmbedDocumentsRecipeRunner extends EmbeddingRecipeRunnerBase implements DocExtractionRecipeRunner {

    @Autowired
    protected ManagedFolderDAO managedFolderDAO;

    @Autowired
    protected DatasetsDAO datasetsDAO;

    @Autowired
    protected LLMRefEnricherService llmRefEnricherService;

    @Autowired
    protected ScreenshotterService screenshotterService;

    @Autowired
    protected ScannedPDFDetectionService scannedPDFDetectionService;

    @Autowired
    protected VariablesService variablesService;

    /**
     * Null until setPayload runs. run changes metadataColumns, clearVectorStore, inferWithPandas,
     * knowledgeColumn and documentSplittingMode before START serializes it to the kernel and
     * before it is saved as recipe_settings.json.
     */
    protected EmbedDocumentsRecipePayloadParams desc;
    /**
     * Parsed once in the constructor from the recipe model and handed unchanged to the rule
     * applier.
     */
    protected final EmbedDocumentsRecipeParams recipeParams;

    /**
     * Recipe custom property key. When the property is absent,
     * shouldClearKnowledgeBankAfterSettingsChange reads it as true.
     */
    public static final String CLEAR_KB_ON_VECTOR_STORE_TYPE_CHANGE = "dku.embeddocuments.clearKnowledgeBaseOnVectorStoreTypeChange";

    /**
     * The subgraph is cast to RecipeRunnableSubgraph, so constructing this runner for any other
     * subgraph type fails with a ClassCastException.
     */
    public EmbedDocumentsRecipeRunner(JobActivity activity) {
        this.activity = activity;
        this.recipe = ((RecipeRunnableSubgraph) activity.getSubgraph()).getRecipe();
        this.recipeParams = recipe.getModel().getParamsAs(EmbedDocumentsRecipeParams.class);
    }

    @Override
    public void setPayload(String payload) {
        // Replaces desc. Later reads of desc in run and
        // shouldClearKnowledgeBankAfterSettingsChange see this parsed value.
        this.desc = JSON.parse(payload, EmbedDocumentsRecipePayloadParams.class);
    }

    @Override
    public EmbeddingRecipePayloadBaseParams parseRecipePayload(String payload) {
        // Returns a fresh object and leaves desc untouched.
        return JSON.parse(payload, EmbedDocumentsRecipePayloadParams.class);
    }

    @Override
    protected List<String> getIgnoredVersionFiles() {
        // kb.json, recipe_settings.json and kb_status.json are the files run and
        // updateKBStatusOnDisk write into every version folder.
        return Arrays.asList("kb.json", "recipe_settings.json",
                "version_info.json", "kb_status.json");
    }

    /**
     * Returns true only when the previous version has its record-manager cache, the current update
     * method can delete, and the vector store type changed while clearing is allowed. A missing
     * cache file goes to the base rule instead. For example, with canDelete true, the type
     * changed, the property set to false and desc.clearVectorStore true, the result is still true.
     */
    @Override
    protected boolean shouldClearKnowledgeBankAfterSettingsChange(RetrievableKnowledge currentRk,
                                                                  RetrievableKnowledge previousRk,
                                                                  EmbeddingRecipePayloadBaseParams currentDesc,
                                                                  EmbeddingRecipePayloadBaseParams previousDesc,
                                                                  File previousVersionFolder) {
        File previousRecordManagerFile = DKUApp.getFile(previousVersionFolder, "dss_record_manager_cache.sqlite");
        // A version folder without the sqlite cache is treated as incomplete, so the base rule for
        // the current update method decides.
        if (!previousRecordManagerFile.exists()) {
            logger.warn(String.format("Previous KB folder exists & contains the settings files, but does not contain the record manager file: %s missing in %s", "dss_record_manager_cache.sqlite", previousVersionFolder.getAbsolutePath()));
            return shouldClearKnowledgeBankIfPreviousVersionNotComplete(currentDesc.getVectorStoreUpdateMethod());
        }
        // Update methods that cannot delete never trigger a clear here, even when the store type
        // changed.
        if (!currentDesc.getVectorStoreUpdateMethod().canDelete) {
            return false;
        }

        // Objects.equals treats two null types as unchanged and a null against a set type as a
        // change.
        if (!Objects.equals(currentRk.vectorStoreType, previousRk.vectorStoreType)) {
            boolean allowedToClearKB = AbstractSQLConnection.CustomDatabaseProperty.toParams(recipe.getModel().dkuProperties).getBoolParam(CLEAR_KB_ON_VECTOR_STORE_TYPE_CHANGE, true);
            // Keeping the old store needs both the property set to false and no explicit clear
            // request in desc. If either one allows it, the bank is cleared.
            if (!allowedToClearKB && !desc.clearVectorStore) {
                logger.warn("Vector store type change detected but not clearing the Knowledge Bank because of recipe property: " + CLEAR_KB_ON_VECTOR_STORE_TYPE_CHANGE);
                return false;
            } else {
                logger.info("Clearing knowledge bank after settings change (vectorStoreType)");
                return true;
            }
        }
        return false;
    }

    @Override
    public EmbeddingRecipePayloadBaseParams getRecipeBaseDesc() {
        return desc;
    }

    /**
     * Streams the metadata dataset and resolves each row's path column in the input folder. Each
     * resolved file goes to the rule applier with its security tokens, the chosen metadata values
     * and the full row. Rows with a null path or an unresolvable file are skipped, so only dataset
     * rows that match a folder file are processed.
     */
    private void indexAndProcessDocumentsInBothDatasetAndFolder(
            Dataset dataset,
            ManagedFolder folder,
            DocExtractionRuleApplier ruleApplier,
            IndexerComputationResult indexerResult,
            DocExtractionIndexer indexer,
            ExtractedDataWriter extractedDataWriter
    ) throws Exception {

        // Checked before the folder handler is opened, so no dataset row is read when the path
        // column is unset.
        if (desc.filePathMetadataColumn == null) {
            throw new IOException("Select a path column from the input dataset to use it as a metadata dataset");
        }

        ColumnFactory scf = new StreamColumnFactory();
        RowFactory srf = new StreamRowFactory();

        Column pathColumn = scf.column(desc.filePathMetadataColumn);
        // Optional. Without it, every document gets null security tokens.
        Column securityColumn = desc.securityTokensColumn != null ? scf.column(desc.securityTokensColumn) : null;
        // Every schema column is captured so the rule applier receives the whole row as rowValues,
        // separately from the metadata subset.
        Set<Column> allDatasetColumns = dataset.getSchema().columns.stream()
                .map(schemaColumn -> scf.column(schemaColumn.getName())).collect(Collectors.toSet());
        // Stays null when no metadata columns are defined. The metadata map of each document is
        // then empty.
        Set<Column> metadataColumns = desc.userDefinedMetadataColumns != null
                ? desc.userDefinedMetadataColumns.stream().map(col -> scf.column(col.column)).collect(Collectors.toSet())
                : null;
        // Collects distinct resolved paths for the final log only. Two rows with the same path are
        // both handed to the rule applier but counted once here. Example: rows a, a, b, an
        // unresolvable c and a null path give 5 processed rows, 2 found files and 3
        // handleLoadedDocument calls.
        Set<String> filesInBothDatasetAndFolder = new HashSet<>();
        logger.info("Reading dataset & matching corresponding documents to recipe rules");

        // The folder handler stays open through push and onExtractionEnd and is closed when this
        // block exits.
        try (ManagedFolderHandler inputHandler = (ManagedFolderHandler) folder.buildHandler(authCtx)) {
            // Only emitRow does work. The memory, last-row and cancel callbacks are left empty.
            UniversalSingleThreadPusher threadPush = new UniversalSingleThreadPusher(authCtx, dataset, new ProcessorOutput() {

                @Override
                public void setMaxMemoryUsed(long size) {
                }

                @Override
                public void lastRowEmitted() throws Exception {
                }

                @Override
                public void emitRow(Row row) throws Exception {
                    String filePath = row.get(pathColumn);
                    // A null path is only logged and does not raise a recipe warning, unlike a
                    // path that fails to resolve.
                    if (filePath == null) {
                        logger.warn("Skipping dataset row. Path column `" + pathColumn.getName() + "` is empty in row: " + row);
                        return;
                    }

                    FSPath fsPath;
                    try {
                        fsPath = inputHandler.getFile(filePath);
                        // A null FSPath is turned into an IOException so that it follows the same
                        // warn-and-skip path as resolution errors.
                        if (fsPath == null) {
                            throw new IOException("Empty file handler");
                        }
                    } catch (IOException|DKUSecurityException| CodedException e) {
                        activity.warnContext.addWarning(WarningsContext.WarningType.DOCUMENT_PROCESSING_FAILED, "Document " + filePath + " failed to be processed and was skipped", logger);
                        return;
                    }

                    String securityTokens = securityColumn != null ? row.get(securityColumn) : null;

                    HashMap<String, String> metadataValues = new HashMap<String, String>();
                    if (metadataColumns != null) {
                        for( Column col : metadataColumns) {
                            metadataValues.put(col.getName(), row.get(col)); // Add dataset metadata
                        }
                    }

                    HashMap<String, String> rowValues = new HashMap<String, String>();
                    for (Column col : allDatasetColumns) {
                        rowValues.put(col.getName(), row.get(col)); // Add all values of the dataset row
                    }
                    // Added only after the file resolved, so the logged count reflects matched
                    // files and not dataset rows.
                    filesInBothDatasetAndFolder.add(filePath);

                    // The folder is referenced by its smart name relative to the recipe's project.
                    InputRefs.ManagedFolderDocumentRefWithMetadata document = new InputRefs.ManagedFolderDocumentRefWithMetadata(
                        new InputRefs.ManagedFolderDocumentRef(folder.getSmartName(recipe.getProjectKey()), fsPath),
                        securityTokens,
                        metadataValues
                    );
                    ruleApplier.handleLoadedDocument(document, rowValues, indexer, indexerResult, extractedDataWriter);
                }

                @Override
                public void cancel() throws Exception {
                }
            }, scf, srf, true);
            threadPush.push();
            // Called after push returns, so the rule applier sees the end of extraction only after
            // the dataset rows have been pushed.
            ruleApplier.onExtractionEnd(indexer, indexerResult);
            logger.info("Done loading input files: ( " + threadPush.getProcessedRowCount() +  " dataset rows, from which " + filesInBothDatasetAndFolder.size() + " correctly found in the input folder): " + filesInBothDatasetAndFolder);
        }
    }

    @SuppressWarnings("resource")
    @Override
    public void run() throws Exception {
        logger.info("Embed documents recipe runner started");

        // The first output in the knowledge_bank role is the target. A recipe without one fails
        // before any work.
        SerializedRecipe.RecipeOutput ro = recipe.getModel().getOutputsForRole("knowledge_bank").stream().findFirst().orElseThrow(() -> new IllegalArgumentException("Knowledge bank output not found"));
        rk = retrievableKnowledgeDAO.getMandatory(ro.getLoc(recipe.getProjectKey()));

        // Runs before any inputs are resolved, so a failing check stops the recipe early.
        checkKnowledgeBanksAllowed(rk);

        SerializedRecipe.RecipeInput ri = recipe.getModel().getInputsForRole("main").stream().findFirst().orElseThrow(() -> new IllegalArgumentException("Folder input not found"));
        ManagedFolder inputFolder = managedFolderDAO.getMandatory(ri.getLoc(recipe.getProjectKey()));

        Dataset inputDataset = null;
        // The metadata dataset is optional. When it is present, documents are driven by dataset
        // rows instead of by walking the folder.
        Optional<SerializedRecipe.RecipeInput> optionalRecipeInputDataset = recipe.getModel().getInputsForRole("metadata_dataset").stream().findFirst();
        if (optionalRecipeInputDataset.isPresent()){
            logger.info("Metadata Dataset is filled");
            SerializedRecipe.RecipeInput dataset_ri = optionalRecipeInputDataset.orElseThrow(() -> new IllegalArgumentException("Input metadata dataset not found"));
            inputDataset = Dataset.fromSerialized(datasetsDAO.getMandatory((dataset_ri).getLoc(recipe.getProjectKey())));
        }

        // Rebuilt on every run so that dku_file_path is always the first metadata column.
        // User-defined columns are appended only when a dataset exists.
        desc.metadataColumns = new ArrayList<>();
        desc.metadataColumns.add(new EmbeddingRecipePayloadBaseParams.MetadataColumn("dku_file_path"));

        // Analysed after dku_file_path is added but before user-defined columns are appended to
        // desc.metadataColumns.
        EmbedDocumentsMetadataAdditionWarningHelper.MetadataAdditionWarning metadataWarning = EmbedDocumentsMetadataAdditionWarningHelper.analyze(desc, rk);

        if (metadataWarning.shouldEmitRecipeWarning()) {
            activity.warnContext.addWarning(WarningsContext.WarningType.KB_UNSUPPORTED_NEW_METADATA, metadataWarning.message, logger);
        } else if (metadataWarning.shouldLogRuntimeWarning()) {
            logger.warn(metadataWarning.message);
        }
        // Rebuilt on every run so that schema entries from earlier runs do not accumulate.
        rk.metadataColumnsSchema = new ArrayList<>();
        // Only dataset schema columns whose names are among the user-defined ones become schema
        // fields, in schema order. A user-defined name missing from the schema still goes into
        // desc.metadataColumns but gets no field.
        if (inputDataset != null && !desc.userDefinedMetadataColumns.isEmpty()) {
            Set<String> userDefinedMetaColNames = desc.userDefinedMetadataColumns.stream().map(col -> col.column).collect(Collectors.toSet());
            desc.metadataColumns.addAll(desc.userDefinedMetadataColumns);
            rk.metadataColumnsSchema.addAll(inputDataset.getSchema().columns.stream()
                    .filter((sc) -> userDefinedMetaColNames.contains(sc.getName()))
                    .map(RetrievableKnowledge.Field::new).toList());
        }
        // Appended last in the schema even though it comes first in desc.metadataColumns.
        rk.metadataColumnsSchema.add(new RetrievableKnowledge.Field("dku_file_path", Type.STRING));

        String inputFolderId = ri.getLoc(recipe.getProjectKey()).getFullName();
        // Looked up by the folder's full name in the recipe sources. The later type check needs
        // this FlowComputable, and so does the folder-walking helper.
        FlowComputable folderAsFlowComputable = Optional.ofNullable(recipe.getSourcesMap().get(inputFolderId))
                .orElseThrow(() -> new IllegalArgumentException("Folder input not found from recipe sources"));

        if (folderAsFlowComputable.getType() != FlowComputable.FCType.MANAGED_FOLDER)
            throw new IllegalStateException("Embed documents recipe expects a folder as input");

        // The images output is optional. When it is absent, outfolder stays null and is passed as
        // null to the rule applier and to the final cleanup.
        Optional<SerializedRecipe.RecipeOutput> imageFolderOptionalOutput = recipe.getModel().getOutputsForRole("images").stream().findFirst();
        ManagedFolder outfolder = null;
        boolean needFolderUpdate = false;
        if (imageFolderOptionalOutput.isPresent()) {
            SerializedRecipe.RecipeOutput imageFolderRecipeOutput = imageFolderOptionalOutput.get();
            outfolder = managedFolderDAO.getMandatory(imageFolderRecipeOutput.getLoc(recipe.getProjectKey()));
            // Checked against a null input partitioning, so only output folders compatible with
            // the unpartitioned mode pass.
            DocExtractionOutputPartitioning.UNPARTITIONED_OUTPUT_FOLDER.checkPartitioningCompatibility(null, outfolder.getPartitioningSchema());
            // A changed output folder is applied in memory now. The server-side update waits for
            // needFolderUpdate after embedding has succeeded.
            if (!outfolder.getFullId().equals(rk.managedFolderId)){
                logger.warn("Output managed folder change detected from="+rk.managedFolderId+", to="+outfolder.getFullId()+", KB folder will be updated accordingly");
                rk.managedFolderId = outfolder.getFullId();
                needFolderUpdate = true;
            }
        }

        EnrichedLLMStructuredRef embeddingModelRef = llmRefEnricherService.getEnrichedLLMRef(rk.embeddingLLMId, authCtx, recipe.getProjectKey());
        DocExtractionRuleApplier ruleApplier = new EmbedDocumentsRuleApplier(recipeParams, embeddingModelRef, outfolder,
                screenshotterService, scannedPDFDetectionService, authCtx, recipe.getProjectKey(),
                ticketService, activity, variablesService);

        try (AutoDelete outputTmpDir = FlowJobUtils.getTmpFolder("embed-documents-recipe", "pyrun")) {
            File baseFolder = DKUApp.getFile("knowledge-banks", rk.projectKey, rk.id);
            MLPaths.createIfNeededFolderAndRestrictPermissions(baseFolder);

            // The OR keeps an explicit clear request. Otherwise the base runner decides from the
            // loaded knowledge bank.
            desc.clearVectorStore = desc.clearVectorStore || shouldClearKnowledgeBank(rk);
            desc.inferWithPandas = shouldLoadDatasetWithPandasInference();

            // The version folder is named after the current millisecond clock value, written as a
            // decimal string.
            String version = "" + System.currentTimeMillis();
            File rkFolder = DKUApp.getFile(baseFolder, "versions", version);

            Optional<CodeBasedRecipeDatasetInfoHelper.ConnectionLocationInfo> remoteVectorStoreConnectionInfo =  getRemoteVectorStoreConnectionInfo(authCtx, rk.connection);

            String envName =  new CodeEnvSelector().selectForPythonRecipe(recipe.getProjectKey(), rk.envSelection);
            logger.info("Run embed documents in code env " + StringUtils.defaultIfBlank(envName, "built-in"));
            MLPaths.createIfNeededFolderAndRestrictPermissions(rkFolder);
            // When not clearing, the previous version is copied in first, so the record manager
            // opened below sees earlier records and its sqlite cache.
            if (!desc.clearVectorStore) {
                copyPreviousVersionFolder(rk, rkFolder);
            }

            // Set before START, because START sends desc to the kernel and it is later saved as
            // recipe_settings.json.
            desc.knowledgeColumn = "DKU_GENERATED_EMBEDDING";
            desc.documentSplittingMode = EmbeddingRecipePayloadBaseParams.DocumentSplittingMode.NONE;  // splitting is already done by this recipe, there is no need to split again in the embed recipe

            // Its chunk and UUID files live under outputTmpDir, which exists only inside this try
            // block. UPDATE_KB must therefore be sent before the block ends.
            ExtractedDataJsonLFileWriter extractedDataWriter = new ExtractedDataJsonLFileWriter(outputTmpDir);
            DocExtractionIndexer indexer;
            IndexerComputationResult indexerResult;
            UpdateKBResponse embedResponse;

            // try-with-resources closes the kernel on success and on failure.
            try (LocalSimplePythonKernel kernel = new LocalSimplePythonKernel(authCtx, recipe.getProjectKey(),
                    GeneralSettingsDAO.CGrouppableProcessType.PYTHON_R_RECIPE, envName, "daltetra.llm.rag.embed_documents_recipe",
                    false, false, null, false, "embed-documents")) {

                Map<String, String> extraEnv = new HashMap<>();
                // Passed as extra environment. withExtraEnv is called before start so the kernel
                // process receives these values.
                extraEnv.put("DKUFLOW_SPEC", JSON.json(EnvironmentStash.buildNoAppendFlowSpec(activity, recipe.getProjectKey(), datasetsDAO)));
                // The connection info is added only when the base runner found a remote vector
                // store connection.
                remoteVectorStoreConnectionInfo.ifPresent(connectionLocationInfo -> extraEnv.put("DKU_KB_CONNECTION_INFO", JSON.json(connectionLocationInfo)));
                kernel.withExtraEnv(extraEnv);

                kernel.start();
                JavaBlockLink link = kernel.getLink();
                // START must come first because it tells the kernel the run folder and settings.
                // CLEAR_KB and CHECK_EMBEDDING follow, so a bad configuration fails before any
                // document is extracted.
                sendStartCommand(link, rkFolder);
                if (desc.clearVectorStore) {
                    sendClearKBCommand(link);
                }
                // Opened on the new version folder after the optional copy, so incremental updates
                // compare against the previous run's records.
                DocExtractionRecordManager recordManager = new DocExtractionRecordManager(rkFolder, recipe.getProjectKey());
                indexer = new DocExtractionIndexer(desc.vectorStoreUpdateMethod, recordManager);

                sendCheckEmbeddingCommand(link);

                // Must run before documents are processed, since its result is passed to the
                // applier and later used to find chunks to delete.
                indexerResult = indexer.startIndexing();

                if (inputDataset != null) {
                    indexAndProcessDocumentsInBothDatasetAndFolder(inputDataset, inputFolder, ruleApplier,
                            indexerResult, indexer, extractedDataWriter);
                } else {
                    DocExtractionRecipeRunner.indexAndProcessDocumentsInFolder(
                            recipe.getProjectKey(),
                            inputFolder,
                            folderAsFlowComputable,
                            ruleApplier,
                            indexerResult,
                            indexer,
                            extractedDataWriter,
                            authCtx,
                            activity);
                }
                // Chunks to delete can only be known after every document has been seen. They are
                // written to the delete file before UPDATE_KB reads it.
                extractedDataWriter.handleOutdatedChunksUuids(indexer.getChunksIdsToDelete(indexerResult));
                // Sends file paths rather than chunk contents. The kernel reads the three files
                // written during extraction.
                embedResponse = sendEmbedCommand(link, extractedDataWriter);
                sendStopCommand(link);
            } catch (Exception e) {
                logger.error("Error when running recipe: " + ExceptionUtils.getMessageWithCauses(e));
                throw new IOException("Error when running recipe:", e);
            }
            // The folder change is applied on the server only after embedding succeeded.
            if (needFolderUpdate) {
                updateManagedFolderId();
            }
            String runID = JobContext.getCurrentJobContext().jobId;
            // Records and stored assets are updated after the vector store update, tagged with the
            // current job id.
            indexer.updateRecordManagerAndCleanOutdatedStoredAssets(indexerResult, extractedDataWriter.processedDocumentResourcesAccumulator, outfolder,
                    authCtx, runID);

            // Taken from the kernel's response rather than computed in Java.
            rk.effectiveMetadataColumnsSchema = embedResponse.effectiveMetadataColumnsSchema;

            // kb.json is written before updateMetadataColsSchema runs, and recipe_settings.json
            // stores desc with all the changes made during this run.
            JSON.prettyToFile(rk, new File(rkFolder, "kb.json"));
            updateMetadataColsSchema(rk);
            JSON.prettyToFile(desc, new File(rkFolder, "recipe_settings.json"));
            updateKBVersionOnDisk(rk, rkFolder, version);
            // Written last. Its chunk and document counts are replaced from the record manager.
            updateKBStatusOnDisk(rkFolder, embedResponse.kbStatus);
        }
    }

    /**
     * Takes a single ticket secret and posts the new folder id to the local intercom endpoint. It
     * then saves the knowledge bank through the DAO inside the same try-with-resources.
     */
    private void updateManagedFolderId() throws IOException {
        String secret = ticketService.getSingleTicket().getSecret();
        try (TicketBasedIntercomAPIClient tClient = TicketBasedIntercomAPIClient.forLocalHost(secret)) {
            logger.info("Setting new managed folder " + rk.managedFolderId + " on knowledge bank " + rk.getFullId());
            tClient.postFormToJSON("/dip/api/tintercom/knowledge-bank/set-managed-folder", Void.class,
                    "knowledgeBankFullId", rk.getFullId(),
                    "managedFolderId", rk.managedFolderId
            );
            retrievableKnowledgeDAO.save(rk);
        }
    }

    /**
     * Opens a separate record manager on the version folder and overwrites nbChunks and
     * nbDocuments of the status returned by the kernel before writing it as pretty UTF-8 JSON.
     */
    private void updateKBStatusOnDisk(File rkFolder, RetrievableKnowledge.RetrievableKnowledgeStatus status) throws IOException {
        File statusFile = DKUApp.getFile(rkFolder, "kb_status.json");
        DocExtractionRecordManager recordManager = new DocExtractionRecordManager(rkFolder, recipe.getProjectKey());

        status.nbChunks = recordManager.getNumberOfChunks();
        status.nbDocuments = recordManager.getNumberOfDocuments();
        DKUFileUtils.writeFileUTF8(statusFile, JSON.pretty(status));
    }

    /**
     * Base of the commands sent to the kernel. Each subclass constructor sets type, which tells
     * the command kinds apart in the JSON.
     */
    private static class DocumentEmbeddingCommand {
        public String type;
    }

    private static class DocumentEmbeddingStartCommand extends DocumentEmbeddingCommand {
        /**
         * recipeSettings and knowledgeBankSettings carry pretty-printed JSON strings nested inside
         * the command, and runFolder is an absolute path.
         */
        public String recipeSettings;
        public String knowledgeBankSettings;
        public String runFolder;
        public DocumentEmbeddingStartCommand() {
            this.type = "START";
        }
    }

    private static class DocumentEmbeddingCheckEmbeddingCommand extends DocumentEmbeddingCommand {
        public DocumentEmbeddingCheckEmbeddingCommand() {
            this.type = "CHECK_EMBEDDING";
        }
    }

    private static class DocumentEmbeddingClearKBCommand extends DocumentEmbeddingCommand {
        public DocumentEmbeddingClearKBCommand() {
            this.type = "CLEAR_KB";
        }
    }

    private static class DocumentEmbeddingStopCommand extends DocumentEmbeddingCommand {
        public DocumentEmbeddingStopCommand() {
            this.type = "STOP";
        }
    }

    private static class DocumentEmbeddingUpdateKBCommand extends DocumentEmbeddingCommand {
        /**
         * Each field holds the absolute path of a file written by the extracted-data writer, not
         * the data itself.
         */
        public String chunksToAdd;
        public String chunksIdsToAdd;
        public String chunksIdsToDelete;

        public DocumentEmbeddingUpdateKBCommand() {
            this.type = "UPDATE_KB";
        }
    }

    enum ResponseType {
        SUCCESS,
        ERROR
    }

    /**
     * A response is treated as a failure only when type equals ERROR. A missing type is read as
     * success by the helpers below.
     */
    private static class DocumentEmbeddingResponse {
        public ResponseType type;
        public String message;
    }

    /**
     * Used only for UPDATE_KB. kbStatus is read without a null check after a successful embed.
     */
    private static class UpdateKBResponse extends DocumentEmbeddingResponse {
        public RetrievableKnowledge.RetrievableKnowledgeStatus kbStatus;
        public List<RetrievableKnowledge.Field> effectiveMetadataColumnsSchema;
    }

    /**
     * Sends the full current desc and the loaded knowledge bank, so every change to them must
     * happen before this call.
     */
    private void sendStartCommand(JavaBlockLink link, File rkFolder) throws IOException {
        DocumentEmbeddingStartCommand command = new DocumentEmbeddingStartCommand();
        command.recipeSettings = JSON.pretty(this.desc);
        command.knowledgeBankSettings = JSON.pretty(this.rk);
        command.runFolder = rkFolder.getAbsolutePath();

        DocumentEmbeddingResponse result;
        try {
            logger.info("Starting initialization of vector store");
            link.sendRequest(command);
            result = link.receiveJsonResponse(DocumentEmbeddingResponse.class);
        } catch (IOException e) {
            logger.error("Could not initialize vector store : " + ExceptionUtils.getMessageWithCauses(e));
            throw new IOException("Could not initialize vector store", e);
        }
        // Transport failures and ERROR replies both end in an IOException, which run wraps again.
        if (ResponseType.ERROR.equals(result.type)) {
            logger.error("Could not initialize vector store: " + result.message);
            throw new IOException("Could not initialize vector store:  " + result.message);
        }
    }

    /**
     * A failure here ends the run before indexing starts.
     */
    private void sendCheckEmbeddingCommand(JavaBlockLink link) throws IOException {
        DocumentEmbeddingCheckEmbeddingCommand command = new DocumentEmbeddingCheckEmbeddingCommand();
        DocumentEmbeddingResponse result;
        try {
            logger.info("Starting knowledge bank configuration check");
            link.sendRequest(command);
            result = link.receiveJsonResponse(DocumentEmbeddingResponse.class);
        } catch (IOException e) {
            logger.error("Knowledge bank configuration check failed: " + ExceptionUtils.getMessageWithCauses(e));
            throw new IOException("Knowledge bank configuration check failed", e);
        }
        if (ResponseType.ERROR.equals(result.type)) {
            logger.error("Knowledge bank configuration check failed: " + result.message);
            throw new IOException("Knowledge bank configuration check failed: " + result.message);
        }
        logger.info("Knowledge bank configuration checked with success");
    }

    /**
     * Sent only when desc.clearVectorStore is true, right after START.
     */
    private void sendClearKBCommand(JavaBlockLink link) throws IOException {
        DocumentEmbeddingClearKBCommand command = new DocumentEmbeddingClearKBCommand();
        DocumentEmbeddingResponse result;
        try {
            logger.info("Starting knowledge bank clear");
            link.sendRequest(command);
            result = link.receiveJsonResponse(DocumentEmbeddingResponse.class);
        } catch (IOException e) {
            logger.error("Knowledge bank clear failed: " + ExceptionUtils.getMessageWithCauses(e));
            throw new IOException("Knowledge bank clear failed", e);
        }
        if (ResponseType.ERROR.equals(result.type)) {
            logger.error("Knowledge bank clear failed: " + result.message);
            throw new IOException("Knowledge bank clear failed: " + result.message);
        }
        logger.info("Knowledge bank cleared with success");
    }

    /**
     * Returns the parsed response so that run can read the effective metadata schema and the KB
     * status from it.
     */
    private UpdateKBResponse sendEmbedCommand(JavaBlockLink link, ExtractedDataJsonLFileWriter genericExtractedDataWriter) throws IOException {
        DocumentEmbeddingUpdateKBCommand command = new DocumentEmbeddingUpdateKBCommand();
        command.chunksToAdd = genericExtractedDataWriter.toAddChunksContentFile.getAbsolutePath();
        command.chunksIdsToAdd = genericExtractedDataWriter.toAddChunksUuidsFile.getAbsolutePath();
        command.chunksIdsToDelete = genericExtractedDataWriter.toRemoveChunksUuidsFile.getAbsolutePath();

        UpdateKBResponse result;
        try {
            logger.info("Starting Embedding");
            link.sendRequest(command);
            result = link.receiveJsonResponse(UpdateKBResponse.class);
        } catch (IOException e) {
            logger.error("Embedding of extracted content failed: " + ExceptionUtils.getMessageWithCauses(e));
            throw new IOException("Embedding of extracted content failed", e);
        }
        if (ResponseType.ERROR.equals(result.type)) {
            logger.error("Embedding of extracted content failed: " + result.message);
            throw new IOException("Embedding of extracted content failed: " + result.message);
        }
        logger.info("Embedding successful. New KB size: " + result.kbStatus.fileSizeMb);
        return result;
    }

    /**
     * An ERROR reply is only logged and not thrown, so a failed stop does not fail a run whose
     * embedding already succeeded. Transport errors still throw.
     */
    private void sendStopCommand(JavaBlockLink link) throws IOException {
        DocumentEmbeddingStopCommand command = new DocumentEmbeddingStopCommand();
        logger.info("Stopping kernel");
        DocumentEmbeddingResponse result;
        try {
            link.sendRequest(command);
            result = link.receiveJsonResponse(DocumentEmbeddingResponse.class);
        } catch (IOException e) {
            logger.error("Could not stop kernel: " + ExceptionUtils.getMessageWithCauses(e));
            throw new IOException("Could not stop kernel", e);
        }
        if (ResponseType.ERROR.equals(result.type)) {
            logger.error("Could not stop kernel: " + result.message);
        } else {
            logger.info("Kernel stopped.");
        }
    }

    /**
     * Static and shared by all instances. It is set when the class loads, before any of the
     * methods above use it.
     */
    static DKULogger logger = DKULogger.getLogger("dku.recipes.nlp.embed_documents");

}

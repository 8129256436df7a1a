/*
 * Runs the RAG embedding recipe. It finds the knowledge bank output and the dataset input, decides
 * whether the existing vector store must be cleared, and creates a new timestamped version folder,
 * copying the previous version into it when that is allowed. It then runs a Python module in a
 * code env through an anonymous AbstractPythonRecipeRunner and records the new version. setPayload
 * must be called before run, because run writes decisions into desc and serializes it for the
 * Python side.
 */
package com.daltetra.dip.recipes.nlp.rag_embedding;

import com.daltetra.dip.DKUApp;
import com.daltetra.dip.analysis.ml.FullModelId;
import com.daltetra.dip.analysis.ml.MLPaths;
import com.daltetra.dip.code.CodeEnvSelector;
import com.daltetra.dip.containers.exec.ContainerExecRuntimeConfig;
import com.daltetra.dip.containers.exec.ContainerExecSelection;
import com.daltetra.dip.coremodel.Dataset;
import com.daltetra.dip.coremodel.SerializedDataset;
import com.daltetra.dip.coremodel.SerializedRecipe;
import com.daltetra.dip.dao.DatasetsDAO;
import com.daltetra.dip.dataflow.JobActivity;
import com.daltetra.dip.dataflow.RecipeRunnableSubgraph;
import com.daltetra.dip.dataflow.exec.AbstractPythonRecipeRunner;
import com.daltetra.dip.dataflow.exec.CodeBasedRecipeDatasetInfoHelper;
import com.daltetra.dip.dataflow.jobrunner.JobContext;
import com.daltetra.dip.dataflow.utils.FlowJobUtils;
import com.daltetra.dip.llm.retrieval.RetrievableKnowledge;
import com.daltetra.dip.llm.retrieval.RetrievableKnowledgeDAO;
import com.daltetra.dip.recipes.InitializableAbortableRecipeRunner;
import com.daltetra.dip.recipes.nlp.common.EmbeddingRecipePayloadBaseParams;
import com.daltetra.dip.recipes.nlp.common.EmbeddingRecipeRunnerBase;
import com.daltetra.dip.resourceusage.ComputeResourceUsageReportingService;
import com.daltetra.dip.security.impersonation.FilesystemACLUtils;
import com.daltetra.dip.server.SpringUtils;
import com.daltetra.dip.util.AutoDelete;
import com.daltetra.dip.utils.DKULogger;
import com.daltetra.dip.utils.JSON;

import java.io.File;
import java.util.Arrays;
import java.util.List;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

import org.apache.commons.lang.StringUtils;
import org.springframework.beans.factory.annotation.Autowired;

@SuppressWarnings("Duplicates")
public class RAGEmbeddingRecipeRunner extends EmbeddingRecipeRunnerBase {

    static DKULogger logger = DKULogger.getLogger("dku.recipes.nlp.rag_embedding");

    @Autowired
    protected DatasetsDAO datasetsDAO;

    @Autowired
    protected RetrievableKnowledgeDAO retrievableKnowledgeDAO;

    @Autowired
    protected ComputeResourceUsageReportingService cruReportingService;

    /**
     * Holds the payload from setPayload; run sets clearVectorStore and inferWithPandas on it
     * before it is written to recipe_settings.json.
     */
    protected RAGEmbeddingRecipePayloadParams desc;

    protected FullModelId outputFMI;

    /**
     * The cast assumes the activity's subgraph is a RecipeRunnableSubgraph; any other type fails
     * with ClassCastException.
     */
    public RAGEmbeddingRecipeRunner(JobActivity activity) {
        this.activity = activity;
        this.recipe = ((RecipeRunnableSubgraph) activity.getSubgraph()).getRecipe();
    }

    @Override
    public void setPayload(String payload) {
        desc = JSON.parse(payload, RAGEmbeddingRecipePayloadParams.class);
    }

    @Override
    public EmbeddingRecipePayloadBaseParams parseRecipePayload(String payload) {
        // Unlike setPayload, this parses without storing, so desc is left untouched.
        return JSON.parse(payload, RAGEmbeddingRecipePayloadParams.class);
    }

    @Override
    public EmbeddingRecipePayloadBaseParams getRecipeBaseDesc() {
        return desc;
    }

    @Override
    protected List<String> getIgnoredVersionFiles() {
        // kb.json and recipe_settings.json are the files run writes into each version folder, so
        // they are excluded from the version comparison.
        return Arrays.asList("kb.json", "recipe_settings.json", "version_info.json");
    }

    @Override
    protected boolean shouldClearKnowledgeBankAfterSettingsChange(RetrievableKnowledge currentRk, RetrievableKnowledge previousRk,
                                                                  EmbeddingRecipePayloadBaseParams currentDesc, EmbeddingRecipePayloadBaseParams previousDesc,
                                                                  File previousVersionFolder) {
        // Each check below can only switch the flag to true, so one incompatible change is enough
        // to force a clear.
        boolean doClear = false;

        // Only added metadata columns force a clear; removed ones do not. For example, previous
        // [a,b] and current [a] keeps the store, while current [a,c] clears it.
        List<String> previousMetadataCols = previousDesc.metadataColumns.stream().map(c -> c.column).toList();
        for (EmbeddingRecipePayloadBaseParams.MetadataColumn col : currentDesc.metadataColumns) {
            if (!previousMetadataCols.contains(col.column)) {
                doClear = true;
                break;
            }
        }
        // Moving from a non-smart to a smart update method clears, because smart updates rely on
        // state the old store was not built with.
        if (!previousDesc.getVectorStoreUpdateMethod().isSmart && currentDesc.getVectorStoreUpdateMethod().isSmart) {
            doClear = true;
        }
        // While the method stays smart, a difference between the knowledge bank's recorded source
        // id column and the payload's source id column forces a clear.
        if (previousDesc.getVectorStoreUpdateMethod().isSmart && currentDesc.getVectorStoreUpdateMethod().isSmart && !Objects.equals(currentRk.sourceIdColumn, currentDesc.sourceIdColumn)) {
            doClear = true;
        }

        if (!Objects.equals(previousDesc.knowledgeColumn, currentDesc.knowledgeColumn)) {
            doClear = true;
        }
        if (!Objects.equals(previousDesc.securityTokensColumn, currentDesc.securityTokensColumn)) {
            doClear = true;
        }
        // A change of vector store type only matters for smart updates; other methods rebuild or
        // append regardless.
        if (currentDesc.getVectorStoreUpdateMethod().isSmart && !Objects.equals(currentRk.vectorStoreType, previousRk.vectorStoreType)) {
            doClear = true;
        }
        // An embedding LLM change is ignored under OVERWRITE, since run skips copying the previous
        // version in that mode.
        if (currentDesc.getVectorStoreUpdateMethod() != EmbeddingRecipePayloadBaseParams.VectorStoreUpdateMethod.OVERWRITE
                && !Objects.equals(previousRk.embeddingLLMId, currentRk.embeddingLLMId)) {
            doClear = true;
        }
        // A change of splitting mode always clears; within CHARACTERS_BASED, any change of chunk
        // size or overlap also clears, because existing chunks no longer match.
        if (previousDesc.documentSplittingMode != currentDesc.documentSplittingMode) {
            doClear = true;
        } else if (previousDesc.documentSplittingMode == EmbeddingRecipePayloadBaseParams.DocumentSplittingMode.CHARACTERS_BASED
                && (previousDesc.chunkSizeCharacters != currentDesc.chunkSizeCharacters
                    || previousDesc.chunkOverlapCharacters != currentDesc.chunkOverlapCharacters)) {
            doClear = true;
        }

        if (previousRk.distanceMetric != currentRk.distanceMetric) {
            doClear = true;
        }

        // remote Milvus stores must also be cleared when the index type changes
        boolean isMilvusRemote = currentRk.vectorStoreType == RetrievableKnowledge.VectorStoreType.MILVUS_REMOTE && Objects.equals(currentRk.vectorStoreType, previousRk.vectorStoreType);

        // isMilvusRemote is true only when both the current and previous store types are
        // MILVUS_REMOTE, so a type switch is left to the earlier checks.
        if (isMilvusRemote && previousRk.vectorIndexType != currentRk.vectorIndexType) {
            doClear = true;
        }

        return doClear;
    }

    @Override
    public void run() throws Exception {
        logger.info("RAG Embedding recipe runner started");
        // Only the first knowledge_bank output is used; if there is none, an
        // IllegalArgumentException is thrown.
        SerializedRecipe.RecipeOutput ro = recipe.getModel().getOutputsForRole("knowledge_bank")
                .stream().findFirst()
                .orElseThrow(() -> new IllegalArgumentException("Knowledge bank output not found"));
        rk = retrievableKnowledgeDAO.getMandatory(ro.getLoc(recipe.getProjectKey()));

        // The permission check runs before any folder is created or data is read.
        checkKnowledgeBanksAllowed(this.rk);

        SerializedRecipe.RecipeInput ri = recipe.getModel().getInputsForRole("main")
                .stream().findFirst()
                .orElseThrow(() -> new IllegalArgumentException("dataset input not found"));
        SerializedDataset sd = datasetsDAO.getMandatory(ri.getLoc(recipe.getProjectKey()));
        Dataset dataset = Dataset.fromSerialized(sd);

        // create output folder
        File baseFolder = DKUApp.getFile("knowledge-banks", rk.projectKey, rk.id);
        MLPaths.createIfNeededFolderAndRestrictPermissions(baseFolder);

        // The clear decision is stored in desc so the Python module can read it from
        // recipe_settings.json.
        desc.clearVectorStore = shouldClearKnowledgeBank(rk);
        desc.inferWithPandas = shouldLoadDatasetWithPandasInference();

        // The version name is the current time in milliseconds, so two runs in the same
        // millisecond would share a folder.
        String version = System.currentTimeMillis() + "";
        File rkFolder = DKUApp.getFile(baseFolder, "versions", version);
        MLPaths.createIfNeededFolderAndRestrictPermissions(rkFolder);

        // save metadata schema
        Set<String> metadataCols = desc.metadataColumns.stream().map(c -> c.column).collect(Collectors.toSet());
        // Filters the dataset schema rather than the payload list, so dataset column order is kept
        // and metadata columns missing from the dataset are dropped silently.
        rk.metadataColumnsSchema = dataset.getSchema().columns.stream()
                .filter(c -> metadataCols.contains(c.getName()))
                .map(c -> new RetrievableKnowledge.Field(c))
                .collect(Collectors.toList());

        // reuse previous vector store unless it must be cleared or overwritten
        if (!desc.clearVectorStore && desc.vectorStoreUpdateMethod != EmbeddingRecipePayloadBaseParams.VectorStoreUpdateMethod.OVERWRITE) {
            // The previous version's files are copied into the new folder so the Python side can
            // update the existing store incrementally.
            copyPreviousVersionFolder(rk, rkFolder);
        }

        // Both are null, so the runner built below always takes the local branch guarded by
        // clusterContainerConfig == null.
        ContainerExecSelection containerSelection = null;
        ContainerExecRuntimeConfig clusterContainerConfig = null;

        // baseFolder is passed as oldIdFolder, which receives the filesystem ACL grant inside the
        // runner.
        InitializableAbortableRecipeRunner runner = createRunner(containerSelection, clusterContainerConfig, baseFolder, rkFolder, dataset.getFullName());
        SpringUtils.getInstance().autowire(runner);

        runner.init();
        // abortableRunner is set before run so an abort during execution can reach the Python
        // runner.
        abortableRunner = runner;
        runner.run();

        // These steps run only if the runner returned normally; an exception leaves the new
        // version unrecorded.
        updateMetadataColsSchema(rk);
        updateKBVersionOnDisk(rk, rkFolder, version);
    }

    private InitializableAbortableRecipeRunner createRunner(ContainerExecSelection containerSelection, ContainerExecRuntimeConfig clusterContainerConfig,
                                                            File oldIdFolder, File outFolder, String inputDatasetFullName)
            throws Exception {
        FlowJobUtils.getJobMadeDir("rag-embedding-recipe", "additional-logs");
        FlowJobUtils.getJobTouchedFile("rag-embedding-recipe", "python.log");

        // Resolved once here and captured by enrichModuleProcess, which passes it to the Python
        // process.
        Optional<CodeBasedRecipeDatasetInfoHelper.ConnectionLocationInfo> remoteVectorStoreConnectionInfo = getRemoteVectorStoreConnectionInfo(authCtx, rk.connection);
        JobContext.getCurrentActivitySummary().engineType = "DSS";

        return new AbstractPythonRecipeRunner(activity) {
            @Override
            public void init() throws Exception {
            }

            @Override
            public void run() throws Exception {
                FilesystemACLUtils.grantFSFullACLs(authCtxService.getAuthCtx(), projectKey, oldIdFolder);
                // A blank env name means the built-in environment, as the log line below shows.
                String envName = new CodeEnvSelector().selectForPythonRecipe(recipe.getProjectKey(), RAGEmbeddingRecipeRunner.this.rk.envSelection);
                RAGEmbeddingRecipeRunner.logger.info("Run embedding in code env " + StringUtils.defaultIfBlank(envName, "built-in"));
                // The temporary folder is deleted when the try block exits, whether or not the
                // module succeeds.
                try (final AutoDelete outputTmpDir = FlowJobUtils.getTmpFolder("rag-embedding-recipe", "pyrun")) {
                    if (clusterContainerConfig == null) {
                        // Both JSON files must exist before executeModule, which receives the
                        // version folder path and the dataset full name as arguments.
                        JSON.prettyToFile(RAGEmbeddingRecipeRunner.this.desc, new File(outFolder, "recipe_settings.json"));
                        JSON.prettyToFile(RAGEmbeddingRecipeRunner.this.rk, new File(outFolder, "kb.json"));
                        executeModule(envName, outputTmpDir, "daltetra.llm.rag.rag_embedding_recipe", false,
                                outFolder.getAbsolutePath(),
                                inputDatasetFullName
                        );
                    }
                }
            }

            @Override
            public void enrichModuleProcess(ProcessBuilder builder) {
                // The variable is set only when remote connection info exists, as the JSON form of
                // that info.
                remoteVectorStoreConnectionInfo.ifPresent(remoteVectorStoreConnectionInfoIfPresent -> {
                    builder.environment().put("DKU_KB_CONNECTION_INFO", JSON.json(remoteVectorStoreConnectionInfoIfPresent));
                });
            }
        };
    }

}

/*
 * Creates an embedding recipe that builds a knowledge bank from a dataset or from a managed folder
 * of documents, then by default runs that recipe and waits for it to finish. execute checks the
 * project write privilege, then calls createRecipe, which validates the source and the caller's
 * access to it, has the registered recipe creator build the recipe, and in DATASET mode rewrites
 * the recipe payload through configureDatasetEmbeddingPayload. The ids of the created knowledge
 * bank and of any managed folder output are read back from the saved recipe's outputs. The Result
 * built from them feeds the completion activity text, the list of created objects and the caller's
 * answer.
 */
package com.daltetra.dip.server.cobuild.tools.agentic;

import com.daltetra.dip.coremodel.Dataset;
import com.daltetra.dip.coremodel.SchemaColumn;
import com.daltetra.dip.coremodel.SerializedRecipe;
import com.daltetra.dip.dao.DatasetsDAO;
import com.daltetra.dip.dao.GeneralSettingsDAO;
import com.daltetra.dip.dao.RecipesDAO;
import com.daltetra.dip.dataflow.ComputableFromRefService;
import com.daltetra.dip.dataflow.JobState;
import com.daltetra.dip.dataflow.graph.FlowComputable;
import com.daltetra.dip.dataflow.jobrunner.status.EnhancedSerializedJobStatus;
import com.daltetra.dip.futures.FutureAborter;
import com.daltetra.dip.llm.retrieval.RetrievableKnowledge;
import com.daltetra.dip.managedfolder.ManagedFolderDAO;
import com.daltetra.dip.recipes.RecipeMeta;
import com.daltetra.dip.recipes.RecipeRegistry;
import com.daltetra.dip.recipes.common.RecipeCreator;
import com.daltetra.dip.recipes.nlp.common.EmbeddingRecipePayloadBaseParams;
import com.daltetra.dip.recipes.nlp.embed_documents.EmbedDocumentsRecipeMeta;
import com.daltetra.dip.recipes.nlp.rag_embedding.RAGEmbeddingRecipeMeta;
import com.daltetra.dip.recipes.nlp.rag_embedding.RAGEmbeddingRecipePayloadParams;
import com.daltetra.dip.security.Privileges;
import com.daltetra.dip.server.cobuild.CobuildPermissionGroups;
import com.daltetra.dip.server.cobuild.CobuildToolPermissionDefinition;
import com.daltetra.dip.server.cobuild.CobuildWt1Event;
import com.daltetra.dip.server.cobuild.protocol.CobuildTaggableObjectChange;
import com.daltetra.dip.server.cobuild.runtime.CobuildAbortHooks;
import com.daltetra.dip.server.cobuild.tools.CobuildTool;
import com.daltetra.dip.server.cobuild.utils.JsonSchemaDoc;
import com.daltetra.dip.server.recipes.GenericRecipesValidationService;
import com.daltetra.dip.server.recipes.RecipeSaveService;
import com.daltetra.dip.server.services.FlowExecutionService2;
import com.daltetra.dip.server.services.ITaggingService;
import com.daltetra.dip.server.services.ProjectsService;
import com.daltetra.dip.server.services.TaggableObjectsService;
import com.daltetra.dip.server.services.TransactionService;
import com.daltetra.dip.server.services.licensing.LimitsStatusComputer;
import com.daltetra.dip.transactions.ifaces.RWTransaction;
import com.daltetra.dip.transactions.ifaces.Transaction;
import com.daltetra.dip.util.AnyLoc;
import com.daltetra.dip.utils.JSON;
import com.google.common.base.Preconditions;
import com.google.gson.JsonObject;

import jakarta.validation.constraints.NotNull;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;
import java.util.function.Predicate;

import org.apache.commons.lang.StringUtils;
import org.jspecify.annotations.Nullable;
import org.springframework.beans.factory.annotation.Autowired;

public class CobuildCreateKnowledgeBankTool extends CobuildTool<CobuildCreateKnowledgeBankTool.Request, CobuildCreateKnowledgeBankTool.Result> {
    public static final String TOOL_NAME = "create_knowledge_bank";

    /**
     * Every recipe this tool creates uses this vector store type; it is passed to the recipe
     * creator by enum name in the creation data.
     */
    private static final RetrievableKnowledge.VectorStoreType VECTOR_STORE_TYPE = RetrievableKnowledge.VectorStoreType.CHROMA;

    public enum Mode {
        DATASET, DOCUMENTS
    }

    /**
     * Only DATASET mode reads textColumn; DOCUMENTS mode ignores it. A null runNow counts as true.
     */
    public record Request(
            @JsonSchemaDoc("Creation mode. Use DATASET to embed a dataset, or DOCUMENTS to embed a managed folder of documents.") @NotNull Mode mode,
            @JsonSchemaDoc("Dataset reference. Required when mode=DATASET.") @Nullable String datasetRef,
            @JsonSchemaDoc("Managed folder reference. Required when mode=DOCUMENTS.") @Nullable String managedFolderRef,
            @JsonSchemaDoc("User-readable name for the knowledge bank") @NotNull String knowledgeBankName,
            @JsonSchemaDoc("Dataset text column to embed. Required when mode=DATASET. All other dataset columns are stored as metadata.") @NotNull String textColumn,
            @JsonSchemaDoc("If true or omitted, run the recipe immediately after creation so the knowledge bank is built.") @Nullable Boolean runNow) {}

    /**
     * When the recipe is not run, jobId, jobStatus, error and errorDetails are all null. When it
     * runs and ends in DONE, only jobId is set among them. outputImageFolderId is null unless the
     * created recipe has a managed folder output.
     */
    public record Result(
        String recipeName,
        String recipeType,
        String knowledgeBankId,
        @Nullable String outputImageFolderId,
        boolean runNow,
        @Nullable String jobId,
        @Nullable String jobStatus,
        @Nullable String error,
        @Nullable String errorDetails) {}

    /**
     * Tool descriptor: it requires the WRITE_CONF project privilege plus a licensed profile that
     * may write project content, and each buildHandler call returns a new handler instance.
     */
    public static CobuildToolMeta<Request, Result> META = new CobuildToolMeta<>() {
        @Override
        public String toolName() {
            return TOOL_NAME;
        }

        @Override
        public String description() {
            return "Creates a knowledge bank from either a dataset or a managed folder of documents. Optionally immediately build it.";
        }

        @Override
        public Class<Request> requestClass() {
            return Request.class;
        }

        @Override
        public List<Privileges.ProjectLevelPrivilegeType> requiredProjectPrivileges() {
            return List.of(Privileges.ProjectLevelPrivilegeType.WRITE_CONF);
        }

        @Override
        public List<Predicate<LimitsStatusComputer.LicensedProfile>> requiredUserProfileCapabilities() {
            return List.of(
                    profile -> profile.mayWriteProjectContent
            );
        }

        @Override
        public CobuildToolPermissionDefinition getToolPermissionDefinition(@Nullable Request request) {
            // The permission group does not depend on the request, which may be null here.
            return CobuildPermissionGroups.definitionForGroup("edit_project");
        }

        @Override
        public CobuildTool<Request, Result> buildHandler() {
            return new CobuildCreateKnowledgeBankTool();
        }
    };

    @Autowired private TransactionService transactionService;
    @Autowired private DatasetsDAO datasetsDAO;
    @Autowired private ManagedFolderDAO managedFolderDAO;
    @Autowired private RecipesDAO recipesDAO;
    @Autowired private GenericRecipesValidationService genericRecipesValidationService;
    @Autowired private FlowExecutionService2 flowExecutionService;
    @Autowired private ComputableFromRefService computableFromRefService;
    @Autowired private GeneralSettingsDAO generalSettingsDAO;
    @Autowired private RecipeSaveService recipeSaveService;
    @Autowired private CobuildAbortHooks abortHooks;
    @Autowired private ProjectsService projectsService;

    @Override
    public Optional<LifecycleActivities<Result>> getLifecycleActivities(ToolExecutionContext context, Request request) {
        // The source location is resolved only to build the links in the activity descriptions;
        // the mode decides which reference from the request is resolved.
        AnyLoc sourceLoc = switch (request.mode()) {
            case DATASET -> resolveSmartItem(context, request.datasetRef());
            case DOCUMENTS -> resolveSmartItem(context, request.managedFolderRef());
        };
        // Each description pairs a translation key with a ready-made English markdown link, whose
        // target is written as TYPE:projectKey.id, and the name/value parameters for that key.
        String initialDescription = switch (request.mode()) {
            case DATASET -> translate(context,
                    "COBUILD.ACTIVITY.CREATE_KNOWLEDGE_BANK_FROM_DATASET.STARTED",
                    "**Creating** knowledge bank from dataset [%s](DATASET:%s.%s)".formatted(request.datasetRef(), sourceLoc.getProjectKey(), sourceLoc.getId()),
                    "dataset", request.datasetRef(),
                    "datasetProjectKey", sourceLoc.getProjectKey()
            );
            case DOCUMENTS -> translate(context,
                    "COBUILD.ACTIVITY.CREATE_KNOWLEDGE_BANK_FROM_MANAGED_FOLDER.STARTED",
                    "**Creating** knowledge bank from managed folder [%s](MANAGED_FOLDER:%s.%s)".formatted(request.managedFolderRef(), sourceLoc.getProjectKey(), sourceLoc.getId()),
                    "folder", request.managedFolderRef(),
                    "folderProjectKey", sourceLoc.getProjectKey()
            );
        };
        // The completion text links the knowledge bank under context.projectKey(), because the
        // recipe and its outputs are created in the current project, while the source link keeps
        // the source's own project key, which may differ.
        return createDescriptionLifecycle(
                initialDescription,
                result -> switch (request.mode()) {
                    case DATASET -> translate(context,
                            "COBUILD.ACTIVITY.CREATE_KNOWLEDGE_BANK_FROM_DATASET.COMPLETED",
                            "**Created** knowledge bank [%s](RETRIEVABLE_KNOWLEDGE:%s.%s) from dataset [%s](DATASET:%s.%s)"
                                    .formatted(result.knowledgeBankId(), context.projectKey(), result.knowledgeBankId(), request.datasetRef(), sourceLoc.getProjectKey(), sourceLoc.getId()),
                            "knowledgeBank", result.knowledgeBankId(),
                            "dataset", request.datasetRef(),
                            "datasetProjectKey", sourceLoc.getProjectKey(),
                            "projectKey", context.projectKey()
                    );
                    case DOCUMENTS -> translate(context,
                            "COBUILD.ACTIVITY.CREATE_KNOWLEDGE_BANK_FROM_MANAGED_FOLDER.COMPLETED",
                            "**Created** knowledge bank [%s](RETRIEVABLE_KNOWLEDGE:%s.%s) from managed folder [%s](MANAGED_FOLDER:%s.%s)"
                                    .formatted(result.knowledgeBankId(), context.projectKey(), result.knowledgeBankId(), request.managedFolderRef(), sourceLoc.getProjectKey(), sourceLoc.getId()),
                            "knowledgeBank", result.knowledgeBankId(),
                            "folder", request.managedFolderRef(),
                            "folderProjectKey", sourceLoc.getProjectKey(),
                            "projectKey", context.projectKey()
                    );
                });
    }

    @Override
    public List<CobuildTaggableObjectChange> getUpdatedObjects(ToolExecutionContext context, Result result) {
        // The recipe and the knowledge bank are always reported as created; the managed folder
        // only when createRecipe found one among the recipe outputs.
        List<CobuildTaggableObjectChange> changes = new ArrayList<>();
        changes.add(CobuildTaggableObjectChange.created(new TaggableObjectsService.TaggableObjectRef(context.projectKey(), ITaggingService.TaggableType.RECIPE, result.recipeName())));
        changes.add(CobuildTaggableObjectChange.created(new TaggableObjectsService.TaggableObjectRef(context.projectKey(), ITaggingService.TaggableType.RETRIEVABLE_KNOWLEDGE, result.knowledgeBankId())));
        if (result.outputImageFolderId() != null) {
            changes.add(CobuildTaggableObjectChange.created(new TaggableObjectsService.TaggableObjectRef(context.projectKey(), ITaggingService.TaggableType.MANAGED_FOLDER, result.outputImageFolderId())));
        }
        return changes;
    }

    @Override
    public CobuildWt1Event getWt1Event(ToolExecutionContext context, Request request, Result result) {
        return new CobuildWt1Event("cobuild-knowledge-bank-create");
    }

    @Override
    public Result execute(ToolExecutionContext context, Request request) throws Exception {
        // The privilege is checked inside a read transaction before anything is created, so a
        // denied call leaves the project unchanged.
        try (Transaction tx = transactionService.beginRead()) {
            projectsService.checkPerm(context.authCtx(), context.projectKey(), Privileges.ProjectLevelPrivilegeType.WRITE_CONF);
        }
        RecipeCreationResult creationResult = createRecipe(context, request);
        // Both null and true mean run now; only an explicit false skips the job and returns right
        // after creation.
        boolean runNow = request.runNow() == null || request.runNow();
        if (!runNow) {
            return new Result(creationResult.recipeName, creationResult.recipeType, creationResult.knowledgeBankId, creationResult.imageFolderId, false, null, null, null, null);
        }
        // The recipe is launched alone, with an empty JSON object passed as the extra options, and
        // the returned jobId is what the code below waits on.
        GenericRecipesValidationService.RunRecipeFromUIResult runResult =
                genericRecipesValidationService.runRecipeFromUI_NT(context.authCtx(), context.projectKey(), creationResult.recipeName,
                        GenericRecipesValidationService.RunRecipeFromUIMode.RUN_RECIPE_ONLY, new JsonObject(), true);
        // The abort hook ties this tool call to the flow job while the code waits, and
        // try-with-resources removes it once waiting ends or throws.
        try (FutureAborter.AutoCloseableAbortHook abortHook = abortHooks.pushFlowJobHook(context, runResult.jobId)) {
            EnhancedSerializedJobStatus status = flowExecutionService.waitUntilFinished_NT(context.projectKey(), runResult.jobId);
            // Only DONE counts as success; any other final state is reported by name, together
            // with the job's error message and its error serialized as JSON.
            boolean success = status.baseStatus.state == JobState.DONE;
            return new Result(creationResult.recipeName, creationResult.recipeType, creationResult.knowledgeBankId, creationResult.imageFolderId, true,
                    runResult.jobId,
                    success ? null : status.baseStatus.state.toString(),
                    success ? null : status.errorMessage,
                    success ? null : JSON.json(status.error)
            );
        }
    }

    /**
     * The default embedding model id is fetched first, so the same model is put into the creation
     * data whichever mode the request chooses.
     */
    private RecipeCreationResult createRecipe(ToolExecutionContext context, Request request) throws Exception {
        String embeddingModelId = CobuildAgenticToolsUtils.getMandatoryDefaultEmbeddingLLMId(generalSettingsDAO.getUnsafeAutoTXN());
        SerializedRecipe recipe = new SerializedRecipe();
        recipe.projectKey = context.projectKey();
        switch (request.mode()) {
            case DATASET -> {
                // textColumn is checked here as well, because configureDatasetEmbeddingPayload
                // needs it once the recipe already exists.
                if (request.datasetRef == null || request.textColumn == null) {
                    throw new IllegalArgumentException("datasetRef and textColumn are required when mode=DATASET");
                }
                // The reference is resolved relative to the current project, so it may point into
                // another project. Access is checked and the dataset is loaded before any recipe
                // exists, so an unknown or forbidden dataset fails with nothing created.
                try (Transaction tx = transactionService.beginRead()) {
                    AnyLoc loc = AnyLoc.resolveSmart(context.projectKey(), request.datasetRef);
                    projectsService.failIfNoDatasetReadUseAccess(context.authCtx(), loc, context.projectKey());
                    datasetsDAO.getMandatoryUnsafe(loc);
                }
                recipe.type = RAGEmbeddingRecipeMeta.META.getType();
                // The proposed name turns dots into underscores, so "OTHER.customers" gives
                // "embed_OTHER_customers" and "customers" gives "embed_customers". Later steps use
                // creationResult.id as the recipe's name, not this value.
                recipe.name = "embed_" + request.datasetRef.replace(".", "_");
                recipe.addInput("main", request.datasetRef);
            }
            case DOCUMENTS -> {
                if (request.managedFolderRef == null) {
                    throw new IllegalArgumentException("managedFolderRef is required when mode=DOCUMENTS");
                }
                // The managed folder gets the same checks as a dataset: resolution against the
                // current project, a read/use access check, then a load, all before anything is
                // created.
                try (Transaction tx = transactionService.beginRead()) {
                    AnyLoc loc = AnyLoc.resolveSmart(context.projectKey(), request.managedFolderRef);
                    projectsService.failIfNoManagedFolderReadUseAccess(context.authCtx(), loc, context.projectKey());
                    managedFolderDAO.getMandatoryUnsafe(loc);
                }
                recipe.type = EmbedDocumentsRecipeMeta.META.getType();
                recipe.name = "embed_" + request.managedFolderRef.replace(".", "_");
                recipe.addInput("main", request.managedFolderRef);
            }
            // Reached only if Mode gains a value that has no case above.
            default -> {
                throw new IllegalStateException("Unexpected value: " + request.mode);
            }
        }
        // These three properties are the only creation data passed to the recipe creator: the
        // knowledge bank's display name, the embedding model, and the vector store type.
        JsonObject creationData = new JsonObject();
        creationData.addProperty("outputRetrievableKnowledgeName", request.knowledgeBankName);
        creationData.addProperty("embeddingLLMId", embeddingModelId);
        creationData.addProperty("vectorStoreType", VECTOR_STORE_TYPE.name());
        // The registry entry is chosen by the type set in the switch above, so each mode uses its
        // own recipe creator.
        RecipeMeta meta = RecipeRegistry.getMeta(recipe.type);
        RecipeCreator creator = meta.buildCreator(context.authCtx());
        // The assert runs only when assertions are enabled; otherwise a null creator fails with a
        // NullPointerException on the next call.
        assert (creator != null);
        RecipeCreator.CreationResult creationResult;
        // Any creation failure is rethrown as IllegalArgumentException, with the original
        // exception kept as the cause.
        try {
            creationResult = creator.create_NT(recipe, creationData);
        } catch (Exception e) {
            throw new IllegalArgumentException("Failed to create embedding recipe", e);
        }
        // Dataset recipes still need their text and metadata columns after creation, and these are
        // set in a separate write transaction.
        if (request.mode() == Mode.DATASET) {
            configureDatasetEmbeddingPayload(context, creationResult.id, request.textColumn());
        }
        RecipeCreationResult ret = new RecipeCreationResult();
        ret.recipeName = creationResult.id;
        ret.recipeType = recipe.type;
        // The created recipe is reloaded to read its outputs. A managed folder output becomes
        // imageFolderId, a retrievable knowledge output becomes knowledgeBankId, and any other
        // output is ignored. If two outputs share a kind, the last one wins. If no output matches
        // a kind, that field stays null.
        try (Transaction tx = transactionService.beginRead()) {
            SerializedRecipe createdRecipe = recipesDAO.getMandatory(context.projectKey(), creationResult.id);
            for (SerializedRecipe.RecipeOutput output : createdRecipe.getFlatOutputs()) {
                FlowComputable computable = computableFromRefService.get(context.projectKey(), output.ref);
                if (computable.getType() == FlowComputable.FCType.MANAGED_FOLDER) {
                    ret.imageFolderId = output.ref;
                } else if (computable.getType().toTaggableType() == ITaggingService.TaggableType.RETRIEVABLE_KNOWLEDGE) {
                    ret.knowledgeBankId = output.ref;
                }
            }
        }
        return ret;
    }

    /**
     * The recipe is updated in a write transaction opened as the logged-in user. Its main input
     * locates the dataset, which may belong to another project. The named column must exist in
     * that dataset's schema. Columns are then written onto the existing payload, so the creator's
     * other payload settings are kept.
     */
    private void configureDatasetEmbeddingPayload(ToolExecutionContext context, String recipeName, String textColumn) throws Exception {
        try (RWTransaction tx = transactionService.beginWriteAsLoggedInUser(context.authCtx())) {
            SerializedRecipe recipe = recipesDAO.getMandatory(context.projectKey(), recipeName);
            SerializedRecipe.RecipeInput mainInput = recipe.getInputsForRole("main").stream()
                    .findFirst()
                    .orElseThrow(() -> new IllegalArgumentException("Dataset embedding recipe is missing its main input"));
            Dataset dataset = Dataset.fromSerialized(datasetsDAO.getMandatory(mainInput.getLoc(context.projectKey())));
            // Preconditions.checkArgument throws IllegalArgumentException with the %s placeholders
            // filled, so a missing column aborts before anything is saved.
            Preconditions.checkArgument(dataset.getSchema().getColumn(textColumn) != null,
                    "Column '%s' not found in dataset '%s'", textColumn, mainInput.ref);

            // A null or blank stored payload is parsed as "{}", which yields default parameters
            // instead of a parse failure.
            RAGEmbeddingRecipePayloadParams payload = JSON.parse(
                    StringUtils.defaultIfBlank(recipesDAO.getPayloadOrNull(context.projectKey(), recipeName), "{}"),
                    RAGEmbeddingRecipePayloadParams.class
            );
            payload.knowledgeColumn = textColumn;
            // Every schema column except the text column becomes metadata, in schema order. For
            // columns id, title, body with textColumn "body", the metadata columns are id and
            // title.
            payload.metadataColumns = dataset.getSchema().columns.stream()
                    .map(SchemaColumn::getName)
                    .filter(columnName -> !StringUtils.equals(columnName, textColumn))
                    .map(EmbeddingRecipePayloadBaseParams.MetadataColumn::new)
                    .toList();
            // The recipe and its new payload are saved inside the open transaction, and commit
            // makes them durable. Without the commit, the column settings would not be persisted.
            recipeSaveService.save(context.authCtx(), context.projectKey(), recipe, JSON.pretty(payload));
            tx.commit("configured embedding columns for recipe %s".formatted(recipeName));
        }
    }

    /**
     * Mutable holder filled by createRecipe. imageFolderId and knowledgeBankId stay null when no
     * output of that kind exists, and execute copies them into Result unchanged.
     */
    private static class RecipeCreationResult {
        String recipeName;
        String recipeType;
        String imageFolderId;
        String knowledgeBankId;
    }
}

/*
 * Renames one object in the current project on behalf of the cobuild tool framework, picking a
 * rename path from the requested object type. `execute` sends datasets, recipes and Jupyter
 * notebooks to dedicated services whose identifier is the name itself. Saved models, evaluation
 * stores, managed folders and labeling tasks go through their own CRUD services via `renameByRef`.
 * Most other types are loaded as taggable objects, have a name field set by a lambda, and are
 * saved via `renameByObject`. Every path returns a `Result` holding the old and new names, which
 * `getUpdatedObjects` and the completion message read afterwards.
 */
package com.daltetra.dip.server.cobuild.tools;

import com.daltetra.dip.agentreview.AgentReview;
import com.daltetra.dip.agents.skills.AgentSkill;
import com.daltetra.dip.agents.tools.AgentTool;
import com.daltetra.dip.analysis.coreservices.flow.SavedModelsCRUDService;
import com.daltetra.dip.analysis.model.core.AnalysisCoreParams;
import com.daltetra.dip.codestudio.object.CodeStudioObject;
import com.daltetra.dip.coremodel.Dataset;
import com.daltetra.dip.coremodel.Zone;
import com.daltetra.dip.dao.DatasetsDAO;
import com.daltetra.dip.dao.RecipesDAO;
import com.daltetra.dip.dashboards.model.Dashboard;
import com.daltetra.dip.dashboards.model.Insight;
import com.daltetra.dip.datasets.DatasetUtils;
import com.daltetra.dip.eda.worksheets.models.Worksheet;
import com.daltetra.dip.labeling.LabelingTasksCRUDService;
import com.daltetra.dip.llm.promptstudio.PromptStudio;
import com.daltetra.dip.llm.retrieval.RetrievableKnowledge;
import com.daltetra.dip.managedfolder.ManagedFoldersService;
import com.daltetra.dip.mec.ModelComparison;
import com.daltetra.dip.mec.ModelEvaluationStoresCRUDService;
import com.daltetra.dip.reports.Report;
import com.daltetra.dip.scheduler.scenarios.Scenario;
import com.daltetra.dip.searchnotebooks.SearchNotebook;
import com.daltetra.dip.security.AuthCtx;
import com.daltetra.dip.security.Privileges;
import com.daltetra.dip.semanticmodels.SemanticModel;
import com.daltetra.dip.server.cobuild.CobuildPermissionGroups;
import com.daltetra.dip.server.cobuild.CobuildToolPermissionDefinition;
import com.daltetra.dip.server.cobuild.CobuildWt1Event;
import com.daltetra.dip.server.cobuild.protocol.CobuildTaggableObjectChange;
import com.daltetra.dip.server.cobuild.utils.JsonSchemaDoc;
import com.daltetra.dip.server.datasets.DatasetAccessService;
import com.daltetra.dip.server.datasets.DatasetRenameService;
import com.daltetra.dip.server.recipes.RecipeSaveService;
import com.daltetra.dip.server.services.ITaggingService;
import com.daltetra.dip.server.services.JupyterService;
import com.daltetra.dip.server.services.ProjectsService;
import com.daltetra.dip.server.services.TaggableObjectsReadService;
import com.daltetra.dip.server.services.TaggableObjectsSaveService;
import com.daltetra.dip.server.services.TaggableObjectsService;
import com.daltetra.dip.server.services.TransactionService;
import com.daltetra.dip.server.services.licensing.LimitsStatusComputer;
import com.daltetra.dip.sqlnotebooks.SQLNotebook;
import com.daltetra.dip.transactions.ifaces.RWTransaction;
import com.daltetra.dip.transactions.ifaces.Transaction;
import com.daltetra.dip.util.AnyLoc;
import com.daltetra.dip.webapps.WebApp;
import com.daltetra.dip.wikis.Article;

import jakarta.validation.constraints.NotBlank;
import jakarta.validation.constraints.NotNull;
import jakarta.validation.constraints.Pattern;

import java.util.List;
import java.util.Optional;
import java.util.function.Predicate;

import javax.annotation.Nullable;

import org.springframework.beans.factory.annotation.Autowired;

/**
 * Tool handler parameterised by its request and result records; the static `META` describes the
 * tool to the framework and creates fresh handler instances, and the annotated service fields are
 * wired by Spring.
 */
public class CobuildRenameObjectTool extends CobuildTool<CobuildRenameObjectTool.Request, CobuildRenameObjectTool.Result> {
    /**
     * Input of the tool, constrained by Jakarta validation: the type is required and both strings
     * must be non-blank. The pattern on `objectId` rejects any dot, so a project-qualified id such
     * as "OTHER.sales" fails with "Cannot rename a foreign object" and only objects of the current
     * project can be targeted.
     */
    public record Request(
            @JsonSchemaDoc("Type of the object to rename.")
            @NotNull
            ITaggingService.TaggableType objectType,

            @JsonSchemaDoc("Identifier of the object to rename. For DATASET, RECIPE and JUPYTER_NOTEBOOK, identifier is the name.")
            @NotBlank
            @Pattern(regexp = "^[^.]*$", message = "Cannot rename a foreign object")
            String objectId,

            @JsonSchemaDoc("New name for the object. DATASET and RECIPE only allows alphanumeric characters, underscores and hyphens." +
                    " JUPYTER_NOTEBOOK allows any character but `#.*/\\\\:%`." +
                    " Other types allow any character")
            @NotBlank
            String newName
    ) {}

    /**
     * Output of a rename. For DATASET, RECIPE and JUPYTER_NOTEBOOK `objectId` is the new name,
     * because the identifier is the name; for other types it is the unchanged request id.
     * `currentName` is the display name read before renaming.
     */
    public record Result(
            ITaggingService.TaggableType objectType,
            String objectId,
            String currentName,
            String newName
    ) {}

    /**
     * Tool metadata: name, description, request class, required privileges and capabilities,
     * permission group, and a factory that builds a new handler on each call.
     */
    public final static CobuildToolMeta<Request, Result> META = new CobuildToolMeta<Request, Result>() {
        @Override
        public String toolName() {
            return TOOL_NAME;
        }

        @Override
        public String description() {
            return "Renames a Daltetra object.Do not use this mid-build as a recovery tactic for a failed Flow plan: "
                    + "prefer deleting failed recipes and recreating fresh output datasets instead of renaming existing datasets or recipes to repurpose them.";
        }

        @Override
        public Class<Request> requestClass() {
            return Request.class;
        }

        @Override
        public List<Privileges.ProjectLevelPrivilegeType> requiredProjectPrivileges() {
            // Caller must hold WRITE_CONF on the project; each rename path also checks this itself
            // inside its transaction.
            return List.of(Privileges.ProjectLevelPrivilegeType.WRITE_CONF);
        }

        @Override
        public List<Predicate<LimitsStatusComputer.LicensedProfile>> requiredUserProfileCapabilities() {
            // The licensed profile must allow writing project content; the predicate is tested
            // against the caller's profile.
            return List.of(p -> p.mayWriteProjectContent);
        }

        @Override
        public CobuildToolPermissionDefinition getToolPermissionDefinition(@Nullable Request request) {
            // The permission definition is the same "edit_project" group whatever the request, so
            // the nullable request is ignored.
            return CobuildPermissionGroups.definitionForGroup("edit_project");
        }

        @Override
        public CobuildTool<Request, Result> buildHandler() {
            return new CobuildRenameObjectTool();
        }
    };

    /**
     * A literal-initialised static final String is a compile-time constant, so `META.toolName()`
     * sees this value even though `META` is declared above it.
     */
    private final static String TOOL_NAME = "rename_object";

    @Autowired
    private TransactionService transactionService;
    @Autowired
    private ProjectsService projectsService;
    @Autowired
    private DatasetAccessService datasetAccessService;
    @Autowired
    private DatasetsDAO datasetsDAO;
    @Autowired
    private DatasetRenameService datasetRenameService;
    @Autowired
    private RecipesDAO recipesDAO;
    @Autowired
    private RecipeSaveService recipeSaveService;
    @Autowired
    private TaggableObjectsReadService taggableObjectsReadService;
    @Autowired
    private TaggableObjectsSaveService taggableObjectsSaveService;
    @Autowired
    private JupyterService jupyterService;
    @Autowired
    private SavedModelsCRUDService savedModelsCRUDService;
    @Autowired
    private ModelEvaluationStoresCRUDService modelEvaluationStoresCRUDService;
    @Autowired
    private ManagedFoldersService managedFoldersService;
    @Autowired
    private LabelingTasksCRUDService labelingTasksCRUDService;

    /**
     * Builds the start and completion activity messages. The start text uses a display name looked
     * up now, before the rename. The completion text uses the `Result`, so it shows the old and
     * new names that were actually recorded.
     */
    @Override
    public Optional<LifecycleActivities<Result>> getLifecycleActivities(ToolExecutionContext context, Request request) {
        var humanReadableObjectType = request.objectType.toHumanReadableString(context.language(), 1);
        // Never throws: any failure falls back to the raw request id (see
        // `getDisplayNameForLifecycle`).
        var currentName = getDisplayNameForLifecycle(context, request);
        return createDescriptionLifecycle(
                translate(
                        context,
                        "COBUILD.ACTIVITY.RENAME_OBJECT.STARTED",
                        "**Renaming** %s %s to %s".formatted(humanReadableObjectType, currentName, request.newName),
                        "objectType", humanReadableObjectType,
                        "currentName", currentName,
                        "newName", request.newName
                ),
                result -> translate(
                        context,
                        "COBUILD.ACTIVITY.RENAME_OBJECT.COMPLETED",
                        "**Renamed** %s %s to %s".formatted(humanReadableObjectType, result.currentName, result.newName),
                        "objectType", humanReadableObjectType,
                        "currentName", result.currentName,
                        "newName", result.newName
                )
        );
    }

    /**
     * Reports which taggable objects changed so the caller can refresh them, all scoped to the
     * context project.
     */
    @Override
    public List<CobuildTaggableObjectChange> getUpdatedObjects(ToolExecutionContext context, Result result) {
        // For these three types the name is the identifier, so the old reference disappears and a
        // new one appears; renaming dataset "a" to "b" reports removed(DATASET, a) and
        // created(DATASET, b).
        if (result.objectType == ITaggingService.TaggableType.DATASET ||
                result.objectType == ITaggingService.TaggableType.RECIPE ||
                result.objectType == ITaggingService.TaggableType.JUPYTER_NOTEBOOK) {
            return List.of(
                    CobuildTaggableObjectChange.removed(
                            new TaggableObjectsService.TaggableObjectRef(context.projectKey(), result.objectType, result.currentName)
                    ),
                    CobuildTaggableObjectChange.created(
                            new TaggableObjectsService.TaggableObjectRef(context.projectKey(), result.objectType, result.newName)
                    )
            );
        }

        // Every other type keeps its id, so one "updated" entry keyed by the id is enough.
        return List.of(
                CobuildTaggableObjectChange.updated(
                        new TaggableObjectsService.TaggableObjectRef(context.projectKey(), result.objectType, result.objectId)
                )
        );
    }

    @Override
    public CobuildWt1Event getWt1Event(ToolExecutionContext context, Request request, Result result) {
        return new CobuildWt1Event("cobuild-action-rename");
    }

    /**
     * Dispatches on the requested type. Each branch performs its own permission check and
     * transaction, so nothing is opened here.
     */
    @Override
    public Result execute(ToolExecutionContext context, Request request) throws Exception {
        String projectKey = context.projectKey();
        AuthCtx authCtx = context.authCtx();
        ITaggingService.TaggableType objectType = request.objectType;

        // Enum switch expression: any constant not listed falls through to `default`.
        return switch (objectType) {
            case DATASET -> renameDataset(authCtx, projectKey, request.objectId, request.newName);
            case RECIPE -> renameRecipe(authCtx, projectKey, request.objectId, request.newName);
            case JUPYTER_NOTEBOOK -> renameJupyterNotebook(authCtx, projectKey, request.objectId, request.newName);
            // special handling if the object is a specialized taggable
            case SAVED_MODEL -> renameByRef(authCtx, projectKey, ITaggingService.TaggableType.SAVED_MODEL, request.objectId, request.newName,
                    () -> savedModelsCRUDService.rename(projectKey, request.objectId, request.newName));
            // Both evaluation-store kinds are looked up and reported as MODEL_EVALUATION_STORE, so
            // a GENAI_EVALUATION_STORE request yields a `Result` whose type is
            // MODEL_EVALUATION_STORE.
            case MODEL_EVALUATION_STORE, GENAI_EVALUATION_STORE -> renameByRef(
                    authCtx,
                    projectKey,
                    ITaggingService.TaggableType.MODEL_EVALUATION_STORE,
                    request.objectId,
                    request.newName,
                    () -> modelEvaluationStoresCRUDService.rename(projectKey, request.objectId, request.newName)
            );
            case MANAGED_FOLDER -> renameByRef(
                    authCtx,
                    projectKey,
                    ITaggingService.TaggableType.MANAGED_FOLDER,
                    request.objectId,
                    request.newName,
                    () -> managedFoldersService.rename(projectKey, request.objectId, request.newName)
            );
            case LABELING_TASK -> renameByRef(
                    authCtx,
                    projectKey,
                    ITaggingService.TaggableType.LABELING_TASK,
                    request.objectId,
                    request.newName,
                    () -> labelingTasksCRUDService.rename(projectKey, request.objectId, request.newName)
            );
            // From here on each branch loads the object as the given class and assigns the new
            // name through the lambda; `renameByObject` saves it afterwards.
            case AGENT_TOOL -> renameByObject(
                    authCtx,
                    projectKey,
                    objectType,
                    request.objectId,
                    request.newName,
                    AgentTool.class,
                    agentTool -> agentTool.name = request.newName
            );
            case AGENT_SKILL -> renameByObject(
                    authCtx,
                    projectKey,
                    objectType,
                    request.objectId,
                    request.newName,
                    AgentSkill.class,
                    agentSkill -> agentSkill.name = request.newName
            );
            case AGENT_REVIEW -> renameByObject(
                    authCtx,
                    projectKey,
                    objectType,
                    request.objectId,
                    request.newName,
                    AgentReview.class,
                    agentReview -> agentReview.name = request.newName
            );
            case ANALYSIS -> renameByObject(
                    authCtx,
                    projectKey,
                    objectType,
                    request.objectId,
                    request.newName,
                    AnalysisCoreParams.class,
                    analysis -> analysis.name = request.newName
            );
            case ARTICLE -> renameByObject(
                    authCtx,
                    projectKey,
                    objectType,
                    request.objectId,
                    request.newName,
                    Article.class,
                    article -> article.name = request.newName
            );
            case CODE_STUDIO -> renameByObject(
                    authCtx,
                    projectKey,
                    objectType,
                    request.objectId,
                    request.newName,
                    CodeStudioObject.class,
                    codeStudio -> codeStudio.name = request.newName
            );
            case DASHBOARD -> renameByObject(
                    authCtx,
                    projectKey,
                    objectType,
                    request.objectId,
                    request.newName,
                    Dashboard.class,
                    dashboard -> dashboard.name = request.newName
            );
            // Zones are renamed through `setName` rather than by assigning a field like the other
            // types.
            case FLOW_ZONE -> renameByObject(
                    authCtx,
                    projectKey,
                    objectType,
                    request.objectId,
                    request.newName,
                    Zone.class,
                    zone -> zone.setName(request.newName)
            );
            case INSIGHT -> renameByObject(
                    authCtx,
                    projectKey,
                    objectType,
                    request.objectId,
                    request.newName,
                    Insight.class,
                    insight -> insight.name = request.newName
            );
            // Unlike the evaluation stores, both comparison kinds keep the requested type; the
            // name written is `displayName`.
            case MODEL_COMPARISON, GENAI_COMPARISON -> renameByObject(
                    authCtx,
                    projectKey,
                    objectType,
                    request.objectId,
                    request.newName,
                    ModelComparison.class,
                    modelComparison -> modelComparison.displayName = request.newName
            );
            case PROMPT_STUDIO -> renameByObject(
                    authCtx,
                    projectKey,
                    objectType,
                    request.objectId,
                    request.newName,
                    PromptStudio.class,
                    promptStudio -> promptStudio.name = request.newName
            );
            case REPORT -> renameByObject(
                    authCtx,
                    projectKey,
                    objectType,
                    request.objectId,
                    request.newName,
                    Report.class,
                    report -> {
                        // Reports need an additional web-content permission check on the report's
                        // own project. It runs inside the lambda, after loading and before the
                        // name is set, so a failure aborts the rename before the save.
                        projectsService.checkPermAndCanCreateWebContent(context.authCtx(), report.projectKey, Privileges.ProjectLevelPrivilegeType.WRITE_CONF);

                        report.name = request.newName;
                    }
            );
            case RETRIEVABLE_KNOWLEDGE -> renameByObject(
                    authCtx,
                    projectKey,
                    objectType,
                    request.objectId,
                    request.newName,
                    RetrievableKnowledge.class,
                    retrievableKnowledge -> retrievableKnowledge.name = request.newName
            );
            case SCENARIO -> renameByObject(
                    authCtx,
                    projectKey,
                    objectType,
                    request.objectId,
                    request.newName,
                    Scenario.class,
                    scenario -> scenario.name = request.newName
            );
            case SEARCH_NOTEBOOK -> renameByObject(
                    authCtx,
                    projectKey,
                    objectType,
                    request.objectId,
                    request.newName,
                    SearchNotebook.class,
                    searchNotebook -> searchNotebook.name = request.newName
            );
            case SEMANTIC_MODEL -> renameByObject(
                    authCtx,
                    projectKey,
                    objectType,
                    request.objectId,
                    request.newName,
                    SemanticModel.class,
                    semanticModel -> semanticModel.name = request.newName
            );
            case SQL_NOTEBOOK -> renameByObject(
                    authCtx,
                    projectKey,
                    objectType,
                    request.objectId,
                    request.newName,
                    SQLNotebook.class,
                    sqlNotebook -> sqlNotebook.name = request.newName
            );
            case STATISTICS_WORKSHEET -> renameByObject(
                    authCtx,
                    projectKey,
                    objectType,
                    request.objectId,
                    request.newName,
                    Worksheet.class,
                    worksheet -> worksheet.name = request.newName
            );
            // Web apps get the same additional web-content permission check as reports before the
            // name is changed.
            case WEB_APP -> renameByObject(
                    authCtx,
                    projectKey,
                    objectType,
                    request.objectId,
                    request.newName,
                    WebApp.class,
                    webApp -> {
                        projectsService.checkPermAndCanCreateWebContent(context.authCtx(), webApp.projectKey, Privileges.ProjectLevelPrivilegeType.WRITE_CONF);

                        webApp.name = request.newName;
                    }
            );
            // Explicitly refused types produce a validation error naming the type instead of an
            // unexpected failure.
            case PROJECT,
                    LAMBDA_SERVICE,
                    STREAMING_ENDPOINT,
                    WORKSPACE,
                    DATA_COLLECTION,
                    WORKSPACE_STORY,
                    API_DEPLOYER_INFRA,
                    API_DEPLOYER_SERVICE,
                    API_DEPLOYER_DEPLOYMENT,
                    PROJECT_DEPLOYER_INFRA,
                    PROJECT_DEPLOYER_PROJECT,
                    PROJECT_DEPLOYER_DEPLOYMENT,
                    WORKSPACE_LINK,
                    WORKSPACE_APP,
                    CODE_STUDIO_TEMPLATE,
                    APP,
                    ENTERPRISE_ASSET_COLLECTION,
                    ENTERPRISE_PROMPT,
                    ENTERPRISE_PROMPT_TEMPLATE,
                    ENTERPRISE_EMAIL_TEMPLATE,
                    ENTERPRISE_PROJECT,
                    ENTERPRISE_CODE_SAMPLE,
                    ENTERPRISE_STARTER_CODE_TEMPLATE ->
                    throw new CobuildToolValidationException("Object type " + objectType + " is not supported.");
            // Reached only for an enum constant missing from every case above.
            default -> throw new IncompatibleClassChangeError();
        };
    }

    /**
     * Generic rename for taggable objects: within one write transaction it checks WRITE_CONF,
     * verifies existence, records the old display name, applies the setter, saves and commits. Any
     * exception before commit leaves the transaction uncommitted when the try-with-resources
     * closes it.
     */
    private <T extends TaggableObjectsService.TaggableObject> Result renameByObject(
            AuthCtx authCtx,
            String projectKey,
            ITaggingService.TaggableType objectType,
            String objectId,
            String newName,
            Class<T> clazz,
            SetObjectNameOperation<T> setObjectName
    ) throws Exception {
        try (RWTransaction t = transactionService.beginWriteAsLoggedInUser(authCtx)) {
            projectsService.checkPerm(authCtx, projectKey, Privileges.ProjectLevelPrivilegeType.WRITE_CONF);

            // Explicit existence check so a missing object gives a readable validation error
            // naming the id, type and project.
            if (!taggableObjectsReadService.exists(projectKey, objectType, objectId)) {
                throw new CobuildToolValidationException("Object '" + objectId + "' of type " + objectType + " not found in project " + projectKey);
            }

            // The object is fetched as the generic type, and `clazz.cast` narrows it for the
            // setter; a type/class mismatch would throw ClassCastException here, before anything
            // is saved.
            TaggableObjectsService.TaggableObject object = taggableObjectsReadService.getMandatory(projectKey, objectType, objectId);
            // Read before the setter runs, so it is the pre-rename name that ends up in
            // `Result.currentName`.
            String oldName = object.getDisplayName();
            setObjectName.rename(clazz.cast(object));
            taggableObjectsSaveService.save(object);

            // The commit message uses the id, not the old display name, e.g. "renamed <type>
            // abc123 to Q3 report".
            t.commit("renamed %s %s to %s".formatted(objectType.toHumanReadableString(), objectId, newName));

            // The id is unchanged by these renames, so the returned `objectId` is the request id.
            return new Result(objectType, objectId, oldName, newName);
        }
    }

    /**
     * Rename path for types whose own service performs the rename: the transaction, permission
     * check and old-name lookup happen here, and `operation` does the actual change.
     */
    private Result renameByRef(AuthCtx authCtx, String projectKey, ITaggingService.TaggableType objectType, String objectId, String newName, RenameOperation operation) throws Exception {
        String oldName;
        try (RWTransaction t = transactionService.beginWriteAsLoggedInUser(authCtx)) {
            projectsService.checkPerm(authCtx, projectKey, Privileges.ProjectLevelPrivilegeType.WRITE_CONF);

            // Old display name captured before `operation` runs; unlike `renameByObject` there is
            // no separate existence check here.
            oldName = taggableObjectsReadService.getMandatoryUnsafe(projectKey, objectType, objectId)
                    .getDisplayName();

            // Runs inside the open write transaction, so its changes are covered by the commit
            // that follows.
            operation.rename();
            t.commit("renamed %s %s to %s".formatted(objectType.toHumanReadableString(), objectId, newName));
        }
        // Built after the transaction is closed, from the name captured inside it.
        return new Result(objectType, objectId, oldName, newName);
    }

    /**
     * Dataset rename: validate the name, check permission, existence and collisions under a read
     * transaction, then let `DatasetRenameService` compute and apply the impact.
     */
    private Result renameDataset(AuthCtx authCtx, String projectKey, String currentName, String newName) throws Exception {
        try {
            // Any failure from the name check is rethrown as a validation error carrying the same
            // message.
            DatasetUtils.checkName(newName);
        } catch (Exception e) {
            throw new CobuildToolValidationException(e.getMessage());
        }

        Dataset dataset;
        // A read transaction is enough here because these steps only check and load; the actual
        // rename happens later through `performRenaming`.
        try (Transaction ignored = transactionService.beginRead()) {
            projectsService.checkPerm(authCtx, projectKey, Privileges.ProjectLevelPrivilegeType.WRITE_CONF);

            // Loads the dataset, so that the impact computation and the rename below work on this
            // instance.
            dataset = datasetAccessService.getMandatory(projectKey, currentName);
            // The collision check is skipped when the names differ only in case, so "Sales" to
            // "sales" is allowed even though a case-insensitive lookup would find the dataset
            // itself.
            if (!currentName.equalsIgnoreCase(newName) && datasetsDAO.datasetExistsCaseInsensitive(projectKey, newName)) {
                throw new CobuildToolValidationException("Dataset '" + newName + "' already exists in project " + projectKey);
            }
        }

        // Impact is computed first and passed to `performRenaming`, which applies the rename with
        // it.
        DatasetRenameService.RenamingImpact impact = datasetRenameService.computeRenamingImpact(dataset);
        datasetRenameService.performRenaming(authCtx, dataset, newName, impact);

        // `objectId` is the new name, since dataset names are their identifiers.
        return new Result(ITaggingService.TaggableType.DATASET, newName, currentName, newName);
    }

    /**
     * Recipe rename, done inside one write transaction: name validation, permission check,
     * existence of the source, absence of the target, then the rename and commit.
     */
    private Result renameRecipe(AuthCtx authCtx, String projectKey, String currentName, String newName) throws Exception {
        try {
            // Validation failures are rethrown as tool validation errors keeping the original
            // message.
            RecipeSaveService.checkRecipeName(newName);
        } catch (Exception e) {
            throw new CobuildToolValidationException(e.getMessage());
        }

        try (RWTransaction t = transactionService.beginWriteAsLoggedInUser(authCtx)) {
            projectsService.checkPerm(authCtx, projectKey, Privileges.ProjectLevelPrivilegeType.WRITE_CONF);

            // A missing source recipe is reported as a validation error instead of failing deeper
            // in the rename.
            if (recipesDAO.getOrNullUnsafe(projectKey, currentName) == null) {
                throw new CobuildToolValidationException("Recipe '" + currentName + "' not found in project " + projectKey);
            }
            // This lookup is exact, not case-insensitive as for datasets, so only a recipe with
            // exactly `newName` blocks the rename.
            if (recipesDAO.getOrNullUnsafe(projectKey, newName) != null) {
                throw new CobuildToolValidationException("Recipe '" + newName + "' already exists in project " + projectKey);
            }

            // Receives the open transaction `t`, so its work is part of the commit below.
            recipeSaveService.rename(authCtx, t, projectKey, currentName, newName);

            t.commit("renamed recipe %s to %s".formatted(currentName, newName));
        }

        // As for datasets, the returned id is the new recipe name.
        return new Result(ITaggingService.TaggableType.RECIPE, newName, currentName, newName);
    }

    /**
     * Jupyter notebook rename through the notebook service's git rename, wrapped in a write
     * transaction.
     */
    private Result renameJupyterNotebook(AuthCtx authCtx, String projectKey, String currentName, String newName) throws Exception {
        // Name check runs before any transaction; its exception is not wrapped, unlike the dataset
        // and recipe checks.
        jupyterService.checkNotebookNameForForbiddenChars(newName);

        try (RWTransaction t = transactionService.beginWriteAsLoggedInUser(authCtx)) {
            // Refuses to overwrite an existing notebook with the target name.
            if (jupyterService.exists(projectKey, newName)) {
                throw new CobuildToolValidationException("Jupyter notebook '" + newName + "' already exists in project " + projectKey);
            }

            // This path performs no explicit `checkPerm` call of its own.
            jupyterService.gitRenameNotebook(authCtx, projectKey, currentName, newName);

            t.commit("renamed Jupyter notebook %s to %s".formatted(currentName, newName));
        }

        // The notebook name is its identifier, so `objectId` is the new name.
        return new Result(ITaggingService.TaggableType.JUPYTER_NOTEBOOK, newName, currentName, newName);
    }

    /**
     * Best-effort display name used only in the start message. It resolves the id as a possibly
     * qualified location, checks read access, and prefixes the project key when the object belongs
     * to another project, e.g. "OTHER.My model". Any exception, including a null object from the
     * lookup, makes it return the raw request id instead.
     */
    private String getDisplayNameForLifecycle(ToolExecutionContext context, Request request) {
        try {
            try (Transaction ignored = transactionService.beginRead()) {
                AnyLoc loc = AnyLoc.resolveSmart(context.projectKey(), request.objectId);
                projectsService.checkPerm(context.authCtx(), context.projectKey(), Privileges.ProjectLevelPrivilegeType.READ_CONF);
                projectsService.failIfNoManagedFolderReadUseAccess(context.authCtx(), loc, context.projectKey());
                // May return null; calling `getDisplayName` on null throws, and the catch below
                // turns that into the fallback.
                TaggableObjectsService.TaggableObject to = taggableObjectsReadService.getOrNullUnsafe(loc.getProjectKey(), request.objectType(), loc.getId());
                // Objects of the context project show their bare name; others are shown as
                // "PROJECTKEY.name".
                if (context.projectKey().equals(loc.getProjectKey())) {
                    return to.getDisplayName();
                } else {
                    return loc.getProjectKey() + "." + to.getDisplayName();
                }
            }
        } catch (Exception ignored) {
            // Failed permission checks, unresolvable ids or missing objects all fall back to the
            // id the caller supplied, so building the message never blocks the tool.
            return request.objectId;
        }
    }

    /**
     * Setter applied by `renameByObject` to the loaded object before it is saved; it may throw to
     * abort the rename, as the report and web app permission checks do.
     */
    @FunctionalInterface
    private interface SetObjectNameOperation<T extends TaggableObjectsService.TaggableObject> {
        void rename(T target) throws Exception;
    }

    /**
     * Service call used by `renameByRef` to perform a rename that needs no arguments beyond those
     * captured by the lambda.
     */
    @FunctionalInterface
    private interface RenameOperation {
        void rename() throws Exception;
    }
}

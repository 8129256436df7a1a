/*
 * Implements the create_recipe tool, which validates a request, builds a serialized recipe for
 * either a built-in or a plugin recipe type, passes it to the creator registered for that type,
 * and returns the new recipe's definition. execute resolves the type, trying built-in types before
 * plugin ones, and checks write permission and category guards. It then builds CreationData inside
 * one read transaction, picking or generating output names and sorting outputs into existing and
 * to-be-created datasets. After creation, vstack and split payloads are rewritten in a write
 * transaction and existing outputs are moved into the recipe's zone. The datasets missing before
 * creation become the created-object list used by getUpdatedObjects and the completion message.
 */
package com.daltetra.dip.server.cobuild.tools.recipes;

import com.daltetra.dip.SmartObjectRef;
import com.daltetra.dip.coremodel.SchemaColumn;
import com.daltetra.dip.coremodel.SerializedRecipe;
import com.daltetra.dip.dao.DatasetsDAO;
import com.daltetra.dip.dao.RecipesDAO;
import com.daltetra.dip.dataflow.exec.split.SplitRecipePayloadParams;
import com.daltetra.dip.dataflow.exec.vstack.VStackRecipePayloadParams;
import com.daltetra.dip.datasets.DatasetUtils;
import com.daltetra.dip.exceptions.DKUSecurityException;
import com.daltetra.dip.recipes.ManagedDatasetsCreationService;
import com.daltetra.dip.recipes.RecipeDesc;
import com.daltetra.dip.recipes.RecipeRegistry;
import com.daltetra.dip.recipes.common.RecipeCreator;
import com.daltetra.dip.security.AuthCtx;
import com.daltetra.dip.security.Privileges;
import com.daltetra.dip.server.cobuild.CobuildPermissionGroups;
import com.daltetra.dip.server.cobuild.CobuildToolPermissionDefinition;
import com.daltetra.dip.server.cobuild.CobuildWt1Event;
import com.daltetra.dip.server.cobuild.models.PrepareRecipeDefinition;
import com.daltetra.dip.server.cobuild.models.SupportedRecipe;
import com.daltetra.dip.server.cobuild.plugins.CobuildPluginRecipeService;
import com.daltetra.dip.server.cobuild.protocol.CobuildTaggableObjectChange;
import com.daltetra.dip.server.cobuild.tools.CobuildTool;
import com.daltetra.dip.server.cobuild.tools.CobuildToolValidationException;
import com.daltetra.dip.server.cobuild.tools.common.CobuildRecipeCategoryGuards;
import com.daltetra.dip.server.cobuild.tools.common.CobuildRecipeOutputsService;
import com.daltetra.dip.server.cobuild.tools.common.CobuildRecipeService;
import com.daltetra.dip.server.cobuild.tools.common.CobuildToolUtils;
import com.daltetra.dip.server.cobuild.utils.CobuildDatasetUtils;
import com.daltetra.dip.server.cobuild.utils.CobuildDefinitionSerializer;
import com.daltetra.dip.server.cobuild.utils.JsonSchemaDoc;
import com.daltetra.dip.server.datasets.DatasetAccessService;
import com.daltetra.dip.server.datasets.DatasetSaveService;
import com.daltetra.dip.server.services.ITaggingService;
import com.daltetra.dip.server.services.ProjectsService;
import com.daltetra.dip.server.services.TaggableObjectsReadService;
import com.daltetra.dip.server.services.TaggableObjectsService;
import com.daltetra.dip.server.services.TransactionService;
import com.daltetra.dip.server.services.licensing.LimitsStatusComputer;
import com.daltetra.dip.util.AnyLoc;
import com.daltetra.dip.util.DatasetLocUtils;
import com.daltetra.dip.utils.JSON;
import com.daltetra.dip.utils.Pair;
import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonValue;
import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableList;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import jakarta.validation.constraints.AssertTrue;
import jakarta.validation.constraints.NotBlank;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.util.ArrayList;
import java.util.EnumSet;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.function.Predicate;
import java.util.function.Supplier;
import java.util.stream.Collectors;

import org.apache.commons.lang.StringUtils;
import org.jspecify.annotations.Nullable;
import org.springframework.beans.factory.annotation.Autowired;

/**
 * Tool handler for create_recipe. Its services are injected through the autowired fields, and each
 * request is handled by execute, which drives all private helpers below; the handler keeps no
 * per-request state in fields.
 */
public class CobuildCreateRecipeTool extends CobuildTool<CobuildCreateRecipeTool.Request, CobuildCreateRecipeTool.Result> {
    public static final String TOOL_NAME = "create_recipe";

    /**
     * Built-in types that take exactly one main input and need no extra creation key; buildRecipe
     * rejects zero or several inputs for them.
     */
    private static final Set<SupportedRecipe> SIMPLE_SINGLE_INPUT_TYPES = EnumSet.of(
        SupportedRecipe.DISTINCT,
        SupportedRecipe.EXTRACT_FAILED_ROWS,
        SupportedRecipe.PREPARE,
        SupportedRecipe.SAMPLING,
        SupportedRecipe.SORT,
        SupportedRecipe.SPLIT,
        SupportedRecipe.SYNC,
        SupportedRecipe.TOPN,
        SupportedRecipe.WINDOW
    );
    /**
     * Built-in types allowed to have no input at all; Request.hasInputObjectIds accepts an empty
     * input list only for these.
     */
    protected static final Set<SupportedRecipe> CAN_HAVE_ZERO_INPUT = EnumSet.of(SupportedRecipe.PYTHON, SupportedRecipe.SQL_QUERY);
    /**
     * Human-readable copy of CAN_HAVE_ZERO_INPUT, used inside the inputObjectIds schema text,
     * where annotation values must be compile-time constant strings; it has to be kept in step
     * with the set by hand.
     */
    protected static final String CAN_HAVE_ZERO_INPUT_JOINED = "python or sql_query";
    /**
     * Single-input types that also take a key at creation time: groupKey for grouping and pivotKey
     * for pivot, both written into the creation settings.
     */
    private static final Set<SupportedRecipe> KEYED_SINGLE_INPUT_TYPES = EnumSet.of(
        SupportedRecipe.GROUPING,
        SupportedRecipe.PIVOT
    );
    /**
     * Types that need at least two inputs; their input names are also passed to the creator as a
     * virtualInputs JSON array, in request order.
     */
    private static final Set<SupportedRecipe> VIRTUAL_INPUT_TYPES = EnumSet.of(
        SupportedRecipe.FUZZYJOIN,
        SupportedRecipe.GEOJOIN,
        SupportedRecipe.JOIN,
        SupportedRecipe.VSTACK
    );

    /**
     * Tool input. Built-in types use inputObjectIds and outputObjectIds, while plugin types use
     * the role maps; the AssertTrue checks below enforce that split after the same trimming that
     * execute applies.
     */
    public record Request(
        @JsonSchemaDoc("Recipe type identifier, e.g. 'vstack', 'grouping', 'prepare', 'join', 'split'." +
            " Recipe types 'evaluation' and 'agent_evaluation' are not supported: to create ML Evaluation and Agent Evaluation recipes" +
            " use create_evaluation_recipe and create_agent_evaluation_recipe, respectively ." +
            "Call get_recipe_type_catalog only if the right type is not obvious from the user's request.")
        @NotBlank String recipeType,
        @JsonSchemaDoc("Optional recipe name. Allowed characters are Unicode letters and digits, '_' and '-'. If omitted, DSS-style defaults are generated from the input/output names.") @Nullable String recipeName,
        @JsonSchemaDoc("Names for datasets, ids for managed folders. Use for built-in recipes. Not supported for plugin recipes. Can be empty only for " + CAN_HAVE_ZERO_INPUT_JOINED + " recipes.") @Nullable List<String> inputObjectIds,
        @JsonSchemaDoc("Optional output dataset names. Non-existent output datasets are created for built-in recipes. Not supported for plugin recipes. If omitted, names are generated.") @Nullable List<String> outputObjectIds,
        @JsonSchemaDoc("Input object ids grouped by plugin role name. Use for plugin recipes. Not supported for built-in recipes.") @Nullable Map<String, List<String>> pluginInputRoles,
        @JsonSchemaDoc("Output object ids grouped by plugin role name. Use for plugin recipes. Not supported for built-in recipes. Referenced plugin outputs must already exist.") @Nullable Map<String, List<String>> pluginOutputRoles,
        @JsonSchemaDoc("Optional connection ID to use when creating output datasets. If omitted, default DSS connection selection will apply.") @Nullable String connection,
        @JsonSchemaDoc("Optional zone id to use for the recipe and the output datasets. Existent output datasets will be moved into it.") @Nullable String zone,
        @JsonSchemaDoc("For grouping recipes only: optional initial group-by column used at creation time. Leave null for global aggregates. Must be null for all other recipe types.") @Nullable String groupKey,
        @JsonSchemaDoc("For pivot recipes only: the initial pivot column used at creation time. Must be null for all other recipe types.") @Nullable String pivotKey
    ) {
        // JsonIgnore keeps this derived check out of the JSON form. It passes when some input id
        // survives trimming, when some plugin input role has an id, or when the normalized type is
        // python or sql_query; for example ["  ", ""] normalizes to an empty list and fails for a
        // join.
        @JsonIgnore
        @AssertTrue(message = "At least one non-empty input object ID must be provided for this recipe type")
        public boolean hasInputObjectIds() {
            var normalizedRecipeType = SupportedRecipe.getNormalizedType(recipeType);
            return !normalizeIds(inputObjectIds).isEmpty()
                || !normalizeRoleObjectIds(pluginInputRoles).isEmpty()
                || CAN_HAVE_ZERO_INPUT.stream().anyMatch(t -> t.label.equals(normalizedRecipeType));
        }

        // Passes for any type that is not a built-in label, so plugin and unknown types are not
        // blocked here; for built-in types both role maps must be empty after normalization.
        @JsonIgnore
        @AssertTrue(message = "'pluginInputRoles' and 'pluginOutputRoles' are not supported for built-in recipes")
        public boolean hasRecipeTypeSpecificRoles() {
            return !isBuiltInRecipeType(recipeType) || (normalizeRoleObjectIds(pluginInputRoles).isEmpty() && normalizeRoleObjectIds(pluginOutputRoles).isEmpty());
        }

        // Mirror of the previous check: built-in types always pass, and any other type must send
        // no input or output ids that survive trimming.
        @JsonIgnore
        @AssertTrue(message = "'inputObjectIds' and 'outputObjectIds' are not supported for plugin recipes")
        public boolean hasRecipeTypeSpecificObjectIds() {
            return isBuiltInRecipeType(recipeType) || (normalizeIds(inputObjectIds).isEmpty() && normalizeIds(outputObjectIds).isEmpty());
        }

        @NotBlank
        public String recipeType() {
            return recipeType;
        }
    }

    /**
     * Only the definition is serialized, because of JsonValue; recipeName and
     * createdOutputDatasetNames stay in memory for getUpdatedObjects, the lifecycle messages and
     * the Wt1 event.
     */
    public record Result(String recipeName, JsonElement definition, List<String> createdOutputDatasetNames) {
        @JsonValue
        public JsonElement definition() {
            return definition;
        }
    }

    /**
     * Static metadata for the tool: name, description, request type, the required project
     * privilege and user profile capability, the permission group, and a factory that returns a
     * fresh handler for each use.
     */
    public static CobuildToolMeta<Request, Result> META = new CobuildToolMeta<>() {
        @Override
        public String toolName() {
            return TOOL_NAME;
        }

        @Override
        public String description() {
            return """
                Creates a recipe with minimal configuration and returns its full definition.
                It does not create recipes of type 'evaluation' or 'agent_evaluation'; to create these, use %s or %s, respectively.
                Use the returned definition directly to build the patch — do not call %s afterward.
                """.formatted(
                "create_evaluation_recipe",
                "create_agent_evaluation_recipe",
                "get_recipe_definition"
            );
        }

        @Override
        public Class<Request> requestClass() {
            return Request.class;
        }

        // WRITE_CONF is declared here and also rechecked against the project inside execute.
        @Override
        public List<Privileges.ProjectLevelPrivilegeType> requiredProjectPrivileges() {
            return List.of(Privileges.ProjectLevelPrivilegeType.WRITE_CONF);
        }

        // The caller's licensed profile must allow writing project content.
        @Override
        public List<Predicate<LimitsStatusComputer.LicensedProfile>> requiredUserProfileCapabilities() {
            return List.of(p -> p.mayWriteProjectContent);
        }

        // Every request maps to the same edit_project permission group, whatever its content.
        @Override
        public CobuildToolPermissionDefinition getToolPermissionDefinition(@Nullable Request request) {
            return CobuildPermissionGroups.definitionForGroup("edit_project");
        }

        @Override
        public CobuildTool<Request, Result> buildHandler() {
            return new CobuildCreateRecipeTool();
        }
    };

    @Autowired
    private ProjectsService projectsService;
    @Autowired
    private TaggableObjectsReadService taggableObjectsReadService;
    @Autowired
    private DatasetsDAO datasetsDAO;
    @Autowired
    private TransactionService transactionService;
    @Autowired
    private DatasetAccessService datasetAccessService;
    @Autowired
    private DatasetSaveService datasetSaveService;
    @Autowired
    private ManagedDatasetsCreationService managedDatasetsCreationService;
    @Autowired
    private RecipesDAO recipesDAO;
    @Autowired
    private CobuildRecipeService cobuildRecipeService;
    @Autowired
    private CobuildRecipeCategoryGuards cobuildRecipeCategoryGuards;
    @Autowired
    private CobuildPluginRecipeService cobuildPluginRecipeService;
    @Autowired
    private CobuildRecipeOutputsService cobuildRecipeOutputsService;

    /**
     * Everything one creation needs: the recipe to create, the settings JSON given to the creator,
     * output datasets that already exist, and output datasets the creator is expected to make.
     */
    private record CreationData(
        SerializedRecipe recipe,
        JsonObject creationSettingsData,
        List<String> existingDatasets,
        List<String> missingDatasets
    ) {
    }

    /**
     * The start message includes a name only when one was supplied; the completion message always
     * uses result.recipeName(), which may be a generated name such as compute_orders_prepared.
     */
    @Override
    public Optional<LifecycleActivities<Result>> getLifecycleActivities(
        ToolExecutionContext context,
        Request request
    ) throws Exception {
        return createDescriptionLifecycle(
            StringUtils.isBlank(request.recipeName()) ?
                translate(
                    context,
                    "COBUILD.ACTIVITY.CREATE_RECIPE_WITH_TYPE.STARTED",
                    "**Creating** %s recipe".formatted(request.recipeType()),
                    "type", request.recipeType()
                ) :
                translate(
                    context,
                    "COBUILD.ACTIVITY.CREATE_RECIPE_WITH_NAME.STARTED",
                    "**Creating** %s recipe %s".formatted(request.recipeType(), request.recipeName()),
                    "type", request.recipeType(),
                    "name", request.recipeName()
                ),
            (result) -> translate(
                context,
                "COBUILD.ACTIVITY.CREATE_RECIPE_WITH_NAME.COMPLETED",
                "**Created** %s recipe %s".formatted(request.recipeType(), result.recipeName()),
                "type", request.recipeType(),
                "name", result.recipeName(),
                "projectKey", context.projectKey()
            )
        );
    }

    /**
     * Reports one created dataset for each output that did not exist before creation, followed by
     * the recipe itself; existing outputs that were reused or moved are not listed.
     */
    @Override
    public List<CobuildTaggableObjectChange> getUpdatedObjects(ToolExecutionContext context, Result result) {
        var changes = result.createdOutputDatasetNames().stream()
            .map(n -> CobuildTaggableObjectChange.created(new TaggableObjectsService.TaggableObjectRef(context.projectKey(), ITaggingService.TaggableType.DATASET, n)))
            .collect(Collectors.toList());
        changes.add(CobuildTaggableObjectChange.created(new TaggableObjectsService.TaggableObjectRef(context.projectKey(), ITaggingService.TaggableType.RECIPE, result.recipeName())));
        return changes;
    }

    /**
     * Order matters: type resolution and name checks come first, then permissions, then building
     * and creating, then payload fixups and zone moves, and the definition is read only after all
     * of these have completed.
     */
    @Override
    public Result execute(ToolExecutionContext context, Request request) throws Exception {
        Preconditions.checkArgument(request != null, "Missing recipe creation payload");
        Preconditions.checkArgument(StringUtils.isNotBlank(request.recipeType()), "Missing recipe type");
        // A blank name passes here and is generated later from the inputs or outputs.
        checkRecipeName(request.recipeName());

        // Built-in types win over plugin types with the same label, since the plugin lookup runs
        // only when no built-in type matches.
        var builtInRecipeType = findBuiltInRecipeType(request.recipeType()).orElse(null);
        var pluginRecipe = builtInRecipeType == null ? cobuildPluginRecipeService.findSupportedPluginRecipe(request.recipeType()) : Optional.<CobuildPluginRecipeService.CobuildPluginRecipe>empty();
        var isPluginRecipe = pluginRecipe.isPresent();
        Preconditions.checkArgument(builtInRecipeType != null || isPluginRecipe, "Unsupported recipe type: %s. Call `%s` to list valid recipe types.", request.recipeType(), "get_recipe_type_catalog");
        // The evaluation types exist as built-in labels but are refused here with a message that
        // points to the dedicated tools.
        if (builtInRecipeType == SupportedRecipe.ML_EVALUATION) {
            throw new CobuildToolValidationException("Recipe type '%s' is not supported by %s. Load the '%s' skill with the %s tool, then use %s instead.".formatted(builtInRecipeType, CobuildCreateRecipeTool.TOOL_NAME, "ml-and-mlops", "get_skill", "create_evaluation_recipe"));
        }
        if (builtInRecipeType == SupportedRecipe.STANDALONE_EVALUATION) {
            throw new CobuildToolValidationException("Recipe type '%s' is not supported by %s. Use create_standalone_evaluation_recipe instead.".formatted(builtInRecipeType, CobuildCreateRecipeTool.TOOL_NAME));
        }
        if (builtInRecipeType == SupportedRecipe.AGENT_EVALUATION) {
            throw new CobuildToolValidationException("Recipe type '%s' is not supported by %s. Load the '%s' skill with the %s tool, then use %s instead.".formatted(builtInRecipeType, CobuildCreateRecipeTool.TOOL_NAME, "agent-eval", "get_skill", "create_agent_evaluation_recipe"));
        }

        // The project permission check runs in its own read transaction, which closes before any
        // building or writing starts.
        try (var t = transactionService.retrieveOrBeginRead()) {
            projectsService.checkPerm(
                context.authCtx(),
                context.projectKey(),
                Privileges.ProjectLevelPrivilegeType.WRITE_CONF
            );
        }
        // Category guards apply only to built-in types; plugin recipes skip this check.
        if (!isPluginRecipe) {
            cobuildRecipeCategoryGuards.checkRecipeCreationAllowed(context.authCtx(), builtInRecipeType);
        }

        var creationData = isPluginRecipe ?
            buildPluginCreationData(context, request, pluginRecipe.get()) :
            buildCreationData(context, request, builtInRecipeType);
        // The creator is chosen from the registry entry for the recipe's internal type, which for
        // built-ins comes from toInternalType and for plugins from the plugin recipe type.
        var meta = RecipeRegistry.getMeta(creationData.recipe.type);
        var creator = meta.buildCreator(context.authCtx());
        Preconditions.checkArgument(creator != null, "Unfound recipe type: %s", creationData.recipe.type);
        // creationResult.id is the final recipe name, used for every later lookup, the fixups, the
        // zone moves and the Result.
        var creationResult = creator.create_NT(creationData.recipe, creationData.creationSettingsData);
        if (!isPluginRecipe) {
            fixupRecipe(context, builtInRecipeType, creationResult);
        }

        // Only outputs that existed before creation are moved into the recipe's zone; datasets
        // made by the creator are left out of this list.
        var existingDatasetOutputs = creationData.existingDatasets.stream()
            .map(n -> new TaggableObjectsService.TaggableObjectRef(
                context.projectKey(),
                ITaggingService.TaggableType.DATASET,
                n
            ))
            .toList();

        cobuildRecipeOutputsService.moveOutputsToRecipeZone(
            context.authCtx(),
            context.projectKey(),
            creationResult.id,
            "output dataset",
            existingDatasetOutputs
        );
        // Managed-folder outputs of plugin recipes are moved only when a zone was requested, and
        // only after the dataset outputs.
        if (isPluginRecipe && StringUtils.isNotBlank(request.zone())) {
            moveExistingPluginManagedFolderOutputsToCreatedRecipeZone(
                context,
                creationData.recipe,
                pluginRecipe.get(),
                creationResult.id
            );
        }
        var definition = cobuildRecipeService.getDefinition(context.authCtx(), context.projectKey(), creationResult.id);
        // Prepare definitions are converted with toJsonForCobuild before serialization; every
        // other definition type is serialized unchanged.
        var definitionForCobuild = definition instanceof PrepareRecipeDefinition rd ? rd.toJsonForCobuild() : definition;
        // The missing-dataset list stands for the outputs created along with the recipe; for
        // plugin recipes it is always empty.
        return new Result(creationResult.id, CobuildDefinitionSerializer.toJsonElement(definitionForCobuild), creationData.missingDatasets);
    }

    /**
     * Validates only non-blank names, reusing the dataset name rule; any RuntimeException from
     * that rule is rewrapped as a tool validation error that quotes the rejected name.
     */
    static void checkRecipeName(@Nullable String recipeName) {
        if (StringUtils.isBlank(recipeName)) {
            return;
        }
        try {
            DatasetUtils.checkName(recipeName);
        } catch (RuntimeException e) {
            throw new CobuildToolValidationException("Invalid recipe name, allowed characters are Unicode letters, digits, '_' and '-' but name was: '%s'.".formatted(recipeName), e);
        }
    }

    /**
     * The event carries the requested type and, under the key recipeh, the value of
     * CobuildToolUtils.dkuHashCode for the recipe name, rather than the name itself.
     */
    @Override
    public CobuildWt1Event getWt1Event(ToolExecutionContext context, Request request, Result result) {
        var params = new JsonObject();
        params.addProperty("recipeType", request.recipeType);
        params.addProperty("recipeh", CobuildToolUtils.dkuHashCode(result.recipeName));
        return new CobuildWt1Event("cobuild-recipe-create", params);
    }

    /**
     * Builds everything for a built-in recipe inside a single read transaction: outputs are
     * resolved first because the default recipe name derives from the first output, and existence
     * is checked last so inputs are validated before outputs.
     */
    private CreationData buildCreationData(
        ToolExecutionContext context,
        Request request,
        SupportedRecipe recipeType
    ) throws Exception {
        var inputObjectIds = normalizeIds(request.inputObjectIds());
        try (var t = transactionService.beginRead()) {
            var outputObjectIds = resolveOutputObjectIds(
                context.projectKey(),
                recipeType,
                inputObjectIds,
                request.outputObjectIds(),
                request.groupKey(),
                request.pivotKey()
            );
            var recipe = buildRecipe(
                context,
                recipeType,
                request,
                inputObjectIds,
                outputObjectIds
            );
            // Classifies the resolved outputs; only the missing ones get dataset creation settings
            // below.
            var existingAndMissingDatasets = getExistingAndMissingDatasets(context.projectKey(), outputObjectIds);
            var creationSettingsData = buildCreationSettingsData(
                context,
                recipeType,
                request,
                recipe,
                inputObjectIds,
                existingAndMissingDatasets.second
            );
            return new CreationData(recipe, creationSettingsData, existingAndMissingDatasets.first, existingAndMissingDatasets.second);
        }
    }

    /**
     * Plugin recipes never create outputs here, so the missing list is empty and the creation
     * settings hold at most the trimmed zone.
     */
    private CreationData buildPluginCreationData(
        ToolExecutionContext context,
        Request request,
        CobuildPluginRecipeService.CobuildPluginRecipe pluginRecipe
    ) throws Exception {
        var inputRoles = normalizeRoleObjectIds(request.pluginInputRoles());
        var outputRoles = normalizeRoleObjectIds(request.pluginOutputRoles());
        // Role descriptions are looked up by role name later, to find which output roles accept
        // datasets.
        var outputRoleDescs = CobuildPluginRecipeService.roleDescsByName(pluginRecipe.outputRoles());
        try (var t = transactionService.beginRead()) {
            var recipe = buildPluginRecipe(context, request, pluginRecipe, inputRoles, outputRoles);
            // Validation of the plugin inputs and outputs runs before any settings are built.
            cobuildPluginRecipeService.validateRecipeIO(context.projectKey(), pluginRecipe, recipe);
            var creationSettingsData = new JsonObject();
            Optional.ofNullable(StringUtils.trimToNull(request.zone()))
                .ifPresent(zone -> creationSettingsData.addProperty("zone", zone));
            var existingOutputDatasets = existingPluginOutputDatasetNames(context.projectKey(), outputRoles, outputRoleDescs);
            return new CreationData(recipe, creationSettingsData, existingOutputDatasets, List.of());
        }
    }

    /**
     * Inputs and outputs are added role by role in the order of the normalized maps, which keep
     * the request's iteration order, and each role keeps its ids in request order.
     */
    private SerializedRecipe buildPluginRecipe(
        ToolExecutionContext context,
        Request request,
        CobuildPluginRecipeService.CobuildPluginRecipe pluginRecipe,
        Map<String, List<String>> inputRoles,
        Map<String, List<String>> outputRoles
    ) {
        var recipe = new SerializedRecipe();
        recipe.projectKey = context.projectKey();
        recipe.type = pluginRecipe.recipeType();
        recipe.name = resolvePluginRecipeName(pluginRecipe, request, inputRoles, outputRoles);

        inputRoles.forEach((role, objectIds) -> objectIds.forEach(objectId -> recipe.addInput(role, objectId)));
        outputRoles.forEach((role, objectIds) -> objectIds.forEach(objectId -> recipe.addOutput(role, objectId, false)));
        return recipe;
    }

    /**
     * Only roles whose description accepts datasets are scanned; each of their ids is resolved,
     * and the names of datasets that already exist are kept, in role order and then id order.
     */
    private List<String> existingPluginOutputDatasetNames(
        String projectKey,
        Map<String, List<String>> outputRoles,
        Map<String, RecipeDesc.IORoleDef> roleDescs
    ) {
        return outputRoles.entrySet().stream()
            .filter(e -> roleDescs.get(e.getKey()).acceptsDataset)
            .flatMap(e -> e.getValue().stream())
            .flatMap(outputObjectId -> existingOutputDatasetName(projectKey, outputObjectId).stream())
            .toList();
    }

    /**
     * Returns the bare dataset name when the resolved location exists; an IOException from the
     * lookup is rethrown unchecked so the method can be used inside a stream.
     */
    private Optional<String> existingOutputDatasetName(String projectKey, String outputObjectId) {
        try {
            var loc = resolveOutputDatasetLoc(projectKey, outputObjectId);
            return datasetsDAO.getOrNullUnsafe(loc) == null ? Optional.empty() : Optional.of(loc.getName());
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    /**
     * Collects the existing managed folders named in the plugin's managed-folder output roles and
     * moves them into the recipe's zone inside a write transaction opened as the calling user.
     */
    private void moveExistingPluginManagedFolderOutputsToCreatedRecipeZone(
        ToolExecutionContext context,
        SerializedRecipe recipe,
        CobuildPluginRecipeService.CobuildPluginRecipe pluginRecipe,
        String recipeId
    ) throws Exception {
        var contextProjectKey = context.projectKey();
        var managedFolderRoles = pluginRecipe.outputRoles().stream()
            .filter(role -> role.acceptsManagedFolder)
            .toList();
        // Returns before opening the transaction when the plugin declares no role that accepts
        // managed folders.
        if (managedFolderRoles.isEmpty()) {
            return;
        }
        try (var transaction = transactionService.beginWriteAsLoggedInUser(context.authCtx())) {
            var managedFolderOutputs = new ArrayList<SmartObjectRef>();
            for (var role : managedFolderRoles) {
                for (var output : recipe.getOutputsForRole(role.name)) {
                    var loc = output.getLoc(contextProjectKey);
                    // Outputs that do not resolve to an existing managed folder are skipped, so
                    // only folders already present before creation are moved.
                    if (taggableObjectsReadService.getOrNullUnsafe(loc.getProjectKey(), ITaggingService.TaggableType.MANAGED_FOLDER, loc.getId()) != null) {
                        managedFolderOutputs.add(SmartObjectRef.fromResolved(
                            ITaggingService.TaggableType.MANAGED_FOLDER,
                            loc.getProjectKey(),
                            loc.getId(),
                            contextProjectKey
                        ));
                    }
                }
            }
            // Nothing is moved when none of the declared folder outputs exists yet.
            if (managedFolderOutputs.isEmpty()) {
                return;
            }
            cobuildRecipeOutputsService.moveOutputsToRecipeZone_T(
                contextProjectKey,
                transaction,
                managedFolderOutputs,
                "plugin managed-folder output",
                recipeId
            );
        }
    }

    /**
     * A given name wins; otherwise the first output id gives compute_<name>, and without outputs
     * the name is <recipeId>_<first input>. With outputs {"out": ["PROJ.scores"]} the result is
     * compute_scores; with no roles at all and recipeId foo it is foo_foo.
     */
    private String resolvePluginRecipeName(
        CobuildPluginRecipeService.CobuildPluginRecipe pluginRecipe,
        Request request,
        Map<String, List<String>> inputRoles,
        Map<String, List<String>> outputRoles
    ) {
        if (StringUtils.isNotBlank(request.recipeName())) {
            return request.recipeName();
        }
        var firstOutput = outputRoles.values().stream()
            .flatMap(List::stream)
            .findFirst();
        if (firstOutput.isPresent()) {
            return "compute_" + stripProjectKeyPrefix(firstOutput.get());
        }
        var firstInput = inputRoles.values().stream()
            .flatMap(List::stream)
            .findFirst()
            .orElse(pluginRecipe.recipeId());
        return pluginRecipe.recipeId() + "_" + stripProjectKeyPrefix(firstInput);
    }

    /**
     * Explicit outputs are normalized and turned into local names when they point into this
     * project; when none are given, names are generated from the type and the first input.
     */
    private List<String> resolveOutputObjectIds(
        String projectKey,
        SupportedRecipe recipeType,
        List<String> inputObjectIds,
        @Nullable List<String> requestOutputObjectIds,
        @Nullable String groupKey,
        @Nullable String pivotKey
    ) throws IOException {
        var outputObjectIds = normalizeIds(requestOutputObjectIds);
        if (!outputObjectIds.isEmpty()) {
            return getOutputsRefNames(projectKey, outputObjectIds);
        }

        return suggestOutputDatasetNames(projectKey, recipeType, inputObjectIds, groupKey, pivotKey);
    }

    /**
     * Validates the input count for the type, then builds a recipe whose inputs and outputs all go
     * in the main role, in list order.
     */
    private SerializedRecipe buildRecipe(
        ToolExecutionContext context,
        SupportedRecipe recipeType,
        Request request,
        List<String> inputObjectIds,
        List<String> outputObjectIds
    ) throws IOException, DKUSecurityException {
        // Both output paths always give at least one name, and resolveRecipeName relies on this
        // for the default name.
        Preconditions.checkArgument(!outputObjectIds.isEmpty(), "outputObjectIds must not be empty");
        // Input datasets are checked for access and existence only when the type's main input is a
        // dataset.
        if (recipeType.mainInputType.equals(ITaggingService.TaggableType.DATASET)) {
            checkInputDatasetsExistAndAuthorized(context.authCtx(), context.projectKey(), inputObjectIds);
        }
        if (SIMPLE_SINGLE_INPUT_TYPES.contains(recipeType) || KEYED_SINGLE_INPUT_TYPES.contains(recipeType)) {
            Preconditions.checkArgument(
                inputObjectIds.size() == 1,
                "%s recipes require exactly 1 input %s",
                recipeType,
                recipeType.mainInputType.toHumanReadableString()
            );
        } else if (VIRTUAL_INPUT_TYPES.contains(recipeType)) {
            Preconditions.checkArgument(
                inputObjectIds.size() >= 2,
                "%s recipes require at least 2 input %s",
                recipeType,
                recipeType.mainInputType.toHumanReadableString()
            );
        }

        var recipe = new SerializedRecipe();
        recipe.projectKey = context.projectKey();
        recipe.type = recipeType.toInternalType();
        recipe.name = resolveRecipeName(recipeType, request, inputObjectIds, outputObjectIds);

        for (var inputDatasetName : inputObjectIds) {
            recipe.addInput("main", inputDatasetName);
        }
        for (var outputDatasetName : outputObjectIds) {
            // A dot is left only in references to another project, since getOutputsRefNames strips
            // the current project's prefix, so outputs in other projects are refused here.
            if (outputDatasetName.contains(".")) {
                throw new CobuildToolValidationException("Cannot use a foreign object as recipe output");
            }
            recipe.addOutput("main", outputDatasetName, false);
        }
        return recipe;
    }

    /**
     * Splits output names into existing and missing datasets, keeping the input order; a missing
     * dataset must lie in the current project because only there can it be created.
     */
    private Pair<List<String>, List<String>> getExistingAndMissingDatasets(String projectKey, List<String> outputDatasetNames) throws IOException {
        var existing = ImmutableList.<String>builder();
        var missing = ImmutableList.<String>builder();
        for (var outputDatasetName : outputDatasetNames) {
            var datasetLoc = resolveOutputDatasetLoc(projectKey, outputDatasetName);
            var ds = datasetsDAO.getOrNullUnsafe(datasetLoc);
            if (ds == null) {
                // dataset is missing, we will create it
                Preconditions.checkArgument(
                    StringUtils.equals(projectKey, datasetLoc.getProjectKey()),
                    "output dataset '%s' cannot be created outside project %s",
                    outputDatasetName,
                    projectKey
                );
                missing.add(datasetLoc.getName());
            } else {
                existing.add(datasetLoc.getName());
            }
        }
        return new Pair<>(existing.build(), missing.build());
    }

    /**
     * Builds the JSON given to the creator: the type-specific key or virtual inputs, the optional
     * zone, and the output dataset creation settings.
     */
    private JsonObject buildCreationSettingsData(
        ToolExecutionContext context,
        SupportedRecipe recipeType,
        Request request,
        SerializedRecipe recipe,
        List<String> inputObjectIds,
        List<String> outputDatasetToCreateNames
    ) throws Exception {
        var creationSettingsData = new JsonObject();

        // A key given for the wrong recipe type is rejected, not ignored, so a caller never
        // believes a key was applied.
        if (SupportedRecipe.PIVOT != recipeType && StringUtils.isNotBlank(request.pivotKey())) {
            throw new CobuildToolValidationException("pivotKey is not valid parameter for %s recipes. It must be set to null or blank".formatted(recipeType));
        }
        if (SupportedRecipe.GROUPING != recipeType && StringUtils.isNotBlank(request.groupKey())) {
            throw new CobuildToolValidationException("groupKey is not valid parameter for %s recipes. It must be set to null or blank".formatted(recipeType));
        }

        // For grouping, a non-blank key must name a column of the first input, but only when that
        // dataset has a schema; with a null schema any key is accepted.
        if (recipeType == SupportedRecipe.GROUPING) {
            var groupKey = request.groupKey();
            var inputDatasetName = inputObjectIds.get(0);
            if (StringUtils.isNotBlank(groupKey)) {
                var datasetFullName = AnyLoc.resolveSmart(context.projectKey(), inputDatasetName);
                var inputDataset = datasetsDAO.getOrNullUnsafe(datasetFullName);
                if (inputDataset == null) {
                    throw new CobuildToolValidationException("Input dataset '%s' could not be found.".formatted(inputDatasetName));
                }
                var schema = inputDataset.getSchema();
                if (schema != null && !schema.hasColumn(groupKey)) {
                    throw new CobuildToolValidationException("groupKey '%s' is not a column of input dataset '%s'.".formatted(groupKey, inputDatasetName));
                }
            }
            // A null or blank key is still written and means a global aggregate; Gson stores a
            // null value as a JSON null.
            creationSettingsData.addProperty("groupKey", groupKey);
        } else if (recipeType == SupportedRecipe.PIVOT) {
            // Pivot recipes cannot be created without a key, which the creator reads under the
            // name "key".
            Preconditions.checkArgument(StringUtils.isNotBlank(request.pivotKey()), "pivot recipes require pivotKey");
            creationSettingsData.addProperty("key", request.pivotKey());
        } else if (VIRTUAL_INPUT_TYPES.contains(recipeType)) {
            var virtualInputs = new JsonArray();
            for (var inputDatasetName : inputObjectIds) {
                virtualInputs.add(inputDatasetName);
            }
            creationSettingsData.add("virtualInputs", virtualInputs);
        }

        // The zone is trimmed, and a blank zone adds no property at all.
        Optional.ofNullable(StringUtils.trimToNull(request.zone()))
            .ifPresent(zone -> creationSettingsData.addProperty("zone", zone));

        addOutputDatasetCreationSettings(
            context,
            request,
            recipe,
            outputDatasetToCreateNames,
            creationSettingsData
        );
        return creationSettingsData;
    }

    /**
     * References into the current project are reduced to their bare names, and other references
     * stay as given. Duplicates are checked after this reduction, so with project PROJ both
     * "PROJ.a" and "a" become "a" and are rejected.
     */
    private List<String> getOutputsRefNames(String projectKey, List<String> outputObjectIds) {
        var refs = outputObjectIds
            .stream()
            .map(outputObjectId -> {
                var loc = resolveOutputDatasetLoc(projectKey, outputObjectId);
                return StringUtils.equals(projectKey, loc.getProjectKey()) ? loc.getName() : outputObjectId;
            })
            .toList();
        Preconditions.checkArgument(
            new HashSet<>(refs).size() == refs.size(),
            "outputObjectIds must not contain duplicates"
        );
        return refs;
    }

    /**
     * Derives one base name per output from the first input without its project prefix, or from
     * "created_from" when there are no inputs, then makes each name usable in the project.
     */
    private List<String> suggestOutputDatasetNames(
        String projectKey,
        SupportedRecipe recipeType,
        List<String> inputObjectIds,
        @Nullable String groupKey,
        @Nullable String pivotKey
    ) throws IOException {
        var inputName = inputObjectIds.isEmpty() ? "created_from" : stripProjectKeyPrefix(inputObjectIds.get(0));
        var baseNames = switch (recipeType) {
            case PREPARE -> List.of(inputName + "_prepared");
            case SAMPLING -> List.of(inputName + "_filtered");
            case DISTINCT -> List.of(inputName + "_distinct");
            case SORT -> List.of(inputName + "_sorted");
            case TOPN -> List.of(inputName + "_topn");
            case WINDOW -> List.of(inputName + "_windows");
            case SYNC -> List.of(inputName + "_copy");
            case EXTRACT_FAILED_ROWS -> List.of(inputName + "_failed_rows");
            case JOIN, FUZZYJOIN, GEOJOIN -> List.of(inputName + "_joined");
            case VSTACK -> List.of(inputName + "_stacked");
            // Key parts are sanitized first; groupKey "Order Date!" on input orders gives
            // orders_by_Order_Date, and a null key gives orders_by_all.
            case GROUPING -> List.of(inputName + "_by_" + StringUtils.defaultIfBlank(sanitizeDatasetNamePart(groupKey), "all"));
            case PIVOT -> List.of(inputName + "_by_" + StringUtils.defaultIfBlank(sanitizeDatasetNamePart(pivotKey), "pivot"));
            // Split gets two outputs from the same base name; the loop below keeps the second one
            // distinct from the first.
            case SPLIT -> List.of(inputName + "_split", inputName + "_split");
            case SQL_QUERY -> List.of(inputName + "_sql");
            case PYTHON -> List.of(inputName + "_python");
            default -> List.of(inputName + "_transformed");
        };

        var suggestedNames = new ArrayList<String>();
        for (var baseName : baseNames) {
            // If transmogrifyName returns a name already suggested in this call, numbered variants
            // base_2, base_3 and so on are tried until the result is new within this call.
            var uniqueName = datasetSaveService.transmogrifyName(projectKey, baseName);
            var suffix = 2;
            while (suggestedNames.contains(uniqueName)) {
                uniqueName = datasetSaveService.transmogrifyName(projectKey, baseName + "_" + suffix);
                suffix += 1;
            }
            suggestedNames.add(uniqueName);
        }
        return suggestedNames;
    }

    /**
     * For each input, read access is checked before existence, so an unauthorized caller gets the
     * access error, not a message revealing whether the dataset exists.
     */
    private void checkInputDatasetsExistAndAuthorized(AuthCtx authCtx, String projectKey, List<String> inputDatasetNames) throws IOException, DKUSecurityException {
        for (var inputDatasetName : inputDatasetNames) {
            var datasetLoc = DatasetLocUtils.resolveSmart(projectKey, inputDatasetName);
            projectsService.failIfNoDatasetReadUseAccess(authCtx, datasetLoc, projectKey);
            var ds = datasetsDAO.getOrNullUnsafe(datasetLoc);
            Preconditions.checkArgument(ds != null, "input dataset '%s' does not exist in project %s", inputDatasetName, projectKey);
        }
    }

    /**
     * A given name wins; split uses its single input, giving split_orders for PROJ.orders, because
     * it has two outputs; every other type uses the first output, such as compute_orders_prepared.
     */
    private String resolveRecipeName(
        SupportedRecipe recipeType,
        Request request,
        List<String> inputObjectIds,
        List<String> outputObjectIds
    ) {
        if (StringUtils.isNotBlank(request.recipeName())) {
            return request.recipeName();
        }
        if (recipeType == SupportedRecipe.SPLIT) {
            return "split_" + stripProjectKeyPrefix(inputObjectIds.get(0));
        }
        return "compute_" + stripProjectKeyPrefix(outputObjectIds.get(0));
    }

    /**
     * Fully qualified names resolve as they are; any failure falls back to resolving against the
     * current project.
     */
    private DatasetLocUtils.DatasetLoc resolveOutputDatasetLoc(String projectKey, String outputDatasetName) {
        try {
            return DatasetLocUtils.resolveFull(outputDatasetName);
        } catch (Exception ignored) {
            // Not a fully qualified name: resolve it relative to the project
            return DatasetLocUtils.resolveSmart(projectKey, outputDatasetName);
        }
    }

    /**
     * Settings come from the managed dataset options for the main role, adjusted for the requested
     * connection and zone. With one output, a createOutputDataset flag is set only when that
     * output is missing; with several outputs, each missing dataset gets the same settings under
     * main in a per-role map.
     */
    private void addOutputDatasetCreationSettings(
        ToolExecutionContext context,
        Request request,
        SerializedRecipe recipe,
        List<String> outputDatasetToCreateNames,
        JsonObject creationSettingsData
    ) throws Exception {
        var outputDatasetSettings = CobuildDatasetUtils.buildOutputDatasetSettings(
            managedDatasetsCreationService.getOptionsForRecipe(
                recipe,
                "main",
                context.authCtx(),
                true,
                false,
                false,
                false,
                null
            ),
            context,
            request.connection(),
            request.zone()
        );

        // With several outputs in the main role, dataset creation settings are given per role and per dataset
        if (recipe.getOutputsForRole("main").size() > 1) {
            var settingsByRole = new JsonObject();
            var mainRoleSettings = new JsonObject();
            for (var outputDatasetName : outputDatasetToCreateNames) {
                mainRoleSettings.add(outputDatasetName, JSON.toJsonElement(outputDatasetSettings));
            }
            settingsByRole.add("main", mainRoleSettings);
            creationSettingsData.add("outputDatasetsCreationSettingsByRole", settingsByRole);
        } else {
            creationSettingsData.addProperty("createOutputDataset", !outputDatasetToCreateNames.isEmpty());
            creationSettingsData.add("outputDatasetSettings", JSON.toJsonElement(outputDatasetSettings));
        }
    }

    /**
     * Strips characters that are neither word characters nor whitespace, then turns runs of
     * whitespace into single underscores. Java's \w without flags covers only ASCII letters,
     * digits and underscore, so non-ASCII letters are removed, and a null value gives an empty
     * string.
     */
    private String sanitizeDatasetNamePart(@Nullable String value) {
        return StringUtils.defaultString(value).replaceAll("[^\\w\\s]", "").replaceAll("\\s+", "_");
    }

    /**
     * Rewrites a parsed payload for a stored recipe, receiving the recipe with its raw payload and
     * the current params.
     */
    @FunctionalInterface
    private interface RecipePayloadFixup<P> {
        P apply(SerializedRecipe.SerializedRecipeAndPayload recipeAndPayload, P params) throws IOException;
    }

    /**
     * Only vstack and split payloads are rewritten; every other built-in type keeps the payload
     * its creator wrote.
     */
    private void fixupRecipe(ToolExecutionContext context, SupportedRecipe recipeType, RecipeCreator.CreationResult creationResult) throws IOException {
        if (recipeType == SupportedRecipe.VSTACK) {
            fixupRecipePayload(context, creationResult.id, VStackRecipePayloadParams.class, VStackRecipePayloadParams::new, (srp, params) -> {
                // Vstack is set to union mode and selects every column found in any input.
                params.mode = VStackRecipePayloadParams.SchemaMergeMode.UNION;
                params.selectedColumns = getUnionInputColumnNames(context.projectKey(), srp.recipe);
                return params;
            });
        } else if (recipeType == SupportedRecipe.SPLIT) {
            fixupRecipePayload(context, creationResult.id, SplitRecipePayloadParams.class, SplitRecipePayloadParams::new, (srp, params) -> {
                params.mode = SplitRecipePayloadParams.Mode.RANDOM;
                var outputs = srp.recipe.getFlatOutputs();
                // Outputs share 100 percent evenly: two outputs get 50 each and three get about
                // 33.33 each as floats; with a single output the loop makes one split at 100, and
                // with none it makes no split.
                var share = outputs.size() <= 1 ? 100f : (100f / outputs.size());
                var splits = new ArrayList<SplitRecipePayloadParams.ShareSplitDesc>();
                for (int i = 0; i < outputs.size(); i++) {
                    var split = new SplitRecipePayloadParams.ShareSplitDesc();
                    split.outputIndex = i;
                    split.share = share;
                    splits.add(split);
                }
                params.randomSplits = splits;
                return params;
            });
        }
    }

    /**
     * Reloads the stored recipe and payload in a write transaction opened as the calling user,
     * parses the payload as P, or uses the default params when parsing gives null, applies the
     * fixup, saves the params as pretty JSON and commits.
     */
    private <P> void fixupRecipePayload(
        ToolExecutionContext context,
        String recipeName,
        Class<P> paramsClass,
        Supplier<P> defaultParams,
        RecipePayloadFixup<P> fixup
    ) throws IOException {
        try (var t = transactionService.beginWriteAsLoggedInUser(context.authCtx())) {
            var sr = recipesDAO.getOrNull(context.projectKey(), recipeName);
            var payload = recipesDAO.getPayloadOrNull(context.projectKey(), recipeName);
            // Both the recipe and its payload must be found again after creation; if either is
            // null an IllegalArgumentException is thrown and nothing is saved or committed.
            if (sr == null || payload == null) {
                throw new IllegalArgumentException("Creation failed. The recipe '" + recipeName + "' cannot be not found back in project " + context.projectKey());
            }
            var srp = new SerializedRecipe.SerializedRecipeAndPayload(sr, payload);
            var params = JSON.parse(srp.payload, paramsClass);
            if (params == null) {
                params = defaultParams.get();
            }

            params = fixup.apply(srp, params);
            recipesDAO.save(context.projectKey(), srp.recipe.name, srp.recipe, JSON.pretty(params));
            t.commit("initialize recipe %s".formatted(recipeName));
        }
    }

    /**
     * Collects column names across the main inputs in first-seen order without duplicates: inputs
     * with columns (id, name) and (name, age) give [id, name, age]. Inputs with a blank ref, a
     * missing dataset or no schema add nothing.
     */
    private List<String> getUnionInputColumnNames(String projectKey, SerializedRecipe recipe) throws IOException {
        var inputs = recipe.getInputsForRole("main");
        if (inputs == null || inputs.isEmpty()) {
            return List.of();
        }
        var columnNames = new LinkedHashSet<String>();
        for (var input : inputs) {
            if (input.ref != null && !input.ref.isBlank()) {
                var loc = AnyLoc.resolveSmart(projectKey, input.ref);
                var ds = datasetAccessService.getOrNull(loc.getProjectKey(), loc.getId());
                if (ds != null && ds.getSchema() != null) {
                    ds.getSchema().getColumns().stream()
                            .map(SchemaColumn::getName)
                            .forEach(columnNames::add);
                }
            }
        }
        return new ArrayList<>(columnNames);
    }

    /**
     * Removes everything up to and including the first dot: PROJ.orders becomes orders, a.b.c
     * becomes b.c, and a name without a dot is unchanged.
     */
    private String stripProjectKeyPrefix(String name) {
        return name.replaceFirst("^[^.]*\\.", "");
    }

    private static boolean isBuiltInRecipeType(String recipeType) {
        return findBuiltInRecipeType(recipeType).isPresent();
    }

    /**
     * Normalizes the request value with SupportedRecipe.getNormalizedType and compares it with
     * each label; EnumSet iterates in declaration order, so the first matching constant is
     * returned.
     */
    private static Optional<SupportedRecipe> findBuiltInRecipeType(String recipeType) {
        var normalizedRecipeType = SupportedRecipe.getNormalizedType(recipeType);
        return EnumSet.allOf(SupportedRecipe.class).stream()
                .filter(t -> t.label.equals(normalizedRecipeType))
                .findFirst();
    }

    /**
     * Trims every id and drops null and blank ones, keeping order and duplicates: [" a ", " ",
     * null, "b"] becomes [a, b], and a null list becomes an empty list.
     */
    private static List<String> normalizeIds(@Nullable List<String> objectIds) {
        return objectIds == null ? List.of() : objectIds.stream()
                .map(StringUtils::trimToNull)
                .filter(StringUtils::isNotBlank)
                .toList();
    }

    /**
     * Trims role names and their ids, drops roles whose name is blank or whose id list ends up
     * empty, and keeps the source map's iteration order; if two roles trim to the same name, the
     * later one replaces the earlier.
     */
    private static Map<String, List<String>> normalizeRoleObjectIds(@Nullable Map<String, List<String>> objectIdsByRole) {
        if (objectIdsByRole == null) {
            return Map.of();
        }
        var normalized = new LinkedHashMap<String, List<String>>();
        objectIdsByRole.forEach((role, objectIds) -> {
            var normalizedRole = StringUtils.trimToNull(role);
            var normalizedObjectIds = normalizeIds(objectIds);
            if (StringUtils.isNotBlank(normalizedRole) && !normalizedObjectIds.isEmpty()) {
                normalized.put(normalizedRole, normalizedObjectIds);
            }
        });
        return normalized;
    }
}

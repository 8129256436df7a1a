/*
 * Produces a preview sample of a Prepare recipe's output for the assistant, optionally after
 * applying a JSON Patch to the recipe payload in memory only. execute rechecks the admin
 * sample-sharing setting and resolves the row limit, then getSampleMemTable runs the steps in
 * order: load and type-check the recipe, build the shaker script, start a refresh-table future,
 * and wait for its in-memory table. The script and future are built inside one read transaction,
 * and the wait happens after that transaction closes. The resulting table is turned into
 * simplified headers, a TSV sample and a proposed output schema, which are returned with the
 * warnings and truncation flags.
 */
package com.daltetra.dip.server.cobuild.tools.recipes;

import com.daltetra.dip.coremodel.SchemaColumn;
import com.daltetra.dip.coremodel.SerializedRecipe;
import com.daltetra.dip.datasets.DatasetSelectionToMemTable;
import com.daltetra.dip.exceptions.DKUSecurityException;
import com.daltetra.dip.futures.FutureResponse;
import com.daltetra.dip.futures.FutureService;
import com.daltetra.dip.recipes.shaker.ShakerRecipeMeta;
import com.daltetra.dip.security.DSSAuthCtx;
import com.daltetra.dip.security.Privileges;
import com.daltetra.dip.server.cobuild.CobuildWt1Event;
import com.daltetra.dip.server.cobuild.models.RecipeWithPayload;
import com.daltetra.dip.server.cobuild.runtime.CobuildAbortHooks;
import com.daltetra.dip.server.cobuild.tools.CobuildTool;
import com.daltetra.dip.server.cobuild.tools.CobuildToolValidationException;
import com.daltetra.dip.server.cobuild.tools.ContainsCustomerData;
import com.daltetra.dip.server.cobuild.tools.common.CobuildRecipeService;
import com.daltetra.dip.server.cobuild.utils.CobuildAdminSettingsUtils;
import com.daltetra.dip.server.cobuild.utils.CobuildFormattingUtils;
import com.daltetra.dip.server.cobuild.utils.JsonSchemaDoc;
import com.daltetra.dip.server.cobuild.utils.validation.JsonArrayNode;
import com.daltetra.dip.server.datasets.DatasetAccessService;
import com.daltetra.dip.server.services.TransactionService;
import com.daltetra.dip.server.services.licensing.LimitsStatusComputer;
import com.daltetra.dip.shaker.CachingUseCase;
import com.daltetra.dip.shaker.filter.FilterRequest;
import com.daltetra.dip.shaker.model.SerializedShakerScript;
import com.daltetra.dip.shaker.server.DataService;
import com.daltetra.dip.shaker.server.RefreshTableService;
import com.daltetra.dip.shaker.server.SerializedMemTableV2;
import com.daltetra.dip.util.AnyLoc;
import com.daltetra.dip.utils.JSON;
import com.daltetra.dip.warnings.WarningsContext;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.google.common.base.Preconditions;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.reflect.TypeToken;

import jakarta.validation.constraints.NotBlank;

import java.io.IOException;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.function.Predicate;
import java.util.stream.Collectors;

import org.jspecify.annotations.Nullable;
import org.springframework.beans.factory.annotation.Autowired;

/**
 * Show a sample of the output of a prepare recipe, potentially with a given patch
 * applied to it (in memory).
 * <p>
 * If the patch is null, the current script is used. Otherwise, the patch is
 * applied to the script in memory and the resulting script is used. The patch is never saved.
 */
public class CobuildViewPrepareSampleTool extends CobuildTool<CobuildViewPrepareSampleTool.Request, CobuildViewPrepareSampleTool.Result> {
    /**
     * Reported by META.toolName() as the identifier of this tool.
     */
    public static final String TOOL_NAME = "view_prepare_sample";

    /**
     * Passed as both limit arguments to resolveSampleLimits; the resolved row count, not this
     * constant, caps the script selection and the TSV rows.
     */
    static final int SAMPLE_SIZE = 50;

    /**
     * A null patch means the saved payload is sampled as is; columnsToInclude is forwarded
     * unchanged to the TSV formatter, which applies the filtering.
     */
    public static record Request(
        @JsonSchemaDoc("Name of the Prepare recipe to which sample we want to see")
        @NotBlank
        String recipeName,

        @JsonArrayNode
        @JsonSchemaDoc(
                "RFC 6902 JSON Patch array. " +
                "Each element has 'op' (add/remove/replace/move/copy/test), " +
                "'path' (JSON Pointer, e.g. '/name'), and optionally 'value' or 'from'.")
        @Nullable
        ArrayNode patch,

        @JsonSchemaDoc("Optional list of column names that should be returned in the sample. If missing or empty, all columns will be returned. Use it to view only relevant columns, or to exclude columns with very large values.")
        @Nullable
        Set<String> columnsToInclude
    ) {
        @NotBlank
        public String recipeName() { return this.recipeName ;}
    }

    /**
     * Marked as customer data because tsvSampleData and the headers carry actual row values from
     * the dataset.
     */
    @ContainsCustomerData
	public static record Result(
            List<SimpleHeader> headers,
            WarningsContext.SerializedWarnings warnings,
            String tsvSampleData,
            JsonObject proposedOutputSchema,
            boolean outputLimitedByAdminSettings,
            Set<String> columnsWithLargeTruncatedValues,
            boolean excessivelyLargeOutputTruncated)
    {}

    /**
     * A reduced view of one memtable header, built by getHeaders from the header's schema column,
     * its selected meaning and its candidate meanings.
     */
    public static record SimpleHeader(
            DataService.ShakerRecipeSchemaColumn columnSchema,
            SerializedMemTableV2.MeaningResult selectedMeaning,
            List<SerializedMemTableV2.MeaningResult> possibleMeanings)
    {}

    /**
     * Retrieve some metadata about the tool
     */
    public static CobuildToolMeta<Request, Result> META = new CobuildToolMeta<Request, Result>() {
        @Override
        public String toolName() {
            return TOOL_NAME;
        }

        @Override
        public String description() {
            // The text tells the caller how the patch can disable steps, preview a single step or
            // add a step; the patch itself only ever reaches the payload through
            // applyPatchInMemory.
            return """
                   Allows visualizing a sample of rows for a given state of a Prepare recipe. An optional JSON patch can be applied to the payload of the Prepare recipe before computing the sample, in order to simulate the impact of those changes. This patch is preview-only, it WILL NOT be saved to the recipe. Possible use-cases:
                   - without a patch, view a sample of the recipe's output in its current state
                   - use a patch to disable (disabled=true) *one or more* steps to compare the input with or without them
                   - use a patch to preview (preview=true) a *single step" to view the result of the the script for *all the steps up to and including this step* but
                     ignoring the ones after it
                   - use a patch to add a step to see how if affects the output
                   """;
        }

        @Override
        public Class<Request> requestClass() {
            return Request.class;
        }

        @Override
        public List<Privileges.ProjectLevelPrivilegeType> requiredProjectPrivileges() {
            // Reading configuration is the only project privilege required, even though the output
            // contains dataset rows.
            return List.of(Privileges.ProjectLevelPrivilegeType.READ_CONF);
        }

        @Override
        public List<Predicate<LimitsStatusComputer.LicensedProfile>> requiredUserProfileCapabilities() {
            // The caller's licensed profile must also allow reading project content.
            return List.of((LimitsStatusComputer.LicensedProfile profile) -> profile.mayReadProjectContent);
        }

        @Override
        public boolean isAvailable(DSSAuthCtx authCtx) {
            // Hides the tool when sample sharing is disabled; execute checks the same setting
            // again because it may change after the tool is listed.
            return CobuildAdminSettingsUtils.isSendSampleValuesEnabled();
        }

        @Override
        public CobuildTool<Request, Result> buildHandler() {
            return new CobuildViewPrepareSampleTool();
        }
    };

    /**
     * Collaborators used by the private helpers below; abortHooks links the running refresh job to
     * abort handling.
     */
    @Autowired private CobuildRecipeService cobuildRecipeService ;
    @Autowired private TransactionService transactionService;
    @Autowired private RefreshTableService refreshTableService;
    @Autowired private FutureService futureService;
    @Autowired private DatasetAccessService datasetAccessService;
    @Autowired private CobuildAbortHooks abortHooks;

    /**
     * Declares a transient activity whose message links to the recipe through the project key and
     * recipe name.
     */
    @Override
    public Optional<LifecycleActivities<Result>> getLifecycleActivities(ToolExecutionContext context, Request request) throws Exception {
        return createTransientLifecycle(
                translate(context, "COBUILD.ACTIVITY.VIEW_PREPARE_SAMPLE.STARTED",
                        "**Previewing** sample output for prepare script [%s](RECIPE:%s.%s)".formatted(request.recipeName, context.projectKey(), request.recipeName),
                        "recipe", request.recipeName, "projectKey", context.projectKey())
        );
    }

    @Override
    public CobuildWt1Event getWt1Event(ToolExecutionContext context, Request request, Result result) {
        // No telemetry event is sent for this tool, whatever the request or result.
        return CobuildWt1Event.NO_EVENT;
    }

    @Override
    public Result execute(ToolExecutionContext context, Request request) throws Exception {
        // Guards the case where the setting was turned off between listing and execution.
        if (!CobuildAdminSettingsUtils.isSendSampleValuesEnabled()) {
            throw new CobuildToolValidationException("Sample values sharing is disabled by your administrator.");
        }

        // The same effective row count is used both to cap the script's selection and to bound the
        // TSV, so the two cannot disagree.
        var limitResolution = CobuildAdminSettingsUtils.resolveSampleLimits(context, SAMPLE_SIZE, SAMPLE_SIZE);
        int effectiveSampleRows = limitResolution.effectiveRows();

        SerializedMemTableV2 memTable = getSampleMemTable(context, request, effectiveSampleRows);
        List<SimpleHeader> headers = getHeaders(memTable);
        // The formatter returns the TSV text, the set of columns whose large values were cut, and
        // whether the overall output was truncated.
        var toTsvResult = CobuildFormattingUtils.toTsv(effectiveSampleRows, memTable, request.columnsToInclude());

        // Left empty when the memtable has no new recipe schema. Each column maps to its type and
        // a comma-joined list of the storableAs keys whose value is true; for example, keys
        // A=true, B=false and C=true give "A,C".
        JsonObject proposedOutputSchema = new JsonObject();
        if (memTable.newRecipeSchema != null) {
            memTable.newRecipeSchema.columns.forEach((name, column) -> {
                JsonObject columnInfo = new JsonObject();
                columnInfo.addProperty("type", column.column.getType().toString());
                columnInfo.addProperty("alsoStorableAs", column.storableAs
                        .entrySet()
                        .stream()
                        .filter(e -> e.getValue())
                        .map(Map.Entry::getKey)
                        .collect(Collectors.joining(",")));
                proposedOutputSchema.add(name, columnInfo);
            });
        }

        // Result arguments follow the record's component order, with the admin-limit flag coming
        // from the limit resolution and both truncation values coming from the TSV result.
        return new Result(headers, memTable.warnings, toTsvResult.tsv(), proposedOutputSchema, limitResolution.outputLimitedByAdminSettings(), toTsvResult.columnsWithTruncatedValues(), toTsvResult.finalOutputTruncated());
    }

    /**
     * Builds the script and the refresh future under a read transaction, then runs and awaits the
     * future after the transaction is closed, so the transaction is not held during the
     * computation.
     */
    private SerializedMemTableV2 getSampleMemTable(ToolExecutionContext context, Request request, int effectiveSampleRows) throws Exception {
        DSSAuthCtx authCtx = context.authCtx();
        String projectKey = context.projectKey();

        RecipeWithPayload rp = getRecipeWithPayload(authCtx, projectKey, request);

        RefreshTableService.RefreshTableFutureThread ft;
        try (var tx = transactionService.beginRead()) {
            var script = getShakerScript(authCtx, projectKey, request, rp, effectiveSampleRows);
            ft = refreshTableFuture(rp, projectKey, authCtx, script);
        }
        // The TypeToken carries the generic type FutureResponse<SerializedMemTableV2> so that the
        // response can be deserialized.
        var futureResponse = futureService.runFuture(ft, 0, new TypeToken<FutureResponse<SerializedMemTableV2>>(){});

        // The hook is registered with the job id for as long as the wait lasts, and
        // try-with-resources removes it again whether the wait returns or throws.
        try (var ignored = abortHooks.pushFutureJobHook(futureResponse.jobId)) {
            return futureService.waitForFinalResponse(futureResponse).result;
        }
    }

    /**
     * Loads the recipe and its payload, then rejects any recipe whose type differs from the shaker
     * recipe type. Preconditions reports this as an IllegalArgumentException naming the recipe and
     * its actual type.
     */
    private RecipeWithPayload getRecipeWithPayload(DSSAuthCtx authCtx, String projectKey, Request request) throws DKUSecurityException, IOException {
        RecipeWithPayload rp = cobuildRecipeService.getRecipeWithPayloadUnsafe(authCtx, projectKey, request.recipeName);
        String recipeName = request.recipeName;
        String type = rp.recipe.type;
        boolean isShakerRecipe = ShakerRecipeMeta.META.getType().equals(type);
        Preconditions.checkArgument(isShakerRecipe, "Expected a prepare recipe, but instead got recipe '%s' which has type %s", recipeName, type);
        return rp;
    }
    
    /**
     * The patch is applied to rp before rp.payload is parsed, so that any change it makes is
     * visible in the script. Origin, context project key and recipe schema are filled only when
     * they are missing. If parsing yields null, null is returned and no defaults or caps are
     * applied.
     */
    private SerializedShakerScript getShakerScript(DSSAuthCtx authCtx, String projectKey, Request request, RecipeWithPayload rp, int effectiveSampleRows) throws IOException {
        if (request.patch != null) {
            // The Jackson ArrayNode is converted to the Gson JsonArray that applyPatchInMemory
            // expects by going through its JSON string.
            JsonArray patch = JSON.parse(request.patch.toString(), JsonArray.class);
            cobuildRecipeService.applyPatchInMemory(authCtx, projectKey, patch, rp);
        }

        SerializedShakerScript script = JSON.parse(rp.payload, SerializedShakerScript.class);
        if (script != null) {
            if (script.origin == null) {
                script.origin = SerializedShakerScript.ShakerOrigin.PREPARE_RECIPE;
            }

            if (script.contextProjectKey == null) {
                script.contextProjectKey = projectKey;
            }

            if (script.recipeSchema == null) {
                // No recipe schema in the payload: rebuild it from the output dataset schema.
                AnyLoc outputDatasetLoc = getOutputDatasetLoc(rp, projectKey);
                script.recipeSchema = buildRecipeSchemaFromOutputDataset(outputDatasetLoc);
            }
            // Runs after the defaults are filled, so that a script without sampling settings still
            // gets a capped selection.
            applySelectionCaps(script, effectiveSampleRows);
        }
        return script;
    }

    /** Cap the exploration sample so the tool never materializes more rows than the effective limit. */
    private void applySelectionCaps(SerializedShakerScript script, int effectiveSampleRows) {
        // A missing sampling block or selection is first created, using the head-10K selection as
        // the base; both record limits are then always overwritten, so an effective limit of 50
        // leaves maxRecords=50 and maxRecordsForDisplay=50.
        if (script.explorationSampling == null) {
            script.explorationSampling = new SerializedShakerScript.ShakerExplorationSampleSettings();
        }
        if (script.explorationSampling.selection == null) {
            script.explorationSampling.selection = DatasetSelectionToMemTable.newHead10K();
        }
        script.explorationSampling.selection.maxRecords = effectiveSampleRows;
        script.explorationSampling.selection.maxRecordsForDisplay = effectiveSampleRows;
    }

    /**
     * Each output dataset column becomes a persistent, non-deleted schema column, added to both
     * the name map and the order list in the dataset's column order. If the dataset has no schema,
     * the result has only the dataset type and no columns.
     */
    private DataService.ShakerRecipeSchema buildRecipeSchemaFromOutputDataset(AnyLoc outputDatasetLoc) throws IOException {
        var dataset = datasetAccessService.getMandatoryUnsafe(outputDatasetLoc.getProjectKey(), outputDatasetLoc.getId());
        DataService.ShakerRecipeSchema schema = new DataService.ShakerRecipeSchema();
        schema.outputDatasetType = dataset.getType();
        if (dataset.getSchema() != null) {
            for (SchemaColumn column : dataset.getSchema().getColumns()) {
                DataService.ShakerRecipeSchemaColumn schemaColumn = new DataService.ShakerRecipeSchemaColumn();
                schemaColumn.persistent = true;
                schemaColumn.deleted = false;
                schemaColumn.column = new SchemaColumn(column);
                schema.columns.put(schemaColumn.column.getName(), schemaColumn);
                schema.columnsOrder.add(schemaColumn.column.getName());
            }
        }
        return schema;
    }

    /**
     * The dataset's own project key and id are used for the input, while the recipe's project is
     * passed as the context project. Caching is disabled and no filters are applied, so every call
     * recomputes the sample from the script.
     */
    private RefreshTableService.RefreshTableFutureThread refreshTableFuture(RecipeWithPayload rp, String projectKey, DSSAuthCtx authCtx, SerializedShakerScript script) throws Exception {
        AnyLoc datasetLoc = getInputDatasetLoc(rp, projectKey);

        var noFilters = new FilterRequest();
        boolean allowCache = false;
        return refreshTableService.getRefreshTableFuture(
                authCtx,
                datasetLoc.getProjectKey(),
                projectKey,
                datasetLoc.getId(),
                script,
                allowCache,
                null,
                CachingUseCase.EXPLORE,
                noFilters,
                null
        );
    }

    /**
     * A Prepare recipe here must have exactly one input in the "main" role; zero or several inputs
     * throw IllegalStateException with the count.
     */
    private static AnyLoc getInputDatasetLoc(RecipeWithPayload rp, String projectKey) {
        List<SerializedRecipe.RecipeInput> inputs = rp.recipe.getInputsForRole("main");
        if (inputs.size() != 1) {
            throw new IllegalStateException("Expected exactly one recipe input for Prepare script, but got " + inputs.size());
        }
        return inputs.get(0).getLoc(projectKey);
    }

    /**
     * Counts every output across roles; anything other than exactly one throws
     * IllegalStateException.
     */
    private static AnyLoc getOutputDatasetLoc(RecipeWithPayload rp, String projectKey) {
        List<SerializedRecipe.RecipeOutput> outputs = rp.recipe.getFlatOutputs();
        if (outputs.size() != 1) {
            throw new IllegalStateException("Expected exactly one recipe output for Prepare script, but got " + outputs.size());
        }
        return outputs.get(0).getLoc(projectKey);
    }

    /**
     * Keeps the memtable's header order. Each SimpleHeader takes the header's recipe schema
     * column, its selected type and its possible types.
     */
    private static List<SimpleHeader> getHeaders(SerializedMemTableV2 memTable) {
        return memTable.headers
                .stream()
                .map(header -> new SimpleHeader(header.recipeSchemaColumn, header.selectedType, header.possibleTypes))
                .toList();
    }
}

/*
 * Produces a preview sample of a Prepare recipe's output, optionally after applying a JSON Patch
 * to its payload in memory only. execute checks the admin sample-sharing setting and resolves the
 * row limit. It then loads and type-checks the recipe, and inside a read transaction patches the
 * payload, parses it into a shaker script, fills in missing defaults and caps sampling to the
 * resolved row count. The script is run as a refresh-table future on the recipe's single main
 * input and awaited under an abort hook. The resulting mem table is reshaped into headers, TSV
 * rows and a type map of the proposed output columns.
 */
package com.daltetra.dip.server.cobuild.tools.recipes;

import com.daltetra.dip.coremodel.Dataset;
import com.daltetra.dip.coremodel.SchemaColumn;
import com.daltetra.dip.coremodel.SerializedRecipe;
import com.daltetra.dip.datasets.DatasetSelectionToMemTable;
import com.daltetra.dip.exceptions.DKUSecurityException;
import com.daltetra.dip.futures.FutureAborter;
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
import com.daltetra.dip.transactions.ifaces.Transaction;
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
import java.util.Set;
import java.util.function.Predicate;
import java.util.stream.Collectors;

import javax.annotation.Nullable;

import org.springframework.beans.factory.annotation.Autowired;

public class CobuildViewPrepareSampleTool extends CobuildTool<CobuildViewPrepareSampleTool.Request, CobuildViewPrepareSampleTool.Response> {

    public static final String TOOL_NAME = "view_prepare_sample";

    /**
     * Requested row count, passed as both arguments to resolveSampleLimits; the resolved
     * effectiveRows, not this constant, caps the script selection and the TSV output.
     */
    static final int SAMPLE_SIZE = 50;

    /**
     * The patch is applied only to the in-memory copy of the recipe payload. columnsToInclude is
     * forwarded only to the TSV formatter, so headers and proposedOutputSchema still cover every
     * column.
     */
    public record Request(
            @JsonSchemaDoc("Name of the Prepare recipe to which sample we want to see") @NotBlank String recipeName,
            @JsonSchemaDoc("RFC 6902 JSON Patch array. Each element has 'op' (add/remove/replace/move/copy/test), 'path' (JSON Pointer, e.g. '/name'), and optionally 'value' or 'from'.") @JsonArrayNode @Nullable ArrayNode patch,
            @JsonSchemaDoc("Optional list of column names that should be returned in the sample. If missing or empty, all columns will be returned.") @Nullable Set<String> columnsToInclude) {
        @NotBlank
        public String recipeName() {
            return recipeName;
        }
    }

    @ContainsCustomerData
    public record Response(List<SimpleHeader> headers, WarningsContext.SerializedWarnings warnings,
                           String tsvSampleData, JsonObject proposedOutputSchema,
                           boolean outputLimitedByAdminSettings) {

    }

    /**
     * Reduced view of a mem table header, keeping only its recipe schema column, selected meaning
     * and possible meanings.
     */
    public record SimpleHeader(DataService.ShakerRecipeSchemaColumn columnSchema, SerializedMemTableV2.MeaningResult selectedMeaning,
                               List<SerializedMemTableV2.MeaningResult> possibleMeanings) {

    }

    /**
     * Static descriptor: callers need READ_CONF on the project and a profile with
     * mayReadProjectContent, and the tool is offered only while sample-value sharing is enabled.
     */
    public static CobuildToolMeta<Request, Response> META = new CobuildToolMeta<>() {

        @Override
        public String toolName() {
            return TOOL_NAME;
        }

        @Override
        public String description() {
            return "Allows visualizing a sample of rows for a given state of a Prepare recipe. An optional JSON patch can be applied to the payload of the Prepare recipe before computing the sample, in order to simulate the impact of those changes. This patch is preview-only, it WILL NOT be saved to the recipe. Possible use-cases:\n"
                    + "- without a patch, view a sample of the recipe's output in its current state\n"
                    + "- use a patch to disable (disabled=true) *one or more* steps to compare the input with or without them\n"
                    + "- use a patch to preview (preview=true) a *single step\" to view the result of the the script for *all the steps up to and including this step* but\n  ignoring the ones after it\n"
                    + "- use a patch to add a step to see how if affects the output\n";
        }

        @Override
        public Class<Request> requestClass() {
            return Request.class;
        }

        @Override
        public List<Privileges.ProjectLevelPrivilegeType> requiredProjectPrivileges() {
            return List.of(Privileges.ProjectLevelPrivilegeType.READ_CONF);
        }

        @Override
        public List<Predicate<LimitsStatusComputer.LicensedProfile>> requiredUserProfileCapabilities() {
            return List.of(profile -> profile.mayReadProjectContent);
        }

        @Override
        public boolean isAvailable(DSSAuthCtx authCtx) throws Exception {
            // execute repeats this same check, so a call is refused whenever the setting is off at
            // execution time, whatever this method returned earlier.
            return CobuildAdminSettingsUtils.isSendSampleValuesEnabled();
        }

        @Override
        public CobuildTool<Request, Response> buildHandler() {
            return new CobuildViewPrepareSampleTool();
        }

    };

    @Autowired
    private CobuildRecipeService cobuildRecipeService;
    @Autowired
    private TransactionService transactionService;
    @Autowired
    private RefreshTableService refreshTableService;
    @Autowired
    private FutureService futureService;
    @Autowired
    private DatasetAccessService datasetAccessService;
    @Autowired
    private CobuildAbortHooks abortHooks;

    @Override
    public String activityDescription(ToolExecutionContext context, Request request) throws Exception {
        return translate(context, "COBUILD.ACTIVITY.VIEW_PREPARE_SAMPLE",
                "Previewing sample output for prepare script %s".formatted(request.recipeName()),
                "recipe", request.recipeName());
    }

    @Override
    public CobuildWt1Event getWt1Event(ToolExecutionContext context, Request request, Response result) {
        // This tool reports no tracking event for any request or result.
        return CobuildWt1Event.NO_EVENT;
    }

    @Override
    public Response execute(ToolExecutionContext context, Request request) throws Exception {
        if (!CobuildAdminSettingsUtils.isSendSampleValuesEnabled()) {
            throw new CobuildToolValidationException("Sample values sharing is disabled by your administrator.");
        }

        // The resolution gives both the effective row count used everywhere below and the flag
        // telling whether admin settings lowered it.
        var limitResolution = CobuildAdminSettingsUtils.resolveSampleLimits(SAMPLE_SIZE, SAMPLE_SIZE);
        int effectiveSampleRows = limitResolution.effectiveRows();
        final SerializedMemTableV2 memTable = getSampleMemTable(context, request, effectiveSampleRows);

        List<SimpleHeader> headers = getHeaders(memTable);
        String tsvSampleData = CobuildFormattingUtils.toTsv(effectiveSampleRows, memTable, request.columnsToInclude());
        JsonObject proposedOutputSchema = new JsonObject();
        // newRecipeSchema can be null, in which case the response carries an empty schema object.
        if (memTable.newRecipeSchema != null) {
            memTable.newRecipeSchema.columns.forEach((name, column) -> {
                JsonObject columnInfo = new JsonObject();
                columnInfo.addProperty("type", column.column.getType().toString());
                // Keeps only the storage types flagged true and joins them with commas in the
                // map's iteration order, e.g. {string=true, int=false, bigint=true} gives
                // "string,bigint".
                columnInfo.addProperty("alsoStorableAs", column.storableAs.entrySet()
                        .stream()
                        .filter(Map.Entry::getValue)
                        .map(Map.Entry::getKey)
                        .collect(Collectors.joining(",")));
                proposedOutputSchema.add(name, columnInfo);
            });
        }
        return new Response(headers, memTable.warnings, tsvSampleData, proposedOutputSchema, limitResolution.outputLimitedByAdminSettings());
    }

    /**
     * Order matters: the recipe is loaded first, the script and future are built inside a read
     * transaction, the future is started after that transaction closes, and the wait happens under
     * an abort hook.
     */
    private SerializedMemTableV2 getSampleMemTable(ToolExecutionContext context, Request request, int effectiveSampleRows) throws Exception {

        DSSAuthCtx authCtx = context.authCtx();
        String projectKey = context.projectKey();

        RecipeWithPayload rp = getRecipeWithPayload(authCtx, projectKey, request);

        RefreshTableService.RefreshTableFutureThread ft;
        // The transaction spans patching, payload parsing, the possible output-dataset lookup for
        // the schema and the input-location resolution used to build the future.
        try (Transaction ignored = transactionService.beginRead()) {
            SerializedShakerScript script = getShakerScript(projectKey, request, rp, effectiveSampleRows);
            ft = refreshTableFuture(rp, projectKey, authCtx, script);
        }
        // The TypeToken keeps the generic FutureResponse<SerializedMemTableV2> type for the
        // response.
        FutureResponse<SerializedMemTableV2> futureResponse = futureService.runFuture(ft, 0L, new TypeToken<FutureResponse<SerializedMemTableV2>>() {
        });
        // The hook is registered with the job id so an abort of the tool call can reach the
        // running future. It is removed when the wait returns or throws.
        try (FutureAborter.AutoCloseableAbortHook ignored = abortHooks.pushFutureJobHook(futureResponse.jobId)) {
            return futureService.waitForFinalResponse(futureResponse).result;
        }
    }

    /**
     * Fails with IllegalArgumentException unless the recipe type equals the shaker recipe type,
     * and this happens before any patch is applied.
     */
    private RecipeWithPayload getRecipeWithPayload(DSSAuthCtx authCtx, String projectKey, Request request) throws DKUSecurityException, IOException {
        RecipeWithPayload rp = cobuildRecipeService.getRecipeWithPayloadUnsafe(authCtx, projectKey, request.recipeName());
        // Enforce the preconditions for this tool
        String recipeName = request.recipeName();
        String type = rp.recipe.type;
        boolean isShakerRecipe = ShakerRecipeMeta.META.getType().equals(type);
        Preconditions.checkArgument(isShakerRecipe, "Expected a prepare recipe, but instead got recipe '%s' which has type %s", recipeName, type);
        return rp;
    }

    private SerializedShakerScript getShakerScript(String projectKey, Request request, RecipeWithPayload rp, int effectiveSampleRows) throws IOException {

        // The Jackson array is converted to a Gson JsonArray through its string form. The patch
        // must be applied before the payload is parsed below so the script reflects it.
        if (request.patch() != null) {
            JsonArray patch = JSON.parse(request.patch().toString(), JsonArray.class);
            cobuildRecipeService.applyPatchInMemory(projectKey, patch, rp);
        }

        // If parsing yields null, no defaults or caps are applied and null is returned.
        SerializedShakerScript script = JSON.parse(rp.payload, SerializedShakerScript.class);
        if (script != null) {
            // Each default below fills a field only when it is null, so values stored in the
            // payload or set by the patch are kept.
            if (script.origin == null) {
                script.origin = SerializedShakerScript.ShakerOrigin.PREPARE_RECIPE;
            }

            if (script.contextProjectKey == null) {
                script.contextProjectKey = projectKey;
            }

            // Without a stored schema, one is rebuilt from the output dataset, which requires the
            // recipe to have exactly one flat output.
            if (script.recipeSchema == null) {
                AnyLoc outputDatasetLoc = getOutputDatasetLoc(rp, projectKey);
                script.recipeSchema = buildRecipeSchemaFromOutputDataset(outputDatasetLoc);
            }

            applySelectionCaps(script, effectiveSampleRows);
        }

        return script;
    }


    /**
     * @param script the script to apply the cap onto
     */
    private void applySelectionCaps(SerializedShakerScript script, int effectiveSampleRows) {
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
     * Create a recipe schema definition per a dataset's definition
     * @param outputDatasetLoc the location of the dataset to build the recipe schema from
     * @return the recipe schema definition
     */
    private DataService.ShakerRecipeSchema buildRecipeSchemaFromOutputDataset(AnyLoc outputDatasetLoc) throws IOException {
        Dataset dataset = datasetAccessService.getMandatory(outputDatasetLoc.getProjectKey(), outputDatasetLoc.getId());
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
     * The input dataset's own project key locates the data, while the current project key is the
     * context. No filters are applied and caching is disabled, under the EXPLORE use case.
     */
    private RefreshTableService.RefreshTableFutureThread refreshTableFuture(RecipeWithPayload rp, String projectKey, DSSAuthCtx authCtx, SerializedShakerScript script) throws Exception {
        AnyLoc datasetLoc = getInputDatasetLoc(rp, projectKey);
        FilterRequest noFilters = new FilterRequest();
        boolean allowCache = false;
        return refreshTableService.getRefreshTableFuture(authCtx, datasetLoc.getProjectKey(), projectKey, datasetLoc.getId(), script, allowCache, null, CachingUseCase.EXPLORE, noFilters, null);
    }

    private static AnyLoc getInputDatasetLoc(RecipeWithPayload rp, String projectKey) {
        // Only inputs in the "main" role count, and there must be exactly one; otherwise an
        // IllegalStateException reports the count found.
        List<SerializedRecipe.RecipeInput> inputs = rp.recipe.getInputsForRole("main");
        if (inputs.size() != 1) {
            throw new IllegalStateException("Expected exactly one recipe input for Prepare script, but got " + inputs.size());
        }
        return inputs.get(0).getLoc(projectKey);
    }

    private static AnyLoc getOutputDatasetLoc(RecipeWithPayload rp, String projectKey) {
        // Outputs are taken flat across roles, and exactly one is required for the schema
        // fallback.
        List<SerializedRecipe.RecipeOutput> outputs = rp.recipe.getFlatOutputs();
        if (outputs.size() != 1) {
            throw new IllegalStateException("Expected exactly one recipe output for Prepare script, but got " + outputs.size());
        }
        return outputs.get(0).getLoc(projectKey);
    }

    /**
     * One SimpleHeader per mem table header, in the same order.
     */
    private static List<SimpleHeader> getHeaders(SerializedMemTableV2 memTable) {
        return memTable.headers.stream()
                .map(header -> new SimpleHeader(header.recipeSchemaColumn, header.selectedType, header.possibleTypes))
                .toList();
    }

}

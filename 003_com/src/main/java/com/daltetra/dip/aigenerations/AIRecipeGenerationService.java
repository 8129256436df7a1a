/*
 * Turns a plain-language request about some datasets into a recipe that is ready to create, and
 * then creates it. startGeneration runs a future thread that checks the license and settings,
 * describes each dataset's columns (with sample values if enabled), posts that to the AI server's
 * /text2recipe endpoint and converts the answer into RecipeCreationSettings. Most failures come
 * back as a response with ok false and error messages rather than as exceptions.
 * generateRecipeConfiguration skips the server call: it wraps an already generated recipe JSON in
 * a synthetic ok answer and runs the same conversion. createRecipe later takes those settings,
 * creates each output dataset, creates the recipe and then saves it with its payload, in that
 * order.
 */
package com.daltetra.dip.aigenerations;

import com.daltetra.common.rpc.InternalAPIClient;
import com.daltetra.dip.ApplicationConfigurator;
import com.daltetra.dip.CodedRuntimeException;
import com.daltetra.dip.SmartObjectRef;
import com.daltetra.dip.aigenerations.recipes.AIRecipe;
import com.daltetra.dip.aigenerations.recipes.AIRecipeFactory;
import com.daltetra.dip.aigenerations.recipes.AISampling;
import com.daltetra.dip.coremodel.Dataset;
import com.daltetra.dip.coremodel.SchemaColumn;
import com.daltetra.dip.coremodel.SerializedDataset;
import com.daltetra.dip.coremodel.SerializedRecipe;
import com.daltetra.dip.dao.GeneralSettingsDAO;
import com.daltetra.dip.dataflow.FlowGraphService;
import com.daltetra.dip.dataflow.ProjectFlowGraph;
import com.daltetra.dip.datalayer.Column;
import com.daltetra.dip.datalayer.memimpl.MemColumn;
import com.daltetra.dip.exceptions.DKUSecurityException;
import com.daltetra.dip.futures.FuturePayload;
import com.daltetra.dip.futures.FutureResponse;
import com.daltetra.dip.futures.FutureService;
import com.daltetra.dip.futures.SimpleFutureThread;
import com.daltetra.dip.i18n.TranslationService;
import com.daltetra.dip.license.LicenseStatusService;
import com.daltetra.dip.recipes.ManagedDatasetsCreationService;
import com.daltetra.dip.recipes.RecipeMeta;
import com.daltetra.dip.recipes.RecipeParams;
import com.daltetra.dip.recipes.RecipeRegistry;
import com.daltetra.dip.recipes.common.RecipeCreator;
import com.daltetra.dip.recipes.consistency.RecipeCodes;
import com.daltetra.dip.security.AuthCtx;
import com.daltetra.dip.server.SpringUtils;
import com.daltetra.dip.server.datasets.DatasetSaveService;
import com.daltetra.dip.server.recipes.RecipeSaveService;
import com.daltetra.dip.server.recipes.ShakerRecipeService;
import com.daltetra.dip.server.services.FlowZonesService;
import com.daltetra.dip.server.services.ITaggingService;
import com.daltetra.dip.server.services.TransactionService;
import com.daltetra.dip.server.services.UserSettingsService;
import com.daltetra.dip.shaker.model.SerializedShakerScript;
import com.daltetra.dip.shaker.server.DataService;
import com.daltetra.dip.shaker.server.MemScriptRunner;
import com.daltetra.dip.transactions.ifaces.MinimalRWTransaction;
import com.daltetra.dip.transactions.ifaces.RWTransaction;
import com.daltetra.dip.transactions.ifaces.Transaction;
import com.daltetra.dip.util.AIFeaturesUtil;
import com.daltetra.dip.utils.DKULogger;
import com.daltetra.dip.utils.ExceptionUtils;
import com.daltetra.dip.utils.JSON;
import com.daltetra.dip.utils.WithMessages;
import com.daltetra.j2ts.annotations.UIModel;
import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.reflect.TypeToken;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import org.apache.commons.lang.StringUtils;
import org.apache.log4j.NDC;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class AIRecipeGenerationService {

    /*
     * Full pipeline is (1) AI server creates the recipe json (2) it is used to infer information about the recipe and datasets (3) Config of the recipe created, recipe is created
     */
    @Autowired private FutureService futureService;
    @Autowired private LicenseStatusService licenseStatusService;
    @Autowired private RecipeSaveService recipeSaveService;
    @Autowired private TransactionService transactionService;
    @Autowired private ShakerRecipeService shakerFlowService;
    @Autowired private FlowGraphService flowGraphService;
    @Autowired private DataService dataService;
    @Autowired private ManagedDatasetsCreationService mdcService;
    @Autowired private DatasetSaveService datasetSaveService;
    @Autowired private FlowZonesService flowZonesService;
    @Autowired private UserSettingsService userSettingsService;
    @Autowired private TranslationService translationService;

    /**
     * Names of Properties expected by AIRecipeGenerationService
     */
    public static final String VIRTUAL_INPUTS = "virtualInputs";
    public static final String CREATE_OUTPUT_DATASET = "createOutputDataset";
    public static final String CREATE_OUTPUT_STREAMING_ENDPOINT = "createOutputStreamingEndpoint";
    public static final String CONNECTION_ID = "connectionId";
    public static final String PARTITIONING_OPTION_ID = "partitioningOptionId";
    public static final String OUTPUT_DATASET_SETTINGS = "outputDatasetSettings";
    /**
     * These keys name the members of the creation data that getCreationData writes. The second
     * RecipeCreationSettings constructor reads OUTPUT_DATASET_SETTINGS back, and
     * createOutputDataset_NT maps that object onto ManagedDatasetCreationSettings with Gson, so
     * "zone" has to match the zone field read there.
     */
    public static final String ZONE_ID = "zone";

    /**
     * One column as it is sent to the AI server. meaning holds the schema type name (see
     * createBaseColumnInformation), and sampleValues stays empty unless the settings allow sample
     * values to be sent.
     */
    public static class AIDatasetSchemaColumnInformation {
        String name;
        String meaning;
        List<String> sampleValues = new ArrayList<>();
    }

    /**
     * name is the dataset's smart name relative to the generation's project, and datasetColumns
     * holds at most about fifty entries.
     */
    public static class AIDatasetInformation {
        String name;
        List<AIDatasetSchemaColumnInformation> datasetColumns;
    }

    /**
     * Request body posted to /text2recipe. licenseId is null when there is no licensing status or
     * no license content, and datasetsInformation has exactly one entry per selected dataset, in
     * list order.
     */
    public static class AIRecipeGenerationBackendQueryBase {
        String licenseId;
        String query;
        List<AIDatasetInformation> datasetsInformation;
        boolean telemetryEnabled;
    }

    /**
     * Answer of /text2recipe, with field names that follow its JSON (hence request_id). When ok is
     * false, a nrecipes above 1 replaces the error text with the multiple-recipes message.
     */
    public static class AIRecipeGenerationBackendResponse {
        boolean ok;
        String error;
        Integer nrecipes;
        JsonObject recipe;
        String reformulation;
        String reasoning;
        String request_id;
    }

    /**
     * Result returned to the UI. recipeCreationSettings is filled only on success, and messages is
     * set on every path, so callers can join it without a null check.
     */
    @UIModel
    public static class AIRecipeGenerationFrontendResponse {
        boolean ok;
        RecipeCreationSettings recipeCreationSettings;
        List<CreationMessage> messages;
        String requestId;
        String reformulation;
        String reasoning;
    }

    /**
     * creationData comes from getCreationData, and payload is the type-specific recipe payload
     * produced by the AIRecipe meta.
     */
    public static class RecipeCreation {
        JsonObject creationData;
        String payload;
    }

    public static class CreationMessage {
        public enum Level {ERROR, WARNING}

        public Level level;
        public String content;

        public CreationMessage(Level level, String content) {
            this.level = level;
            this.content = content;
        }
    }

    /**
     * Produced by AIRecipe.generateRecipeMetaPayload. fixupDatasetNameIfAlreadyExisting_NT
     * replaces datasetOutputNames with names that do not clash in the project, and
     * enrichSerializedRecipeWithDatasetsAndRecipeInformation needs that list to hold at least one
     * name.
     */
    public static class AIMetaCreation {
        public String payload;
        public List<String> datasetInputNames;
        public List<String> datasetOutputNames;
        public List<CreationMessage> messages;
    }

    /**
     * Handed to generateRecipeMetaPayload. datasetNameToTWRMap is keyed by dataset short name and
     * holds only the datasets whose sampling succeeded.
     */
    public static class RecipeGenerationContext {
        public List<Dataset> datasets;
        public Map<String, MemScriptRunner.TableWithReport> datasetNameToTWRMap;
        public String contextProjectKey;
        public String lang;

        public RecipeGenerationContext(List<Dataset> datasets, Map<String, MemScriptRunner.TableWithReport> datasetNameToTWRMap, String contextProjectKey, String lang) {
            this.datasets = datasets;
            this.datasetNameToTWRMap = datasetNameToTWRMap;
            this.contextProjectKey = contextProjectKey;
            this.lang = lang;
        }
    }

    /**
     * id holds the id reported by the recipe creator for the newly created recipe.
     */
    @UIModel
    public static class RecipeCreationResponse {
        public String id;
        public String error;

        public RecipeCreationResponse(String recipeId) {
            this.id = recipeId;
        }
    }

    /**
     * Built by the generation thread, sent to the UI, then passed back unchanged to createRecipe.
     * Its fields therefore decide which datasets and which recipe get created.
     */
    @UIModel
    public static class RecipeCreationSettings {
        public SerializedRecipe recipe;
        public JsonObject recipeCreationData;
        public String recipePayload;
        public JsonObject outputDatasetCreationSettings;
        public List<String> recipeOutputDatasetNames;
        /**
         * Output names the AI proposed that were taken in the project, to the names given instead.
         */
        public Map<String, String> renamedOutputDatasets = new HashMap<>();
        public String projectKey;

        /**
         * Takes every value directly. renamedOutputDatasets starts empty here as in the other
         * constructor.
         */
        public RecipeCreationSettings(SerializedRecipe sr, JsonObject outputDatasetCreationSettings, List<String> recipeOutputDatasetNames,
                                      String projectKey, JsonObject recipeCreationData, String recipePayload) {
            this.recipe = sr;
            this.outputDatasetCreationSettings = outputDatasetCreationSettings;
            this.recipeOutputDatasetNames = recipeOutputDatasetNames;
            this.projectKey = projectKey;
            this.recipeCreationData = recipeCreationData;
            this.recipePayload = recipePayload;
        }

        /**
         * Takes the output dataset settings from the OUTPUT_DATASET_SETTINGS member of the
         * creation data, and the output names from aiMetaCreation after the renaming fixup, so
         * they match the outputs set on sr.
         */
        public RecipeCreationSettings(SerializedRecipe sr,  RecipeCreation recipeCreation, AIMetaCreation aiMetaCreation, String projectKey, JsonObject recipeCreationData, String recipePayload) {
            this.recipe = sr;
            this.recipeCreationData = recipeCreationData;
            this.recipePayload = recipePayload;
            this.outputDatasetCreationSettings = recipeCreation.creationData.getAsJsonObject(AIRecipeGenerationService.OUTPUT_DATASET_SETTINGS);
            this.projectKey = projectKey;
            this.recipeOutputDatasetNames = aiMetaCreation.datasetOutputNames;
        }
    }

    /**
     * The creation settings of one recipe that the flow assistant has planned.
     */
    public static class RecipeGenerationConfiguration {
        public RecipeCreationSettings creationSettings;
        public List<CreationMessage> messages;
    }

    /**
     * Builds the creation settings of a recipe from its generated JSON (as the AI server's
     * /text2recipe answers it), the way a recipe generation does once the server has answered.
     */
    public RecipeGenerationConfiguration generateRecipeConfiguration(AuthCtx authCtx, String projectKey, JsonObject recipeJson, List<Dataset> datasets,
                                                                     Map<String, MemScriptRunner.TableWithReport> datasetNameToTWRMap, String lang) throws Exception {
        // query is null because no server call is made. The thread is used only as a holder for
        // processResponseAndGenerateRecipeConfiguration and its state, so the caller's loaded
        // tables are copied into its map first, where the AIRecipe meta can read them.
        AIRecipeGenerationFutureThread generation = new AIRecipeGenerationFutureThread(authCtx, projectKey, datasets, null, licenseStatusService.getLicensingStatus());
        generation.datasetNameToTWRMap.putAll(datasetNameToTWRMap);
        // A synthetic ok answer carrying only the recipe. reasoning and reformulation stay null,
        // so the frontend response copies nulls for them.
        AIRecipeGenerationBackendResponse resp = new AIRecipeGenerationBackendResponse();
        resp.ok = true;
        resp.recipe = recipeJson;
        AIRecipeGenerationFrontendResponse generated = generation.processResponseAndGenerateRecipeConfiguration(resp, new AIRecipeGenerationFrontendResponse(), lang);
        // A failed conversion becomes an exception whose text joins every message with ", ". For
        // example, messages "A" and "B" give "A, B".
        if (!generated.ok) {
            throw new CodedRuntimeException(RecipeCodes.ERR_RECIPE_CREATION_FROM_TEXT_TO_RECIPE,
                    generated.messages.stream().map(m -> m.content).collect(Collectors.joining(", ")));
        }
        RecipeGenerationConfiguration ret = new RecipeGenerationConfiguration();
        ret.creationSettings = generated.recipeCreationSettings;
        ret.messages = generated.messages;
        return ret;
    }

    /**
     * Returns at once with a future handle. The thread's compute runs later through the future
     * service, and the TypeToken keeps the generic response type for the future's result.
     */
    public FutureResponse<AIRecipeGenerationFrontendResponse> startGeneration(AuthCtx authCtx, String projectKey, List<Dataset> datasets, String query) throws Exception {

        SimpleFutureThread<AIRecipeGenerationFrontendResponse> futureThread = new AIRecipeGenerationFutureThread(authCtx, projectKey, datasets, query, licenseStatusService.getLicensingStatus());
        return futureService.runFuture(futureThread, 0, new TypeToken<FutureResponse<AIRecipeGenerationFrontendResponse>>(){});
    }

    /**
     * The recipe type picks the registry meta and its creator. The order below matters: output
     * datasets must exist before create_NT, which refers to them, and the creation data says
     * createOutputDataset false so the creator does not make them itself.
     */
    public RecipeCreationResponse createRecipe(AuthCtx authCtx, RecipeCreationSettings recipeCreationSettings) throws Exception {
        RecipeMeta meta = RecipeRegistry.getMeta(recipeCreationSettings.recipe.type);
        RecipeCreator creator = meta.buildCreator(authCtx);
        assert (creator != null);

        // Each output dataset is created and committed in its own write transaction before the
        // next one starts, all with the same output settings.
        for (String outputDataset: recipeCreationSettings.recipeOutputDatasetNames) {
            createOutputDataset_NT(authCtx, recipeCreationSettings.projectKey, recipeCreationSettings.outputDatasetCreationSettings, outputDataset);
        }

        // for sampling recipe, we need to save the sampling params
        RecipeParams paramsWithSampleSettings =  recipeCreationSettings.recipe.params;

        // Create recipe
        RecipeCreator.CreationResult creationResult = creator.create_NT(recipeCreationSettings.recipe, recipeCreationSettings.recipeCreationData);

        // update the recipe with the payload
        updateRecipeWithPayload_NT(authCtx, recipeCreationSettings.projectKey, recipeCreationSettings.recipe, recipeCreationSettings.recipePayload, paramsWithSampleSettings);
        // The id comes from the creator's result. The later save with the payload does not change
        // it.
        return new RecipeCreationResponse(creationResult.id);
    }


    /**
     * Create output dataset in separate step
     * Recipe Creation rely on Dataset objects that may not exist yet:
     * - Create the output dataset
     * - Create the recipes referencing this output dataset
     */
    private void createOutputDataset_NT(AuthCtx authCtx,
                                    String projectKey,
                                    JsonObject datasetCreationSettings,
                                    String outputDatasetName) throws Exception {
        // Gson fills ManagedDatasetCreationSettings from the keys getCreationData wrote whose
        // names match its fields, such as the zone read below.
        try (RWTransaction t = transactionService.beginWriteAsLoggedInUser(authCtx)) {
            ManagedDatasetsCreationService.ManagedDatasetCreationSettings creationSettings = new Gson().fromJson(datasetCreationSettings, ManagedDatasetsCreationService.ManagedDatasetCreationSettings.class);
            // Prepare an empty dataset
            Dataset outputDataset = mdcService.prepare(authCtx,
                    projectKey,
                    outputDatasetName,
                    creationSettings);
            // The dataset is serialized once, both for the log line and for the save call.
            SerializedDataset sds = outputDataset.serialize();
            logger.info("Creating dataset " + JSON.pretty(sds));

            // save it
            DatasetSaveService.DatasetCreationContext dsCtx = DatasetSaveService.DatasetCreationContext.buildDefault();
            // zone may be null when getCreationData found no non-blank zone for the first selected
            // dataset.
            dsCtx.setZoneId(creationSettings.zone);
            WithMessages<SerializedDataset> createdDataset = datasetSaveService.create(projectKey, sds, dsCtx, authCtx);
            // The dataset is rebuilt from what the save service returned, so the commit message
            // uses the saved name.
            outputDataset = Dataset.fromSerialized(createdDataset.value);
            t.commitV("Created dataset from AI recipe generation: %s", outputDataset.getName());
        }
    }

    private void updateRecipeWithPayload_NT(AuthCtx authCtx,
                                String projectKey,
                                SerializedRecipe sr,
                                String payload,
                                RecipeParams recipeParams
                                ) throws Exception {
        // This runs after create_NT, in its own write transaction, and saves the recipe again
        // together with its payload.
        try (RWTransaction t = transactionService.beginWriteAsLoggedInUser(authCtx)) {
            if (sr.type.equals("sampling")) {
                // For sampling recipes, this restores the params object that createRecipe
                // referenced before create_NT, so the sampling settings added by
                // enrichSerializedRecipe are the ones saved.
                sr.params = recipeParams;
            }

            SerializedRecipe savedRecipe = recipeSaveService.save(authCtx, projectKey, sr, payload);

            // Shaker recipes get their dependencies refreshed after the save, looked up by recipe
            // name in the same transaction.
            if (sr.type.equals("shaker")) {
                savedRecipe = shakerFlowService.tryUpdateShakerRecipeDependencies(authCtx, projectKey, sr.name);
            }
            savedRecipe.name = sr.name;
            // Commits with the IF_AUTO git policy and a message built from project key and recipe
            // name, for example "Saved recipe from AI generation: PROJ.compute_orders".
            t.commit("Saved recipe from AI generation: " + projectKey + "." + sr.name, 0, MinimalRWTransaction.TransactionGitCommitPolicy.IF_AUTO);
        }
    }

    /*
     * Names the recipe after its first output and sets its inputs and outputs on the main role
     */
    public void enrichSerializedRecipeWithDatasetsAndRecipeInformation(SerializedRecipe sr, AIMetaCreation mc) {
        // This needs at least one output name, because get(0) throws on an empty list. It runs
        // after the renaming fixup, so outputs ["orders_ai_1"] give the recipe name
        // "compute_orders_ai_1". Every input and output goes on the "main" role, in list order.
        String roleMain = "main";
        sr.name = "compute_" + mc.datasetOutputNames.get(0);
        for (String input : mc.datasetInputNames) {
            sr.addInput(roleMain, input);
        }
        for (String output : mc.datasetOutputNames) {
            sr.addOutput(roleMain, output, false);
        }
    }


    /**
     * Runs one generation. The general settings and AI settings are snapshotted once at
     * construction. datasetNameToTWRMap is filled while the query is built and read later by the
     * AIRecipe meta through RecipeGenerationContext, so the query has to be built before the
     * response is processed.
     */
    private class AIRecipeGenerationFutureThread extends SimpleFutureThread<AIRecipeGenerationFrontendResponse> {
        private final String projectKey;
        private final List<Dataset> datasets;
        private final String query;
        private final GeneralSettingsDAO.AIDrivenAnalyticsSettings aiDrivenAnalyticsSettings;
        private final AuthCtx authCtx;
        private final Map<String, MemScriptRunner.TableWithReport> datasetNameToTWRMap = new HashMap<>();
        private final LicenseStatusService.LicensingStatus licensingStatus;
        private final GeneralSettingsDAO.GeneralSettings generalSettings;

        public AIRecipeGenerationFutureThread(AuthCtx owner,
                                            String projectKey,
                                            List<Dataset> datasets,
                                            String query,
                                            LicenseStatusService.LicensingStatus licensingStatus) {
            super(owner);
            this.projectKey = projectKey;
            this.datasets = datasets;
            this.aiDrivenAnalyticsSettings = ApplicationConfigurator.getGeneralSettingsUnsafeAutoTXN().aiDrivenAnalyticsSettings;
            this.query = query;
            this.authCtx = owner;
            this.licensingStatus = licensingStatus;
            this.generalSettings = ApplicationConfigurator.getGeneralSettingsUnsafeAutoTXN();
        }

        @Override
        public FuturePayload getPayload() {
            // Identifies this future by the type "ai_recipe_generation" and a display name.
            return FuturePayload.newSimple("ai_recipe_generation", "AI Recipe Generation");
        }

        @Override
        protected AIRecipeGenerationFrontendResponse compute() {
            // Tags every log line of this run with the query. The pop in finally restores the
            // logging context on every exit path.
            NDC.push("ai-recipegeneration: " + query);
            try {
                // The steps are permission check, query construction, then server call.
                // IOException gets a fixed English message, and CodedRuntimeException (for example
                // an unbuilt dataset with no schema) passes its own message. The
                // IllegalArgumentException and IllegalStateException from the check are not caught
                // here and leave compute.
                checkUserCanUseAIRecipeGeneration();
                AIRecipeGenerationBackendQueryBase recipeGenerationQuery = createRecipeGenerationQuery();
                return requestAIServerBackendAndProcessResponseForRecipeCreation(recipeGenerationQuery);
            } catch (IOException e) {
                return handleFailedRequestFromAIServer(e, "Unfortunately, AI was not able to suggest a recipe from your instructions. You may want to update the description and try again");
            } catch(CodedRuntimeException e) {
                return handleFailedRequestFromAIServer(e, e.getMessage());
            } finally {
                NDC.pop();
            }
        }

        private void checkUserCanUseAIRecipeGeneration() {
            // The licensing status is read again here rather than taken from the constructor. A
            // null status or a community license is rejected before the enabled flag is checked.
            LicenseStatusService.LicensingStatus ls = licenseStatusService.getLicensingStatus();
            if(ls == null || ls.community){
                throw new IllegalArgumentException("AI services are not available with Daltetra Free Edition");
            }
            if(!aiDrivenAnalyticsSettings.enabled){
                throw new IllegalStateException("AI-generated explanations are not enabled");
            }
        }

        private AIRecipeGenerationBackendQueryBase createRecipeGenerationQuery() {
            AIRecipeGenerationBackendQueryBase ret = new AIRecipeGenerationBackendQueryBase();
            ret.telemetryEnabled = aiDrivenAnalyticsSettings.telemetryEnabled;
            ret.query = query;
            LicenseStatusService.LicensingStatus ls = licenseStatusService.getLicensingStatus();
            // licenseId stays null when there is no status or no license content.
            ret.licenseId = (ls != null && ls.licenseContent != null) ? ls.licenseContent.licenseId : null;
            ret.datasetsInformation = new ArrayList<>();
            // Each dataset first tries the sampled description. Any exception there falls back to
            // the schema-only description, which can itself throw a CodedRuntimeException for an
            // empty schema and so end the whole generation.
            for (Dataset dataset : datasets) {
                AIDatasetInformation datasetInformation;
                try {
                    datasetInformation = getDatasetInformationWithSampleValues(dataset, query);
                } catch (Exception e) {
                    logger.warn("We were not able to get the sample of the dataset " + dataset.getName(), e);
                    datasetInformation = getMinimalAIDatasetInformation(dataset);
                }
                ret.datasetsInformation.add(datasetInformation);
            }
            return ret;
        }

        /*
        * Call the API, log the response, and build the recipe configuration if possible.
        */
        private AIRecipeGenerationFrontendResponse requestAIServerBackendAndProcessResponseForRecipeCreation(AIRecipeGenerationBackendQueryBase recipeGenerationQuery) throws IOException {
            TranslationService ts = SpringUtils.getBean(TranslationService.class);
            String lang;
            // The user's language is read in a short read transaction and used for the translated
            // messages and for the recipe context.
            try (Transaction t = transactionService.beginRead()) {
                lang = userSettingsService.getLangForUser(authCtx.getIdentifier());
            }
            // Looks up the default failure text in the user's language, with the English text as
            // fallback.
            String defaultFailedRecipeSuggestionErrorMessage = translationService.translate(lang,
                    "RIGHT_PANEL.TABS.GENERATE_RECIPE.DEFAULT_ERROR",
                    "Unfortunately, AI was not able to suggest a recipe from your instructions. You may want to update the description and try again.");
            String requestId = null;
            AIRecipeGenerationFrontendResponse ret;
            String validationText = "";
            // The API client is closed by try-with-resources. The connection and socket timeouts
            // come from AIFeaturesUtil.
            try (InternalAPIClient apiClient = AIFeaturesUtil.getAiServerAPIClient(authCtx, generalSettings, AIFeaturesUtil.CONNECTION_TIMEOUT, AIFeaturesUtil.SOCKET_TIMEOUT)){
                AIRecipeGenerationBackendResponse resp = apiClient.postObject("/text2recipe",AIRecipeGenerationBackendResponse.class, recipeGenerationQuery);
                logger.info("AI Response: " + JSON.json(resp));
                AIRecipeGenerationFrontendResponse finalResp = new AIRecipeGenerationFrontendResponse();
                requestId = resp.request_id;
                // When the server says not ok, the default text gets ": " plus the server error.
                // For example, an error "bad" gives "...and try again.: bad". When nrecipes is
                // above 1, the multiple-recipes text replaces it entirely.
                if (!resp.ok) {
                    logger.warn("AI recipe generation was not able to suggest valid actions");
                    String errorMessage = defaultFailedRecipeSuggestionErrorMessage;
                    if (resp.error != null) {
                        errorMessage = errorMessage + ": " + resp.error;
                    }
                    if (resp.nrecipes != null && resp.nrecipes > 1) {
                        errorMessage = translationService.translate(lang,
                                "RIGHT_PANEL.TABS.GENERATE_RECIPE.MULTIPLE_RECIPE_ERROR",
                                "After analyzing your request, we suggest creating multiple recipes, which is not currently supported. Please revise your query."
                        );
                    }
                    finalResp.reasoning = resp.reasoning;
                    finalResp.reformulation = resp.reformulation;
                    finalResp.ok = false;
                    finalResp.messages = List.of(new CreationMessage(CreationMessage.Level.ERROR, errorMessage));
                    ret = finalResp;
                } else {
                    // On success the answer is converted. Exceptions thrown during conversion fall
                    // into the catch blocks below.
                    ret = processResponseAndGenerateRecipeConfiguration(resp, finalResp, lang);
                }
            } catch (DKUSecurityException e) {
                logger.error("Unauthorized exception while getting AI explanation", e);
                AIRecipeGenerationFrontendResponse finalResp = new AIRecipeGenerationFrontendResponse();
                finalResp.ok = false;
                finalResp.messages = List.of(new CreationMessage(CreationMessage.Level.ERROR, ExceptionUtils.getMessageWithCauses(e)));
                ret = finalResp;
            } catch (IllegalArgumentException e) {
                logger.error("Configuration error while connecting to AI server", e);
                AIRecipeGenerationFrontendResponse finalResp = new AIRecipeGenerationFrontendResponse();
                finalResp.ok = false;
                finalResp.messages = List.of(new CreationMessage(CreationMessage.Level.ERROR, e.getMessage()));
                ret = finalResp;
            } catch (Exception e) {
                logger.warn("AI recipe generation failed during recipe creation" , e);
                validationText = "AI recipe generation failed during recipe creation:" + e.getMessage() + ". ";
                AIRecipeGenerationFrontendResponse finalResp = new AIRecipeGenerationFrontendResponse();
                finalResp.ok = false;
                finalResp.messages = List.of(new CreationMessage(CreationMessage.Level.ERROR, defaultFailedRecipeSuggestionErrorMessage));
                ret = finalResp;
            }
            // requestId stays null when the failure happened before any server answer.
            ret.requestId = requestId;
            // The validation text is any failure prefix plus the joined messages. For example: "AI
            // recipe generation failed during recipe creation:boom. " followed by the default
            // text.
            validationText = validationText + ret.messages.stream().map(m -> m.content).collect(Collectors.joining(", "));
            AIFeaturesUtil.logValidation(ret.requestId, validationText,licensingStatus, aiDrivenAnalyticsSettings.telemetryEnabled, "text2recipe", ret.ok, generalSettings);
            return ret;
        }

        /**
         * Checks the recipe type, then a shaker recipe's own ok flag, then builds the
         * type-specific payload, runs its post-validation, renames clashing outputs, wires inputs
         * and outputs, and builds the creation data. Each rejection returns finalResp with ok
         * false and a single error message.
         */
        private AIRecipeGenerationFrontendResponse processResponseAndGenerateRecipeConfiguration(AIRecipeGenerationBackendResponse resp, AIRecipeGenerationFrontendResponse finalResp, String lang) throws Exception {

            JsonObject recipeJson = resp.recipe;
            String recipeType = recipeJson.get("type").getAsString();
            if (StringUtils.isBlank(recipeType)) {
                logger.warn("AI recipe generation was not able to generate a valid recipe json");
                finalResp.ok = false;
                finalResp.messages = List.of(new CreationMessage(CreationMessage.Level.ERROR, "AI recipe generation was not able to generate a valid recipe json"));
                return finalResp;
            }

            // Shaker recipe carries its own ok flag in its params
            if (recipeType.equals("shaker") && !resp.recipe.get("params").getAsJsonObject().get("ok").getAsBoolean()) {
                logger.warn("AI completion was not able to suggest actions");
                String errorMessage = "AI completion was not able to suggest valid actions";
                if (resp.error != null) {
                    errorMessage = errorMessage + ": " + resp.error;
                }
                finalResp.messages = List.of(new CreationMessage(CreationMessage.Level.ERROR, errorMessage));
                finalResp.ok = false;
                return finalResp;
            }
            // projectKey is set before anything else reads sr, because the creation options and
            // the recipe creation depend on it.
            SerializedRecipe sr = JSON.parse(recipeJson, SerializedRecipe.class);
            sr.projectKey = projectKey; // Set projectKey to be used for recipe creation
            RecipeMeta meta = RecipeRegistry.getMeta(sr.type);
            // AIRecipeFactory picks the type-specific meta from the type and the raw JSON.
            // enrichSerializedRecipe then adds sampling settings for sampling recipes only.
            AIRecipe aiMeta = AIRecipeFactory.getMeta(sr.type, recipeJson);
            enrichSerializedRecipe(sr, aiMeta);
            AIMetaCreation creationInfo;
            try {
                // Only CodedRuntimeException is turned into a message here. Other exceptions
                // propagate to the caller's generic catch.
                creationInfo = aiMeta.generateRecipeMetaPayload(new RecipeGenerationContext(datasets, datasetNameToTWRMap, projectKey, lang));
            } catch (CodedRuntimeException e) {
                logger.warn("AI recipe generation was not able to generate a valid recipe because: ", e);
                finalResp.ok = false;
                finalResp.messages = List.of(new CreationMessage(CreationMessage.Level.ERROR, e.getMessage()));
                return finalResp;
            }
            // postValidate returns null when the payload is acceptable, and otherwise the error
            // text to show.
            String postValidationError = aiMeta.postValidate(creationInfo.payload);
            if (postValidationError != null) {
                finalResp.ok = false;
                finalResp.messages = List.of(new CreationMessage(CreationMessage.Level.ERROR, postValidationError));
                return finalResp;
            }
            // The names are copied before the fixup so each index can be compared with its
            // replacement. For example, proposed ["orders"] with "orders" already taken becomes
            // ["orders_ai_1"] and records orders → orders_ai_1.
            List<String> proposedOutputNames = new ArrayList<>(creationInfo.datasetOutputNames);
            fixupDatasetNameIfAlreadyExisting_NT(creationInfo, projectKey);
            // Inputs and outputs are set after the fixup so the recipe name and outputs use the
            // final dataset names.
            AIRecipeGenerationService.this.enrichSerializedRecipeWithDatasetsAndRecipeInformation(sr, creationInfo);

            RecipeCreation recipeCreation = new RecipeCreation();
            recipeCreation.payload = creationInfo.payload;
            recipeCreation.creationData = getCreationData(sr, creationInfo.datasetInputNames, datasets, projectKey);
            RecipeCreator creator = meta.buildCreator(authCtx);
            assert (creator != null);

            RecipeCreationSettings creationSettings = new RecipeCreationSettings(sr, recipeCreation, creationInfo, projectKey, recipeCreation.creationData, creationInfo.payload);
            for (int i = 0; i < proposedOutputNames.size(); i++) {
                if (!proposedOutputNames.get(i).equals(creationInfo.datasetOutputNames.get(i))) {
                    creationSettings.renamedOutputDatasets.put(proposedOutputNames.get(i), creationInfo.datasetOutputNames.get(i));
                }
            }
            // On success the messages are those returned by the AIRecipe meta, and reasoning and
            // reformulation are copied from the server answer.
            finalResp.ok = true;
            finalResp.messages = creationInfo.messages;
            finalResp.reasoning = resp.reasoning;
            finalResp.reformulation = resp.reformulation;
            finalResp.recipeCreationSettings = creationSettings;
            return finalResp;
        }

        /**
         * Builds the JSON the recipe creator and createOutputDataset_NT read. virtualInputs keeps
         * the input names in order, and output creation is switched off because createRecipe
         * creates the outputs first. The connection is the first one returned by
         * getOptionsForRecipe for the "main" role, and an empty list throws
         * IllegalArgumentException.
         */
        private JsonObject getCreationData(SerializedRecipe sr, List<String> inputDatasets, List<Dataset> datasets, String projectKey) throws IOException {
            JsonObject creationData = new JsonObject();

            JsonArray virtualInputs = new JsonArray();
            for (String inputDataset : inputDatasets) {
                virtualInputs.add(inputDataset);
            }
            creationData.add(VIRTUAL_INPUTS, virtualInputs);

            // Dataset creation will be done separately in createRecipe
            creationData.addProperty(CREATE_OUTPUT_DATASET, false);
            creationData.addProperty(CREATE_OUTPUT_STREAMING_ENDPOINT, false);

            JsonObject outputDatasetSettings = new JsonObject();

            ManagedDatasetsCreationService.CreationOptions optionsForRecipes = new ManagedDatasetsCreationService.CreationOptions();
            try (Transaction t = transactionService.beginRead()) {
                String lang = userSettingsService.getLangForUser(authCtx.getIdentifier());
                optionsForRecipes = mdcService.getOptionsForRecipe(
                        sr,
                        "main",
                        authCtx,
                        true,
                        false,
                        false,
                        false,
                        lang
                );
            }
            if (optionsForRecipes.connections.isEmpty()) {
                throw new IllegalArgumentException("No writable connections available.");
            }
            String connectionId = optionsForRecipes.connections.get(0).id;

            // The partitioning option copies the first selected dataset, which is not necessarily
            // the first recipe input. With no selected datasets it becomes "copy:dataset:" with an
            // empty name.
            String firstSelectedInputDataset = "";
            if (!datasets.isEmpty()) {
                firstSelectedInputDataset = datasets.get(0).getFullName();
            }

            outputDatasetSettings.addProperty(CONNECTION_ID, connectionId);
            outputDatasetSettings.addProperty(PARTITIONING_OPTION_ID, "copy:dataset:" + firstSelectedInputDataset);

            // The zone of the first selected dataset is looked up in a read transaction and added
            // only when it is non-blank, so the new outputs land in that dataset's zone.
            if (!datasets.isEmpty()) {
                Dataset firstSelectedDataset = datasets.get(0);
                String zoneId;
                try (Transaction t = transactionService.beginRead()) {
                    zoneId = flowZonesService.retrieveZone(projectKey, SmartObjectRef.fromSmartName(ITaggingService.TaggableType.DATASET, firstSelectedDataset.getSmartName(projectKey)));
                }
                if (StringUtils.isNotBlank(zoneId)) {
                    outputDatasetSettings.addProperty(ZONE_ID, zoneId);
                }
            }

            creationData.add(OUTPUT_DATASET_SETTINGS, outputDatasetSettings);
            return creationData;
        }

        /**
         * Reads the project flow graph once in a read transaction. Each proposed name is then
         * checked, case-insensitively, by full name against the graph's dataset keys. The suffix
         * counter restarts at 1 for each name, so when "orders" and "orders_ai_1" both exist, the
         * result is "orders_ai_2".
         */
        private void fixupDatasetNameIfAlreadyExisting_NT(AIMetaCreation metaCreation, String projectKey) throws IOException {
            ProjectFlowGraph projectFlowGraph;
            try (Transaction t = transactionService.beginRead()) {
                projectFlowGraph = flowGraphService.getProjectGraphUnsafe(projectKey, false);
            }
            // Remove conflict of naming
            metaCreation.datasetOutputNames = metaCreation.datasetOutputNames.stream().map(name -> {
                Set<String> datasetsLowerCaseNames = projectFlowGraph.datasets.keySet().stream().map(String::toLowerCase).collect(Collectors.toSet());
                SerializedDataset sd = new SerializedDataset();
                sd.projectKey = projectKey;
                sd.name = name;
                int i = 0;
                while (datasetsLowerCaseNames.contains(sd.getFullName().toLowerCase())) {
                    i++;
                    sd.name = name + "_ai_" + i;
                }
                return sd.name;
            }).collect(Collectors.toList());
        }

        /**
         * Only sampling recipes get extra parameters. Other types leave sr as parsed.
         */
        private void enrichSerializedRecipe(SerializedRecipe sr, AIRecipe aiRecipe) {
            // Enrich SerializedRecipe with specific recipe parameters
            if (aiRecipe instanceof AISampling aiSampling) {
                aiSampling.enrichSerializedRecipeWithSampleSettings(sr);
            }
        }



        /**
         * requestId is always null on this path. The validation text is the exception message
         * followed directly by the user message, and the run is logged as not ok with telemetry
         * following the settings snapshot.
         */
        private AIRecipeGenerationFrontendResponse handleFailedRequestFromAIServer(Exception e, String message) {
            logger.error("IO exception while getting AI recipe generation", e);
            String validationText = e.getMessage();
            AIRecipeGenerationFrontendResponse finalResp = new AIRecipeGenerationFrontendResponse();
            finalResp.ok = false;
            finalResp.messages = List.of(new CreationMessage(CreationMessage.Level.ERROR, message));
            validationText = validationText + finalResp.messages.stream().map(m -> m.content).collect(Collectors.joining(", "));
            AIFeaturesUtil.logValidation(finalResp.requestId, validationText, licensingStatus, aiDrivenAnalyticsSettings.telemetryEnabled, "text2recipe", false, generalSettings);
            return finalResp;
        }

        /**
         * Loads the dataset into memory through DataService with an empty script whose context
         * project is the dataset's own. The table is stored under the dataset's short name for
         * later use by the AIRecipe meta. Each table column is paired with the schema column of
         * the same name to get its type.
         */
        private AIDatasetInformation getDatasetInformationWithSampleValues(Dataset dataset, String query) throws Exception {
            // Transform the dataset into a table
            SerializedShakerScript sss = new SerializedShakerScript();
            sss.contextProjectKey = dataset.getProjectKey();
            MemScriptRunner.TableWithReport twr = dataService.get_NOTRANSACTION(dataset, sss, null, null, false, owner);
            datasetNameToTWRMap.put(dataset.getName(), twr);
            AIDatasetInformation datasetInformation = createBaseAIDatasetInformation(dataset);
            // toMap throws on duplicate schema column names, and a table column missing from the
            // schema gives a null that fails in createBaseColumnInformation. Either case sends
            // createRecipeGenerationQuery to the schema-only fallback.
            Map<String, SchemaColumn> datasetNameToSchemaColumns = dataset.getSchema().columns.stream().collect(Collectors.toMap(sc -> sc.getName(), sc-> sc));
            // TODO : handle more than 50 columns
            for (Column c : twr.table.columns()) {
                MemColumn mc = (MemColumn) c;
                // The check runs before each add, so at size 50 one more column is still added and
                // the loop stops at size 51. At most 51 columns are sent.
                if (datasetInformation.datasetColumns.size() > 50) {
                    break;
                }
                AIDatasetSchemaColumnInformation datasetColInfo = createBaseColumnInformation(datasetNameToSchemaColumns.get(mc.getName()));
                // Sample row values for the column are collected only when the settings allow
                // sending them, and the query is passed along to the collector.
                if (aiDrivenAnalyticsSettings.sendSampleValues) {
                    datasetColInfo.sampleValues.addAll(AIFeaturesUtil.collectSampleRowValues(twr, mc, AIFeaturesUtil.Feature.AIRECIPE, query));
                }
                datasetInformation.datasetColumns.add(datasetColInfo);
            }
            return datasetInformation;
        }

        /**
         * Schema-only description used when sampling fails. It takes the first 50 schema columns
         * with no sample values, and an empty schema throws a CodedRuntimeException that compute
         * turns into a message.
         */
        private AIDatasetInformation getMinimalAIDatasetInformation(Dataset dataset) {
            AIDatasetInformation datasetInformation = createBaseAIDatasetInformation(dataset);
            List<SchemaColumn> schemaColumns = dataset.getSchema().columns;
            if (schemaColumns.isEmpty()){
                throw new CodedRuntimeException(RecipeCodes.ERR_RECIPE_CREATION_FROM_TEXT_TO_RECIPE, String.format("The dataset %s has no schema, make sure to build the dataset", dataset.getName()));
            }
            for (int i=0; i<Math.min(schemaColumns.size(), 50); i++) {
                datasetInformation.datasetColumns.add(createBaseColumnInformation(schemaColumns.get(i)));
            }
            return datasetInformation;
        }

        private AIDatasetInformation createBaseAIDatasetInformation(Dataset dataset) {
            AIDatasetInformation datasetInformation = new AIDatasetInformation();
            // Uses the smart name relative to the generation's project, so a dataset from another
            // project keeps its project prefix.
            datasetInformation.name = dataset.getSmartName(projectKey);
            datasetInformation.datasetColumns = new ArrayList<>();
            return datasetInformation;
        }

        private AIDatasetSchemaColumnInformation createBaseColumnInformation(SchemaColumn schemaColumn) {
            AIDatasetSchemaColumnInformation columnInformation = new AIDatasetSchemaColumnInformation();
            columnInformation.name = schemaColumn.getName();
            // meaning carries the column's schema type name, for example a string or integer type,
            // not a semantic meaning.
            columnInformation.meaning = schemaColumn.getType().getName();
            return columnInformation;
        }
    }

    /**
     * Shared by the service and its generation threads for request, response and failure logging.
     */
    private static final DKULogger logger = DKULogger.getLogger(AIRecipeGenerationService.class);
}

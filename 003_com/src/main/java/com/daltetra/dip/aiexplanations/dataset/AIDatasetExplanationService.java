/*
 * Generates an AI short description, long description and per-column descriptions for a dataset,
 * running the work as a background future. startExplainingDataset validates the options and hands
 * an ExplainThatDatasetFutureThread to FutureService. The thread's compute checks the assistant
 * setting and the licence. It builds a query from the dataset loaded in memory and sends a system
 * prompt and user messages through the chat gateway, asking for strict JSON. The JSON reply is
 * parsed into a backend response and copied into the frontend response that the future yields.
 */
package com.daltetra.dip.aiexplanations.dataset;

import com.daltetra.dip.ApplicationConfigurator;
import com.daltetra.dip.aiexplanations.AIDatasetPromptUtils;
import com.daltetra.dip.aiexplanations.AIGatewayChatUtils;
import com.daltetra.dip.coremodel.Dataset;
import com.daltetra.dip.coremodel.Schema;
import com.daltetra.dip.dao.GeneralSettingsDAO;
import com.daltetra.dip.datalayer.Column;
import com.daltetra.dip.datalayer.memimpl.MemColumn;
import com.daltetra.dip.futures.FuturePayload;
import com.daltetra.dip.futures.FutureResponse;
import com.daltetra.dip.futures.FutureService;
import com.daltetra.dip.futures.SimpleFutureThread;
import com.daltetra.dip.license.LicenseStatusService;
import com.daltetra.dip.security.AuthCtx;
import com.daltetra.dip.server.cobuild.models.RuntimeMessageRole;
import com.daltetra.dip.server.cobuild.runtime.gateway.ChatGatewayClient;
import com.daltetra.dip.server.cobuild.runtime.gateway.CobuildGatewayChatRequest;
import com.daltetra.dip.server.cobuild.runtime.gateway.CobuildGatewayChatResponse;
import com.daltetra.dip.server.cobuild.utils.JsonSchemaGenerator;
import com.daltetra.dip.shaker.model.SerializedShakerScript;
import com.daltetra.dip.shaker.server.DataService;
import com.daltetra.dip.shaker.server.MemScriptRunner;
import com.daltetra.dip.shaker.types.DataTypeMatch;
import com.daltetra.dip.util.AIFeaturesUtil;
import com.daltetra.dip.utils.DKULogger;
import com.daltetra.dip.utils.ExceptionUtils;
import com.daltetra.dip.utils.JSON;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.reflect.TypeToken;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.apache.log4j.NDC;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class AIDatasetExplanationService {
    @Autowired
    private DataService dataService;
    @Autowired
    private FutureService futureService;
    @Autowired
    private LicenseStatusService licenseStatusService;
    @Autowired
    private ChatGatewayClient gatewayClient;

    // Query class for "Explain that dataset" request
    static class ExplainDatasetBackendQuery {
        String licenseId;
        boolean telemetryEnabled;
        JsonObject explanationOptions;
        String datasetName;
        Schema datasetSchema;
        /**
         * Filled by createQuery with one entry per column of the loaded table, in table order.
         */
        List<AIDatasetPromptUtils.AIDatasetColumn> datasetColumns = new ArrayList<>();
    }

    /**
     * Intermediate result of parseGatewayResponse, which sets ok to true. compute only builds a
     * failure response from it when ok is false, adding error if it is set.
     */
    public static class ExplainDatasetBackendResponse {
        boolean ok;
        String error;
        String request_id;
        String shortDesc;
        String longDesc;
        /**
         * Holds a flat JSON object mapping column name to description, as built by
         * toColumnDescriptionJson.
         */
        JsonElement colDesc;
    }

    /**
     * Returned to the future's caller; compute fills reason only on the ok=false paths and
     * requestId and the descriptions only on success.
     */
    public static class ExplainDatasetFrontendResponse {
        public boolean ok;
        public String reason;
        public String requestId;
        public String shortDesc;
        public String longDesc;
        public JsonElement colDesc;
    }

    /**
     * The field names short_desc, long_desc and col_desc asked for here must stay in step with the
     * JsonProperty names in GatewayDatasetExplanationResponse and the keys read by
     * parseGatewayResponse.
     */
    private static final String SYSTEM_MESSAGE = "" +
            "You are a helpful assistant designed to explain a dataset.\n\n" +
            "You will be provided details about the dataset, including:\n" +
            "- Dataset name\n" +
            "- Column names\n" +
            "- Column meanings\n" +
            "- Column types\n" +
            "- Sample values (if applicable)\n\n" +
            "### Your Task\n" +
            "Explain the dataset in a clear and informative way and generate a json structured response with the following three fields:\n\n" +
            "1. `short_desc` - A concise summary of the dataset (10-20 words), including 2-3 highly relevant keywords.\n" +
            "2. `long_desc` - A longer explanation (150-250 words, under 1500 characters) of the dataset's purpose, use cases, and unique features.\n" +
            "3. `col_desc` - A list of objects that must have two string fields:\n" +
            "    * `name`: The exact column name from the input dataset.\n" +
            "    * `description`: A short description of that column (3-15 words), including 3 highly relevant keywords.\n\n" +
            "Important:\n" +
            "- You MUST include an object in the `col_desc` list for **every column name** provided in the input dataset.\n" +
            "- The `name` field in each `col_desc` object must exactly match a column name from the input.\n" +
            "- Do NOT include the column types in the column descriptions. They are just for context.\n" +
            "- Do NOT include any text or explanation outside of the structured response. Just fill the fields.\n\n" +
            "Stick to clear, useful, professional language.\n";

    /**
     * Built once when the class loads, from GatewayResponseFormat, whose schema is generated from
     * GatewayDatasetExplanationResponse; it is shared by every request.
     */
    private static final JsonObject GATEWAY_RESPONSE_FORMAT = JSON.toJsonObject(new GatewayResponseFormat());

    /**
     * The options are validated here, on the calling thread, so malformed options fail before any
     * future is started. The same string is parsed again in the thread constructor.
     */
    public FutureResponse<ExplainDatasetFrontendResponse> startExplainingDataset(AuthCtx authCtx, Dataset dataset, String explanationOptions, boolean disableThrottling) throws Exception {
        AIFeaturesUtil.parseAndValidateExplanationOptions(explanationOptions);
        ExplainThatDatasetFutureThread futureThread = new ExplainThatDatasetFutureThread(authCtx, dataset, explanationOptions, disableThrottling);
        return futureService.runFuture(futureThread, 0L, new TypeToken<FutureResponse<ExplainDatasetFrontendResponse>>() {});
    }

    /**
     * Non-static inner class, so compute and createQuery can reach the service's injected
     * DataService, LicenseStatusService and gateway client.
     */
    private class ExplainThatDatasetFutureThread extends SimpleFutureThread<ExplainDatasetFrontendResponse> {
        private final Dataset dataset;
        private final JsonObject explanationOptions;
        private final GeneralSettingsDAO.GeneralSettings generalSettings;

        public ExplainThatDatasetFutureThread(AuthCtx owner, Dataset dataset, String explanationOptions, boolean disableThrottling) {
            super(owner);
            this.dataset = dataset;
            // Read once, when the thread object is built on the calling thread, and then used by
            // both compute and createQuery.
            this.generalSettings = ApplicationConfigurator.getGeneralSettingsUnsafeAutoTXN();
            // buildGatewayRequest calls get("language").getAsString() on this object, so options
            // without a language key fail there, inside compute's inner try.
            this.explanationOptions = JSON.parse(explanationOptions, JsonObject.class);
        }

        /**
         * Loads the dataset through DataService with an empty shaker script scoped to the
         * dataset's project. It then records each column's name, semantic meaning, invalid count
         * and empty count from its selected type match.
         */
        protected ExplainDatasetBackendQuery createQuery() throws Exception {
            ExplainDatasetBackendQuery explainQuery = new ExplainDatasetBackendQuery();
            explainQuery.datasetName = dataset.getName();
            explainQuery.datasetSchema = dataset.getSchema();

            SerializedShakerScript serializedShakerScript = new SerializedShakerScript();
            serializedShakerScript.contextProjectKey = dataset.getProjectKey();
            // Get dataset
            final MemScriptRunner.TableWithReport tableWithReport = dataService.get_NOTRANSACTION(dataset, serializedShakerScript, null, null, true, owner);
            for (Column column: tableWithReport.table.columns()) {
                // Assumes the in-memory table returns MemColumn instances; any other Column
                // implementation would raise ClassCastException.
                MemColumn memColumn = (MemColumn) column;
                AIDatasetPromptUtils.AIDatasetColumn col = new AIDatasetPromptUtils.AIDatasetColumn();
                col.name = memColumn.getName();
                // Try to get semantic typing from selected type
                DataTypeMatch dataTypeMatch = memColumn.selectedType;
                // selectedType is dereferenced without a null check, so every column is expected
                // to carry a selected type.
                col.meaning = dataTypeMatch.type.getMeaningId();
                col.nbInvalid = dataTypeMatch.nbFails;
                col.nbEmpty = dataTypeMatch.nbEmpty;
                // Sample values leave the instance only when the general AI settings allow it;
                // otherwise only names, meanings and counts are described.
                if (generalSettings.aiDrivenAnalyticsSettings.sendSampleValues) {
                    col.sampleValues.addAll(AIFeaturesUtil.collectSampleRowValues(tableWithReport, memColumn, AIFeaturesUtil.Feature.AIEXPLAINDATASET, ""));
                }
                explainQuery.datasetColumns.add(col);
            }
            return explainQuery;
        }

        @Override
        public ExplainDatasetFrontendResponse compute() throws Exception {
            // Tags this thread's log lines; the finally block pops it so the diagnostic context
            // stays balanced even when a check below throws.
            NDC.push("ai-explain-dataset");
            try {
                // Both this check and the licence check throw instead of returning ok=false, so
                // the future itself fails.
                if (!generalSettings.aiDrivenAnalyticsSettings.isAssistantEnabled(GeneralSettingsDAO.AiAssistant.DOCUMENTATION_ASSISTANT)) {
                    throw new IllegalStateException("Generate Dataset Metadata is not enabled");
                }

                LicenseStatusService.LicensingStatus licensingStatus = licenseStatusService.getLicensingStatus();
                if (licensingStatus.community) {
                    String message = "AI services are not available with Daltetra Free Edition";
                    throw new IllegalArgumentException(message);
                }
                // createQuery runs outside the inner try, so errors while loading the dataset
                // propagate as exceptions rather than becoming an ok=false response.
                ExplainDatasetBackendQuery explainQuery = createQuery();
                // licenseId stays null when the licensing status has no licence content.
                explainQuery.licenseId = (licensingStatus.licenseContent != null) ? licensingStatus.licenseContent.licenseId : null;
                explainQuery.telemetryEnabled = generalSettings.aiDrivenAnalyticsSettings.telemetryEnabled;
                explainQuery.explanationOptions = explanationOptions;

                // Request backend
                try {
                    CobuildGatewayChatResponse gatewayResponse = gatewayClient.chat(owner, dataset.getProjectKey(), buildGatewayRequest(owner, explainQuery));
                    ExplainDatasetBackendResponse resp = parseGatewayResponse(gatewayResponse);
                    logger.info("AI Response: " + JSON.log(resp));
                    // For example, an error "timeout" yields the reason "AI was not able to
                    // generate metadata for that dataset: timeout"; with no error the reason stops
                    // after "dataset".
                    if (!resp.ok) {
                        ExplainDatasetFrontendResponse finalResp = new ExplainDatasetFrontendResponse();
                        finalResp.reason = "AI was not able to generate metadata for that dataset";
                        if (resp.error != null) {
                            finalResp.reason += ": " + resp.error;
                        }
                        finalResp.ok = false;
                        logger.warn(finalResp.reason);
                        return finalResp;
                    } else {
                        ExplainDatasetFrontendResponse finalResp = new ExplainDatasetFrontendResponse();
                        finalResp.ok = true;
                        finalResp.requestId = resp.request_id;
                        finalResp.shortDesc = resp.shortDesc;
                        finalResp.longDesc = resp.longDesc;
                        finalResp.colDesc = resp.colDesc;
                        return finalResp;
                    }
                } catch (Exception e) {
                    // Catches failures from building the request, the gateway call and parsing,
                    // including a missing language option. Each becomes an ok=false response whose
                    // reason includes the chained cause messages.
                    logger.error("Exception while generating dataset metadata", e);
                    ExplainDatasetFrontendResponse finalResp = new ExplainDatasetFrontendResponse();
                    finalResp.ok = false;
                    finalResp.reason = "Could not get response from AI service: " + ExceptionUtils.getMessageWithCauses(e);
                    return finalResp;
                }
            } finally {
                NDC.pop();
            }
        }

        /**
         * Message order is the system prompt, then the dataset summary, then the language
         * instruction. For example, language "French" produces "Respond in French. Your answer
         * must be in the French language."
         */
        private CobuildGatewayChatRequest buildGatewayRequest(AuthCtx authCtx, ExplainDatasetBackendQuery explainQuery) {
            CobuildGatewayChatRequest request = CobuildGatewayChatRequest.of(authCtx, CobuildGatewayChatRequest.UsagePurpose.MAIN_RESPONSE_FORMAT_AWARE, "ai-explain-dataset");
            request.messages.add(AIGatewayChatUtils.message(RuntimeMessageRole.system, SYSTEM_MESSAGE));
            request.messages.add(AIGatewayChatUtils.message(RuntimeMessageRole.user, "This is my dataset summary:\n\n" + AIDatasetPromptUtils.buildDatasetDescriptionForExplainThatDataset(explainQuery.datasetName, explainQuery.datasetSchema, explainQuery.datasetColumns)));
            String language = explainQuery.explanationOptions.get("language").getAsString();
            request.messages.add(AIGatewayChatUtils.message(RuntimeMessageRole.user, "Respond in " + language + ". Your answer must be in the " + language + " language."));
            // Asks the gateway to constrain the reply to the strict JSON schema built into
            // GATEWAY_RESPONSE_FORMAT.
            request.responseFormat = GATEWAY_RESPONSE_FORMAT;
            return request;
        }

        private ExplainDatasetBackendResponse parseGatewayResponse(CobuildGatewayChatResponse gatewayResponse) {
            // Any exception raised here or below propagates to compute's inner catch.
            JsonObject response = AIGatewayChatUtils.extractJsonObject(gatewayResponse, "AI was not able to generate metadata for that dataset");
            ExplainDatasetBackendResponse ret = new ExplainDatasetBackendResponse();
            // ok is set without checking the content; missing or null short_desc and long_desc
            // become null rather than an error.
            ret.ok = true;
            ret.request_id = gatewayResponse.requestId;
            ret.shortDesc = getString(response, "short_desc");
            ret.longDesc = getString(response, "long_desc");
            // col_desc is normalised to a name-to-description object whatever shape the model
            // returned.
            ret.colDesc = toColumnDescriptionJson(response.get("col_desc"));
            return ret;
        }

        @Override
        public FuturePayload getPayload() {
            // Identifies this future's kind and label to FutureService.
            return FuturePayload.newSimple("ai_explain_dataset", "AI Explain Dataset");
        }
    }

    /**
     * Returns null when the field is absent or JSON null; getAsString still throws if the value is
     * an object or array.
     */
    private static String getString(JsonObject object, String field) {
        if (object.has(field) && !object.get(field).isJsonNull()) {
            return object.get(field).getAsString();
        }
        return null;
    }

    /**
     * Copies the map into a flat JSON object; the LinkedHashMap keeps the model's column order.
     */
    private static JsonObject toColumnDescriptionJson(JsonElement colDesc) {
        JsonObject ret = new JsonObject();
        toColumnDescriptionMap(colDesc).forEach(ret::addProperty);
        return ret;
    }

    /**
     * Accepts either object form {"id":"Unique key"} or array form
     * [{"name":"id","description":"Unique key"}]. Array items lacking a name or description, or
     * holding null there, are dropped, so [{"name":"id","description":"Unique key"},{"name":"x"}]
     * gives {"id":"Unique key"}. A repeated name keeps the last description.
     */
    private static Map<String, String> toColumnDescriptionMap(JsonElement colDesc) {
        Map<String, String> ret = new LinkedHashMap<>();
        if (colDesc == null || colDesc.isJsonNull()) {
            return ret;
        }
        if (colDesc.isJsonObject()) {
            colDesc.getAsJsonObject().entrySet().forEach(entry -> {
                if (!entry.getValue().isJsonNull()) {
                    ret.put(entry.getKey(), entry.getValue().getAsString());
                }
            });
            return ret;
        }
        // Anything that is neither null nor an object is treated as an array. A primitive here, or
        // a non-object array item, throws, which compute reports as ok=false.
        colDesc.getAsJsonArray().forEach(item -> {
            JsonObject itemObj = item.getAsJsonObject();
            if (itemObj.has("name") && itemObj.has("description")
                    && !itemObj.get("name").isJsonNull() && !itemObj.get("description").isJsonNull()) {
                ret.put(itemObj.get("name").getAsString(), itemObj.get("description").getAsString());
            }
        });
        return ret;
    }

    /**
     * Serialised by JSON.toJsonObject into the gateway response format: a JSON type, strict mode
     * and the generated schema.
     */
    private static class GatewayResponseFormat {
        final String type = "json";
        final boolean strict = true;
        JsonObject schema = JsonSchemaGenerator.generateSchema(GatewayDatasetExplanationResponse.class);
    }

    /**
     * Used only as the source of the generated schema; its JsonProperty names must match the keys
     * parseGatewayResponse reads.
     */
    private static class GatewayDatasetExplanationResponse {
        @JsonProperty("short_desc")
        String shortDesc;
        @JsonProperty("long_desc")
        String longDesc;
        @JsonProperty("col_desc")
        List<GatewayColumnDescription> colDesc;
    }

    /**
     * Shape of each col_desc array element, matching the name and description keys read by the
     * array branch of toColumnDescriptionMap.
     */
    private static class GatewayColumnDescription {
        String name;
        String description;
    }

    /**
     * Static logger for the service; only the future thread's compute method uses it, at run time.
     */
    private static final DKULogger logger = DKULogger.getLogger(AIDatasetExplanationService.class);
}

/*
 * Uses a vision-capable LLM to pull structured fields out of document page images against a
 * caller-supplied JSON schema, and to propose such a schema from sample documents. Both public
 * entry points follow one path: check the request, load the images inline, build a single
 * completion query with a JSON response format, open an LLM client under connection- and LLM-level
 * guardrails, complete once, record usage, compute usage and audit, then parse the reply.
 * Extracted replies then pass through a recursive validator that splits them into curated values
 * and per-field errors or warnings. Generated replies are instead rewritten from a flat field list
 * into a JSON schema. Exceptions are turned into error responses rather than thrown.
 */
package com.daltetra.dip.docextraction;

import com.daltetra.dip.FeatureFlags;
import com.daltetra.dip.docextraction.common.InputRefs;
import com.daltetra.dip.futures.FutureAborter;
import com.daltetra.dip.futures.FutureProgressState;
import com.daltetra.dip.llm.EnrichedLLMStructuredRef;
import com.daltetra.dip.llm.LLMAllocationTagsUtils;
import com.daltetra.dip.llm.LLMAuditHelper;
import com.daltetra.dip.llm.LLMStructuredRef;
import com.daltetra.dip.llm.governance.GuardrailsPipelineSettings;
import com.daltetra.dip.llm.governance.GuardrailsPipelineUtils;
import com.daltetra.dip.llm.online.BackendJobActivityLLMUsageCollector;
import com.daltetra.dip.llm.online.LLMClient;
import com.daltetra.dip.llm.online.LLMMeshClient;
import com.daltetra.dip.llm.online.LLMMeshClientFactory;
import com.daltetra.dip.recipes.nlp.extract_fields.ExtractFieldsRecipeSchemaComputer;
import com.daltetra.dip.resourceusage.ComputeResourceUsage;
import com.daltetra.dip.resourceusage.ComputeResourceUsageReportingService;
import com.daltetra.dip.security.AuthCtx;
import com.daltetra.dip.security.audit.AuditTrailService;
import com.daltetra.dip.utils.DKULogger;
import com.daltetra.dip.utils.ErrorContext;
import com.daltetra.dip.utils.ExceptionUtils;
import com.daltetra.dip.utils.JSON;
import com.google.common.annotations.VisibleForTesting;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonNull;
import com.google.gson.JsonObject;
import com.google.gson.JsonPrimitive;

import java.math.BigDecimal;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.OffsetDateTime;
import java.time.format.DateTimeFormatter;
import java.time.temporal.TemporalAccessor;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;

import org.apache.commons.lang.StringUtils;
import org.jspecify.annotations.Nullable;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class FieldsExtractionService {
    public static final DKULogger logger = DKULogger.getLogger("dku.fieldsextraction");
    /**
     * Types a generated field may keep once "date" and "enum" have been folded into "string".
     * "array" is handled separately, and any other type makes the field be dropped.
     */
    private static final Set<String> SUPPORTED_PRIMITIVE_TYPES = new LinkedHashSet<>(List.of("string", "number", "integer", "boolean"));

    /**
     * Loads images from their references and builds the VLM completion query; both entry points
     * depend on it.
     */
    @Autowired
    private DocExtractionService docExtractionService;
    @Autowired
    private AuditTrailService auditTrailService;
    /**
     * Receives the compute usage of each completion, tagged with the query's allocation tags.
     */
    @Autowired
    private ComputeResourceUsageReportingService cruReportingService;
    /**
     * Adds each completion's token usage to the current job activity, if one is registered.
     */
    @Autowired
    private BackendJobActivityLLMUsageCollector backendJobActivityLLMUsageCollector;

    /**
     * Extracts fields from the request's images: validates and loads inputs, asks the model for
     * JSON shaped by the extraction schema, then validates the reply against that schema. Returns
     * raw, curated and invalid field objects, or an error response.
     */
    public FieldsExtractor.ResponseOrError.VLM runFieldsVLMExtractor(AuthCtx authCtx, String projectKey, FieldsExtractor.Request.VLM request) {
        try {
            // Validation and image loading run before any client is opened, so a malformed request
            // fails without contacting the model.
            LLMClient.SingleCompletionQuery completionQuery = validateVLMSettingsAndBuildCompletionQuery(authCtx, projectKey, request);

            // Completion settings are derived from the caller's settings and the number of images
            // sent.
            LLMClient.CompletionSettings completionSettings = ContentExtractor.VLMCompletionSettings.buildCompletionSettings(request.settings.completionSettings, request.inputs.imagesRef.getImageCount());
            // The extraction schema goes into the response format so the model is asked for JSON
            // of that shape. Strictness and the compatibility option come straight from the
            // settings.
            completionSettings.responseFormat = buildCompletionResponseFormat(request.settings);
            logger.info("Using effective VLM fields completion settings: " + JSON.log(completionSettings));

            LLMStructuredRef llmStructuredRef = LLMStructuredRef.decodeId(request.settings.llmId);
            GuardrailsPipelineSettings connectionGuardrailsPipelineSettings = GuardrailsPipelineUtils.getConnectionAndLLMLevelSettings(authCtx, projectKey, llmStructuredRef);
            // Passing null as the second argument leaves the connection- and LLM-level settings as
            // the only input to the merge.
            GuardrailsPipelineSettings guardrailsPipelineSettings = GuardrailsPipelineUtils.mergeEnforcementSettings(connectionGuardrailsPipelineSettings, null);
            // Resources close in reverse order: the abort hook first, then the client. The hook
            // closes the client if the surrounding future is aborted while a completion may still
            // be running, and it logs close failures instead of throwing them.
            try (
                    LLMMeshClient llmClient = LLMMeshClientFactory.get(authCtx, projectKey, llmStructuredRef, guardrailsPipelineSettings, null, 1);
                    FutureAborter.AutoCloseableAbortHook abortHook = FutureAborter.pushAutoCloseableHook(() -> {
                        try {
                            llmClient.close();
                        } catch (Exception e) {
                            logger.warn("Failed to close llm client while aborting fields extraction", e);
                        }
                    })
            ) {
                EnrichedLLMStructuredRef enrichedRef = llmClient.getEnrichedRef();
                // The model's image support is checked before any completion is spent.
                ErrorContext.check(enrichedRef.supportsImageInputs, "Provided model: " + request.settings.llmId + " does not support image inputs");

                // A pending interruption surfaces here, before the call, and the catch below maps
                // it to an "interrupted" error response.
                FutureProgressState.checkInterrupt();
                var responses = llmClient.completeQueries(List.of(completionQuery), completionSettings);
                // One query is sent, so any other response count is treated as a failure.
                ErrorContext.check(responses.size() == 1, "Expected exactly one VLM response");
                // Usage is recorded before the ok check, so a completion that returns an error
                // still counts toward the activity.
                backendJobActivityLLMUsageCollector.addToCurrentRegisteredActivityIfAny(responses.get(0).totalUsage);
                // Compute usage is reported only when the client has one to report. It is tagged
                // from the query first.
                ComputeResourceUsage cru = llmClient.getTotalCRU(ComputeResourceUsage.LLMUsageType.COMPLETION);
                if (cru != null) {
                    LLMAllocationTagsUtils.addAllocationTagsToCRU(completionQuery, cru);
                    cruReportingService.reportComplete(cru);
                }
                LLMClient.SimpleCompletionResponseOrError response = responses.get(0);
                // A model-side error becomes an IllegalStateException. Its message reaches the
                // caller through the IllegalStateException catch.
                if (!response.ok) {
                    throw new IllegalStateException("Got error from LLM while processing request: " + response.errorMessage);
                }
                // Truncation is only logged here. The cut-off text still goes on to parsing, and
                // if parsing fails the error message notes the truncation.
                if (response.finishReason == LLMClient.FinishReason.LENGTH) {
                    logger.warn("VLM fields extraction output was truncated after reaching the max output tokens limit (configurable in completion query settings) for llmId=" + request.settings.llmId + ", images count=" + request.inputs.imagesRef.getImageCount());
                }

                // The audit is emitted before the reply is parsed, so replies that turn out not to
                // be JSON objects are still audited.
                LLMAuditHelper.emitLLMCompletionAuditFromBackendIfNeeded(auditTrailService, enrichedRef, llmClient.getConnection(), completionQuery, response);

                FutureProgressState.checkInterrupt();

                JsonObject rawFields;
                boolean hasRawFields;
                // A parse failure returns an error response at once rather than throwing. The
                // suffix is appended only when the finish reason was LENGTH.
                try {
                    rawFields = JSON.parse(response.text, JsonObject.class);
                    hasRawFields = rawFields != null;
                } catch (RuntimeException e) {
                    logger.warn("Fields VLM extraction failed: VLM response is not a valid JSON object", e);
                    String errorMessage = "VLM response is not a valid JSON object"
                        + (response.finishReason == LLMClient.FinishReason.LENGTH ? "(response truncated after reaching max output tokens limit)" : "");
                    return FieldsExtractor.ResponseOrError.VLM.fromError(errorMessage, e);
                }
                // Parsing may yield null without throwing; that case is rejected here.
                ErrorContext.check(hasRawFields, "VLM response is not a valid JSON object");
                // The root is validated as present and required. Example: schema properties total
                // (number, required) and status (string, enum ["paid","open"]), reply
                // {"total":"12.50","status":"closed","note":"x"}. Curated becomes {"total":12.50}.
                // Invalid becomes {"status":{"value":"closed","error":"incorrect value, expected
                // one of [\"paid\",\"open\"]"}}. "note" is dropped because it is not a schema
                // property.
                ValidationResult validationResult = validateAgainstSchema(rawFields, request.settings.extractionSchema, true, true);
                // The root result may have a null curated or invalid part (for example when the
                // whole reply is invalid), or a non-object part when the schema root is not an
                // object. Those become empty objects, so the response holds objects.
                JsonObject curatedFields = validationResult.curatedFields != null && validationResult.curatedFields.isJsonObject() ? validationResult.curatedFields.getAsJsonObject() : new JsonObject();
                JsonObject invalidFields = validationResult.invalidFields != null && validationResult.invalidFields.isJsonObject() ? validationResult.invalidFields.getAsJsonObject() : new JsonObject();
                return FieldsExtractor.ResponseOrError.VLM.fromSuccess(rawFields, curatedFields, invalidFields);
            }
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            logger.info("Fields VLM extraction interrupted");
            return FieldsExtractor.ResponseOrError.VLM.fromError("Fields VLM extraction interrupted", e);
        } catch (IllegalStateException e) {
            logger.warn("Fields VLM extraction failed", e);
            return FieldsExtractor.ResponseOrError.VLM.fromError(e);
        } catch (Exception e) {
            logger.warn("Fields VLM extraction failed", e);
            return FieldsExtractor.ResponseOrError.VLM.fromError("Fields VLM extraction failed", e);
        }
    }

    /**
     * Asks the model to propose an extraction schema from one or more documents. It receives a
     * flat field list, rewrites it into a JSON schema, checks that the recipe schema computer
     * accepts it, and returns it pretty-printed, or returns an error response.
     */
    public FieldsExtractor.ResponseOrError.AutoGenerateSchema runAutoGenerateExtractionSchema(AuthCtx authCtx, String projectKey, FieldsExtractor.Request.AutoGenerateSchema request) {
        try {
            ErrorContext.check(request.inputs.documentImagesRefs != null && !request.inputs.documentImagesRefs.isEmpty(),
                "At least one image is required for schema auto-generation");
            ErrorContext.check(StringUtils.isNotBlank(request.settings.llmId), "LLM ID is required for schema auto-generation");

            // Images of all documents are joined into one list in document order.
            List<InputRefs.SingleInlineImage> inlineImages = loadInlineImages(authCtx, projectKey, request.inputs.documentImagesRefs);

            // The system prompt is built from the same list of references, so its
            // document-to-image mapping follows the order of the joined images. A blank user
            // prompt is replaced by the built-in default below.
            LLMClient.SingleCompletionQuery completionQuery = docExtractionService.buildVLMSingleCompletionQueryFromInlineImages(
                inlineImages,
                FieldsExtractor.buildAutoGenerateSchemaSystemPromptWithDocumentToImageMapping(request.inputs.documentImagesRefs),
                StringUtils.isNotBlank(request.settings.llmPrompt)
                    ? request.settings.llmPrompt
                    : """
                        Detect relevant fields from this document and return an extraction schema.
                        Prefer practical fields (dates, amounts, identifiers, names, statuses, line items).
                        Use enum fields for string values when their possible values can be identified from the documents.
                        """
            );

            // Sized by the total image count across all documents, not per document.
            LLMClient.CompletionSettings completionSettings = ContentExtractor.VLMCompletionSettings.buildCompletionSettings(request.settings.completionSettings, inlineImages.size());
            // The model is asked for the generation-friendly field list, not for a JSON schema
            // directly.
            completionSettings.responseFormat = buildSchemaGenerationResponseFormat(request.settings.schemaCompatibilityEnhancer);
            logger.info("Using effective VLM auto-generate schema completion settings: " + JSON.log(completionSettings));

            LLMStructuredRef llmStructuredRef = LLMStructuredRef.decodeId(request.settings.llmId);
            GuardrailsPipelineSettings connectionGuardrailsPipelineSettings = GuardrailsPipelineUtils.getConnectionAndLLMLevelSettings(authCtx, projectKey, llmStructuredRef);
            // As in extraction, a null second argument leaves only connection- and LLM-level
            // settings in the merge.
            GuardrailsPipelineSettings guardrailsPipelineSettings = GuardrailsPipelineUtils.mergeEnforcementSettings(connectionGuardrailsPipelineSettings, null);
            try (
                    LLMMeshClient llmClient = LLMMeshClientFactory.get(authCtx, projectKey, llmStructuredRef, guardrailsPipelineSettings, null, 1);
                    FutureAborter.AutoCloseableAbortHook abortHook = FutureAborter.pushAutoCloseableHook(() -> {
                        try {
                            llmClient.close();
                        } catch (Exception e) {
                            logger.warn("Failed to close llm client while aborting extraction schema auto-generation", e);
                        }
                    })
            ) {
                EnrichedLLMStructuredRef enrichedRef = llmClient.getEnrichedRef();
                ErrorContext.check(enrichedRef.supportsImageInputs, "Provided model: " + request.settings.llmId + " does not support image inputs");

                FutureProgressState.checkInterrupt();
                var responses = llmClient.completeQueries(List.of(completionQuery), completionSettings);
                ErrorContext.check(responses.size() == 1, "Expected exactly one VLM response");
                // As in extraction, usage is recorded even when the reply turns out to be an
                // error.
                backendJobActivityLLMUsageCollector.addToCurrentRegisteredActivityIfAny(responses.get(0).totalUsage);
                ComputeResourceUsage cru = llmClient.getTotalCRU(ComputeResourceUsage.LLMUsageType.COMPLETION);
                if (cru != null) {
                    LLMAllocationTagsUtils.addAllocationTagsToCRU(completionQuery, cru);
                    cruReportingService.reportComplete(cru);
                }
                LLMClient.SimpleCompletionResponseOrError response = responses.get(0);
                if (!response.ok) {
                    throw new IllegalStateException("Got error from LLM while auto-generating extraction schema: " + response.errorMessage);
                }
                if (response.finishReason == LLMClient.FinishReason.LENGTH) {
                    logger.warn("VLM schema auto-generation output was truncated after reaching the max output tokens limit (configurable in completion query settings) for llmId=" + request.settings.llmId + ", images count=" + inlineImages.size());
                }

                // Audited before parsing, so unparseable replies are audited too.
                LLMAuditHelper.emitLLMCompletionAuditFromBackendIfNeeded(auditTrailService, enrichedRef, llmClient.getConnection(), completionQuery, response);
                FutureProgressState.checkInterrupt();

                JsonObject schema;
                boolean isSchemaObject;
                // A reply that is not JSON returns an error response without the truncation note
                // used by extraction.
                try {
                    schema = JSON.parse(response.text, JsonObject.class);
                    isSchemaObject = schema != null;
                } catch (RuntimeException e) {
                    logger.warn("Auto-generation of extraction schema failed: VLM response is not a valid JSON object", e);
                    return FieldsExtractor.ResponseOrError.AutoGenerateSchema.fromError("VLM response is not a valid JSON object", e);
                }
                ErrorContext.check(isSchemaObject, "Schema auto-generation response is not valid JSON");

                // A reply with no usable fields leaves properties empty, and the check below then
                // fails. For example, a reply of {"fields":[]} ends here.
                JsonObject sanitized = sanitizeAutoGeneratedSchema(schema);
                ErrorContext.check(sanitized.getAsJsonObject("properties").entrySet().size() > 0, "Schema auto-generation did not return any supported fields");

                // Parse the schema to ensure it is valid when used with fields extraction
                ExtractFieldsRecipeSchemaComputer.getMainOutputSchema(JSON.json(sanitized), false);
                // Returned as pretty-printed text, not as a JSON object.
                return FieldsExtractor.ResponseOrError.AutoGenerateSchema.fromSuccess(JSON.pretty(sanitized));
            }
        } catch (InterruptedException e) {
            // Restores the interrupt flag before returning the interrupted error response.
            Thread.currentThread().interrupt();
            logger.info("Schema auto-generation interrupted");
            return FieldsExtractor.ResponseOrError.AutoGenerateSchema.fromError("Schema auto-generation interrupted", e);
        } catch (IllegalStateException e) {
            logger.warn("Schema auto-generation failed", e);
            return FieldsExtractor.ResponseOrError.AutoGenerateSchema.fromError(e);
        } catch (Exception e) {
            logger.warn("Schema auto-generation failed", e);
            return FieldsExtractor.ResponseOrError.AutoGenerateSchema.fromError("Schema auto-generation failed", e);
        }
    }

    /**
     * Copies the schema, strictness and compatibility option from the extraction settings without
     * change, null values included.
     */
    private LLMClient.ResponseFormatJson buildCompletionResponseFormat(FieldsExtractor.Settings.VLM settings) {
        LLMClient.ResponseFormatJson responseFormat = new LLMClient.ResponseFormatJson();
        responseFormat.schema = settings.extractionSchema;
        responseFormat.strict = settings.strictSchemaAdherence;
        responseFormat.compatible = settings.schemaCompatibilityEnhancer;
        return responseFormat;
    }

    /**
     * Builds the response format for schema generation. Every property at both levels is listed as
     * required and extra properties are forbidden, so each generated field carries all keys. A
     * field's own optionality travels in its "required" boolean, and non-enum fields send an empty
     * enum_values array. Nesting stops at one level: item fields have no item_fields and cannot be
     * arrays.
     */
    private LLMClient.ResponseFormatJson buildSchemaGenerationResponseFormat(@Nullable Boolean schemaCompatibilityEnhancer) {
        LLMClient.ResponseFormatJson responseFormat = new LLMClient.ResponseFormatJson();
        // Schema for VLM auto-generation using a custom generation-friendly schema.
        responseFormat.schema = ExtractFieldsRecipeSchemaComputer.toJsonObject("""
            {
              "type": "object",
              "additionalProperties": false,
              "required": ["fields"],
              "properties": {
                "fields": {
                  "type": "array",
                  "items": {
                    "type": "object",
                    "additionalProperties": false,
                    "required": ["name", "type", "description", "enum_values", "required", "item_fields"],
                    "properties": {
                      "name": { "type": "string" },
                      "type": { "type": "string", "enum": ["string", "number", "integer", "boolean", "date", "enum", "array"] },
                      "description": { "type": "string" },
                      "enum_values": { "type": "array", "items": { "type": "string" } },
                      "required": { "type": "boolean" },
                      "item_fields": {
                        "type": "array",
                        "items": {
                          "type": "object",
                          "additionalProperties": false,
                          "required": ["name", "type", "description", "enum_values", "required"],
                          "properties": {
                            "name": { "type": "string" },
                            "type": { "type": "string", "enum": ["string", "number", "integer", "boolean", "date", "enum"] },
                            "description": { "type": "string" },
                            "enum_values": { "type": "array", "items": { "type": "string" } },
                            "required": { "type": "boolean" }
                          }
                        }
                      }
                    }
                  }
                }
              }
            }
            """, false, true);
        // Strictness is forced on here, unlike extraction, where it follows the settings.
        responseFormat.strict = true;
        // A missing option counts as enabled; only an explicit false turns it off.
        responseFormat.compatible = schemaCompatibilityEnhancer == null || schemaCompatibilityEnhancer;
        return responseFormat;
    }

    /**
     * Loads every image of one reference as inline images. Both branches ask the getter for the
     * range starting at 0 up to the reported image count.
     */
    private List<InputRefs.SingleInlineImage> loadInlineImages(AuthCtx authCtx, String projectKey, InputRefs.ImagesRef imagesRef) throws Exception {
        // Managed-folder references use a folder-specific getter only when the feature flag is on.
        // Every other case, including managed folders with the flag off, uses the generic getter.
        if (FeatureFlags.isEnabled("docextraction.multithreadedImageLoad") && imagesRef instanceof InputRefs.ManagedFolderImagesRef managedFolderImagesRef) {
            ExceptionUtils.ThrowingBiFunction<Integer, Integer, List<InputRefs.SingleInlineImage>, Exception> inlineImagesGetter = docExtractionService.generateInlineImageGetterFromManagedFolderImagesRef(
                authCtx,
                projectKey,
                managedFolderImagesRef.managedFolderRef,
                managedFolderImagesRef.imagesPaths);
            return inlineImagesGetter.apply(0, imagesRef.getImageCount());
        } else {
            ExceptionUtils.ThrowingBiFunction<Integer, Integer, List<InputRefs.SingleInlineImage>, Exception> inlineImagesGetter = docExtractionService.generateInlineImageGetterFromImagesRef(authCtx, projectKey, imagesRef);
            return inlineImagesGetter.apply(0, imagesRef.getImageCount());
        }
    }

    /**
     * Joins the images of several documents in list order. A null document or one with zero images
     * fails the whole request, not just that document.
     */
    private List<InputRefs.SingleInlineImage> loadInlineImages(AuthCtx authCtx, String projectKey, List<InputRefs.ImagesRef> documentImagesRefs) throws Exception {
        List<InputRefs.SingleInlineImage> inlineImages = new ArrayList<>();
        for (InputRefs.ImagesRef documentImagesRef : documentImagesRefs) {
            ErrorContext.check(
                documentImagesRef != null,
                "At least one image is required for each document in schema auto-generation"
            );
            ErrorContext.check(
                documentImagesRef.getImageCount() > 0,
                "At least one image is required for each document in schema auto-generation"
            );
            // Calls the single-reference overload, not this method.
            inlineImages.addAll(loadInlineImages(authCtx, projectKey, documentImagesRef));
        }
        return inlineImages;
    }

    @VisibleForTesting
    JsonObject sanitizeAutoGeneratedSchema(JsonObject rawSchema) {
        JsonObject rootSchema = new JsonObject();
        rootSchema.addProperty("type", "object");
        JsonArray requiredFields = new JsonArray();
        // When "fields" is absent, properties end up empty.
        JsonObject sanitizedProperties = sanitizeFromGeneratedFieldList(rawSchema.getAsJsonArray("fields"), requiredFields);
        rootSchema.add("properties", sanitizedProperties);
        // The "required" key is written only when at least one kept field asked for it.
        if (requiredFields.size() > 0) {
            rootSchema.add("required", requiredFields);
        }
        return rootSchema;
    }

    /**
     * Fills requiredFields as a side effect, while returning the sanitized properties keyed by
     * trimmed field name. Entries that are not objects, that have blank names, or whose definition
     * sanitizes to null are skipped. A later entry with the same trimmed name replaces the earlier
     * definition.
     */
    private JsonObject sanitizeFromGeneratedFieldList(@Nullable JsonArray rawFields, JsonArray requiredFields) {
        JsonObject sanitizedProperties = new JsonObject();
        if (rawFields == null) {
            return sanitizedProperties;
        }
        for (JsonElement rawFieldElement : rawFields) {
            JsonObject rawField = asJsonObject(rawFieldElement);
            if (rawField == null) {
                continue;
            }
            String fieldName = StringUtils.trimToNull(getOptionalString(rawField, "name"));
            if (fieldName == null) {
                continue;
            }
            // Arrays are allowed only at this top level.
            JsonObject sanitizedField = sanitizeGeneratedFieldDefinition(rawField, true);
            if (sanitizedField != null) {
                sanitizedProperties.add(fieldName, sanitizedField);
                // Only JSON boolean true counts, and only for fields that were kept, so dropped
                // fields never enter the required list.
                if (isGeneratedFieldRequired(rawField)) {
                    requiredFields.add(fieldName);
                }
            }
        }
        return sanitizedProperties;
    }

    /**
     * Converts one generated field into an intermediate shape that sanitizeGeneratedField reads:
     * type, enum_values, description and, for item_fields, an "items" object with properties and
     * required. It then sanitizes that shape.
     */
    private JsonObject sanitizeGeneratedFieldDefinition(JsonObject rawField, boolean allowArrays) {
        JsonObject asLegacyField = new JsonObject();
        if (rawField.has("type")) {
            asLegacyField.add("type", rawField.get("type"));
        }
        if (rawField.has("enum_values")) {
            asLegacyField.add("enum_values", rawField.get("enum_values"));
        }
        // The description is always set, as an empty string when missing or not a primitive.
        asLegacyField.addProperty("description", getOptionalString(rawField, "description"));

        // An item_fields value that is not an array is ignored. Even an empty array still produces
        // an "items" object; it matters only if the type is "array".
        JsonArray rawItemFields = rawField.has("item_fields") && rawField.get("item_fields").isJsonArray()
            ? rawField.getAsJsonArray("item_fields")
            : null;
        if (rawItemFields != null) {
            JsonObject rawItems = new JsonObject();
            rawItems.addProperty("type", "object");
            JsonObject rawItemProperties = new JsonObject();
            JsonArray requiredItemFields = new JsonArray();
            // Item fields get the same name, type, enum and description handling as top-level
            // fields. Their own item_fields, if any, are not copied, so nesting stops here.
            for (JsonElement rawItemFieldElement : rawItemFields) {
                JsonObject rawItemField = asJsonObject(rawItemFieldElement);
                if (rawItemField == null) {
                    continue;
                }
                String itemFieldName = StringUtils.trimToNull(getOptionalString(rawItemField, "name"));
                if (itemFieldName == null) {
                    continue;
                }
                JsonObject asLegacyItemField = new JsonObject();
                if (rawItemField.has("type")) {
                    asLegacyItemField.add("type", rawItemField.get("type"));
                }
                if (rawItemField.has("enum_values")) {
                    asLegacyItemField.add("enum_values", rawItemField.get("enum_values"));
                }
                asLegacyItemField.addProperty("description", getOptionalString(rawItemField, "description"));
                rawItemProperties.add(itemFieldName, asLegacyItemField);
                // Item-level required names are collected per array field, not into the root list.
                if (isGeneratedFieldRequired(rawItemField)) {
                    requiredItemFields.add(itemFieldName);
                }
            }
            rawItems.add("properties", rawItemProperties);
            if (requiredItemFields.size() > 0) {
                rawItems.add("required", requiredItemFields);
            }
            asLegacyField.add("items", rawItems);
        }

        // Sanitizing may still drop the field, for example when its type is unsupported.
        return sanitizeGeneratedField(asLegacyField, allowArrays);
    }

    /**
     * Produces the final JSON schema for one field, or null to drop it. "date" becomes a string
     * with format "date", and "enum" becomes a string with an "enum" list. The other supported
     * primitives keep their type. "array" needs object items with at least one valid subfield. Any
     * other or missing type returns null.
     */
    private JsonObject sanitizeGeneratedField(@Nullable JsonObject rawField, boolean allowArrays) {
        if (rawField == null) {
            return null;
        }
        String rawType = StringUtils.trimToNull(extractJsonSchemaType(rawField));
        if (rawType == null) {
            return null;
        }
        // enum_values are read only when the raw type is "enum"; a "string" field that carries
        // enum_values gets no enum.
        String normalizedType = "date".equals(rawType) || "enum".equals(rawType) ? "string" : rawType;

        JsonObject field = new JsonObject();
        if (SUPPORTED_PRIMITIVE_TYPES.contains(normalizedType)) {
            JsonArray enumValues = null;
            if ("enum".equals(rawType)) {
                enumValues = sanitizeEnumValues(rawField.getAsJsonArray("enum_values"));
                // Example: enum_values ["", "  "] sanitize to an empty list, so the field becomes
                // a plain string.
                if (enumValues.isEmpty()) {
                    // Emit a plain string field rather than dropping it if the enum
                    // has no valid values to offer
                    enumValues = null;
                }
            }
            field.addProperty("type", normalizedType);
            if ("string".equals(normalizedType) && "date".equals(rawType)) {
                field.addProperty("format", "date");
            }
            if (enumValues != null) {
                field.add("enum", enumValues);
            }
            field.addProperty("description", getOptionalString(rawField, "description"));
            return field;
        }

        // Subfields are sanitized with allowArrays false, so an array inside array items is
        // dropped.
        if (allowArrays && "array".equals(normalizedType)) {
            JsonObject rawItems = asJsonObject(rawField.get("items"));
            JsonObject rawItemProperties = rawItems == null ? null : asJsonObject(rawItems.get("properties"));
            if (rawItemProperties == null) {
                return null;
            }
            JsonObject sanitizedItemProperties = new JsonObject();
            for (var rawItemField : rawItemProperties.entrySet()) {
                // Subfields that sanitize to null are left out; the rest keep their names.
                JsonObject sanitizedSubfield = sanitizeGeneratedField(asJsonObject(rawItemField.getValue()), false);
                if (sanitizedSubfield != null) {
                    sanitizedItemProperties.add(rawItemField.getKey(), sanitizedSubfield);
                }
            }
            // An array with no surviving subfields is dropped entirely.
            if (sanitizedItemProperties.entrySet().isEmpty()) {
                return null;
            }
            field.addProperty("type", "array");
            field.addProperty("description", getOptionalString(rawField, "description"));
            JsonObject items = new JsonObject();
            items.addProperty("type", "object");
            items.add("properties", sanitizedItemProperties);
            // The item-level required list is copied as given, without checking it against the
            // surviving subfields.
            JsonArray requiredItemFields = rawItems.getAsJsonArray("required");
            if (requiredItemFields != null && requiredItemFields.size() > 0) {
                items.add("required", requiredItemFields.deepCopy());
            }
            field.add("items", items);
            return field;
        }

        // Types such as "object" or unknown strings end here and drop the field.
        return null;
    }

    /**
     * Keeps only JSON string entries, trimmed, non-blank and first occurrence only, in input
     * order. Example: [" A", "A", "", 3, "B"] gives ["A","B"]; the number 3 is skipped because it
     * is not a string primitive.
     */
    private JsonArray sanitizeEnumValues(@Nullable JsonArray rawEnumValues) {
        JsonArray sanitizedValues = new JsonArray();
        if (rawEnumValues == null) {
            return sanitizedValues;
        }

        var seenValues = new HashSet<String>();
        for (var rawValue : rawEnumValues) {
            if (rawValue != null && rawValue.isJsonPrimitive() && rawValue.getAsJsonPrimitive().isString()) {
                Optional.ofNullable(rawValue.getAsString())
                    .map(String::trim)
                    .filter(v -> !seenValues.contains(v) && !v.isBlank())
                    .ifPresent(v -> {
                        seenValues.add(v);
                        sanitizedValues.add(v);
                    });
            }
        }
        return sanitizedValues;
    }

    /**
     * Returns "" when the key is missing or not a primitive. Numbers and booleans come back as
     * their text form.
     */
    private String getOptionalString(JsonObject obj, String key) {
        JsonElement value = obj.get(key);
        return value != null && value.isJsonPrimitive() ? value.getAsString() : "";
    }

    /**
     * Only a JSON boolean true marks a field as required. The string "true" or a missing key does
     * not.
     */
    private boolean isGeneratedFieldRequired(JsonObject field) {
        JsonElement required = field.get("required");
        return required != null && required.isJsonPrimitive() && required.getAsJsonPrimitive().isBoolean() && required.getAsBoolean();
    }

    /**
     * Checks run in order: request, images reference, image count, LLM id, prompt, schema. The
     * first failing check stops the call. The check after loading catches a reference that reports
     * images but loads none.
     */
    private LLMClient.SingleCompletionQuery validateVLMSettingsAndBuildCompletionQuery(AuthCtx authCtx, String projectKey, FieldsExtractor.Request.VLM request) throws Exception {
        ErrorContext.check(request != null, "Fields extraction request is missing");
        ErrorContext.check(request.inputs != null && request.inputs.imagesRef != null, "At least one image is required for fields extraction");
        ErrorContext.check(request.inputs.imagesRef.getImageCount() > 0, "At least one image is required for fields extraction");
        ErrorContext.check(StringUtils.isNotBlank(request.settings.llmId), "LLM ID is required for fields extraction");
        ErrorContext.check(StringUtils.isNotBlank(request.settings.llmPrompt), "LLM prompt is required for fields extraction");
        ErrorContext.check(request.settings.extractionSchema != null, "A JSON schema is required for fields extraction");

        List<InputRefs.SingleInlineImage> inlineImages = loadInlineImages(authCtx, projectKey, request.inputs.imagesRef);
        ErrorContext.check(!inlineImages.isEmpty(), "At least one image is required for fields extraction");

        // Uses the fixed extraction system prompt with the caller's prompt as the user message.
        return docExtractionService.buildVLMSingleCompletionQueryFromInlineImages(
            inlineImages,
            FieldsExtractor.FIELDS_EXTRACTION_SYSTEM_PROMPT,
            request.settings.llmPrompt
        );
    }

    @VisibleForTesting
    ValidationResult validateAgainstSchema(JsonElement rawValue, JsonObject schema, boolean fieldPresent, boolean fieldRequired) {
        if (schema == null) {
            // Without a schema, the value is copied as is, and null or absent gives a null curated
            // value that callers omit.
            return (fieldPresent && rawValue != null && !rawValue.isJsonNull())
                ? ValidationResult.success(rawValue.deepCopy())
                : ValidationResult.success(null);
        }
        String expectedType = extractJsonSchemaType(schema);
        if (!fieldPresent && fieldRequired) {
            // The issue's "value" becomes JSON null, the same shape as an explicit null below.
            return ValidationResult.invalid(buildInvalidFieldJson(null, buildMissingRequiredValueError(schema, expectedType)));
        }
        if (rawValue == null || rawValue.isJsonNull()) {
            return fieldRequired
                ? ValidationResult.invalid(buildInvalidFieldJson(JsonNull.INSTANCE, buildMissingRequiredValueError(schema, expectedType)))
                : ValidationResult.success(null);
        }
        // Example: a required string field holding "" is kept in curated as "", and the issues get
        // {"value":"","warning":"empty required value, expected a string"}.
        if (fieldRequired && isEmptyRequiredValue(rawValue, expectedType)) {
            return ValidationResult.withValidationIssue(rawValue.deepCopy(), buildWarningFieldJson(rawValue, buildEmptyRequiredValueError(schema, expectedType)));
        }
        if ("object".equals(expectedType)) {
            return validateObject(rawValue, schema);
        }
        if ("array".equals(expectedType)) {
            return validateArray(rawValue, schema);
        }
        return validatePrimitive(rawValue, schema, expectedType);
    }

    /**
     * Reads the schema's "required" names. A missing, null or non-array value gives an empty set,
     * and non-string entries are skipped.
     */
    private Set<String> getRequiredFields(JsonObject schema) {
        JsonElement requiredElement = schema.get("required");
        Set<String> requiredFields = new HashSet<>();
        if(requiredElement == null || requiredElement.isJsonNull()) {
            return requiredFields;
        } else if (!requiredElement.isJsonArray()) {
            return requiredFields;
        }

        for(JsonElement field : requiredElement.getAsJsonArray()) {
            if (field.isJsonPrimitive() && field.getAsJsonPrimitive().isString()) {
                requiredFields.add(field.getAsString());
            }
        }
        return requiredFields;
    }

    /**
     * Validates an object field by field. Only keys listed in the schema's properties reach the
     * curated result, so extra keys in the reply are dropped. Without a properties object, the
     * whole object is copied unchanged.
     */
    private ValidationResult validateObject(JsonElement rawValue, JsonObject schema) {
        if (!rawValue.isJsonObject()) {
            return ValidationResult.invalid(buildInvalidFieldJson(rawValue, incorrectTypeError("object", rawValue)));
        }

        final JsonObject curatedFields = new JsonObject();
        final JsonObject invalidFields = new JsonObject();

        JsonObject rawObject = rawValue.getAsJsonObject();
        JsonObject schemaProperties = asJsonObject(schema.get("properties"));
        if (schemaProperties == null) {
            return ValidationResult.success(rawObject.deepCopy());
        }
        Set<String> requiredFields = getRequiredFields(schema);

        for (Map.Entry<String, JsonElement> schemaField : schemaProperties.entrySet()) {
            String fieldName = schemaField.getKey();
            boolean required = requiredFields.contains(fieldName);
            JsonObject fieldSchema = asJsonObject(schemaField.getValue());
            // The child's absent-or-null distinction comes from has(), because get() returns null
            // in both cases.
            ValidationResult childResult = validateAgainstSchema(
                rawObject.get(schemaField.getKey()),
                fieldSchema,
                rawObject.has(schemaField.getKey()),
                required);
            // Null results and empty objects are left out of curated; empty arrays are kept.
            if (!shouldOmitCuratedValue(childResult.curatedFields)) {
                curatedFields.add(schemaField.getKey(), childResult.curatedFields);
            }
            // Child issues are attached only when they hold an error or warning somewhere, so
            // empty issue objects from nested objects vanish.
            if (isMeaningful(childResult.invalidFields)) {
                invalidFields.add(schemaField.getKey(), childResult.invalidFields);
            }
        }
        return new ValidationResult(curatedFields, invalidFields);
    }

    /**
     * Validates each array item as present but not required, so null items drop out silently and
     * empty strings raise no warning. Example with items {"type":"integer"} and [1,"2",null,"x"]:
     * curated [1,2]; issues [{"index":3,"errors":{"value":"x","error":"incorrect type, expected
     * 'integer' got 'string'"}}]. Indexes refer to the raw array, since curated items shift when
     * others are dropped.
     */
    private ValidationResult validateArray(JsonElement rawValue, JsonObject schema) {
        if (!rawValue.isJsonArray()) {
            return ValidationResult.invalid(buildInvalidFieldJson(rawValue, incorrectTypeError("array", rawValue)));
        }

        JsonObject itemsSchema = asJsonObject(schema.get("items"));
        JsonArray rawArray = rawValue.getAsJsonArray();
        // Without an items schema, the array is copied unchanged.
        if (itemsSchema == null) {
            return ValidationResult.success(rawArray.deepCopy());
        }

        JsonArray curatedValues = new JsonArray();
        JsonArray incorrectValues = new JsonArray();
        boolean hasInvalid = false;
        for (int index = 0; index < rawArray.size(); index++) {
            JsonElement rawItem = rawArray.get(index);
            ValidationResult itemResult = validateAgainstSchema(rawItem, itemsSchema, true, false);
            if (!shouldOmitCuratedValue(itemResult.curatedFields)) {
                curatedValues.add(itemResult.curatedFields);
            }
            if (isMeaningful(itemResult.invalidFields)) {
                incorrectValues.add(buildIndexedInvalidArrayItem(index, itemResult.invalidFields));
                hasInvalid = true;
            }
        }
        // The issues part stays null, not an empty array, when every item passed.
        return new ValidationResult(curatedValues, hasInvalid ? incorrectValues : null);
    }

    /**
     * Pairs an item's issues with its position in the raw array.
     */
    private JsonObject buildIndexedInvalidArrayItem(int index, JsonElement invalidFields) {
        JsonObject invalidArrayItem = new JsonObject();
        invalidArrayItem.addProperty("index", index);
        invalidArrayItem.add("errors", invalidFields);
        return invalidArrayItem;
    }

    /**
     * Checks and converts a primitive to the expected type. A missing or blank type is treated as
     * "string", and unknown types copy the value unchanged. Any conversion exception becomes an
     * incorrect-type issue.
     */
    private ValidationResult validatePrimitive(JsonElement rawValue, JsonObject schema, String expectedType) {
        if (!rawValue.isJsonPrimitive()) {
            return ValidationResult.invalid(buildInvalidFieldJson(rawValue, incorrectTypeError(describeExpectedPrimitiveType(schema, expectedType), rawValue)));
        }
        JsonPrimitive rawPrimitive = rawValue.getAsJsonPrimitive();
        try {
            return switch (StringUtils.defaultIfBlank(expectedType, "string")) {
                case "string" -> validateString(rawPrimitive, schema);
                // Accepts JSON booleans and the strings "true" or "false" in any case. The number
                // 1 fails.
                case "boolean" -> ValidationResult.success(new JsonPrimitive(asBoolean(rawPrimitive)));
                // Any primitive whose text parses as a decimal is accepted, so the string "12.50"
                // becomes the number 12.50.
                case "number" -> ValidationResult.success(new JsonPrimitive(asBigDecimal(rawPrimitive)));
                // A value with a nonzero fraction or beyond the long range fails. "2.0" passes as
                // 2.
                case "integer" -> ValidationResult.success(new JsonPrimitive(asLong(rawPrimitive)));
                default -> ValidationResult.success(rawPrimitive.deepCopy());
            };
        } catch (Exception e) {
            return ValidationResult.invalid(buildInvalidFieldJson(rawValue, incorrectTypeError(describeExpectedPrimitiveType(schema, expectedType), rawValue)));
        }
    }

    /**
     * Turns a primitive into a string, checks the enum, then the format. Numbers and booleans use
     * their JSON text, so 42 becomes "42". "date" values must be ISO local dates (yyyy-MM-dd) and
     * are kept as written. "date-time" values are reformatted.
     */
    private ValidationResult validateString(JsonPrimitive rawPrimitive, JsonObject schema) {
        String castedValue = rawPrimitive.isString() ? rawPrimitive.getAsString() : rawPrimitive.toString();
        JsonArray enumValues = schema.getAsJsonArray("enum");
        // Enum matching is exact and case-sensitive on the string form.
        if (enumValues != null && !enumContains(enumValues, castedValue)) {
            return ValidationResult.invalid(buildInvalidFieldJson(rawPrimitive, "incorrect value, expected one of " + enumValues));
        }
        String format = schema.has("format") && schema.get("format").isJsonPrimitive() ? schema.get("format").getAsString() : null;
        try {
            if ("date".equals(format)) {
                LocalDate.parse(castedValue, DateTimeFormatter.ISO_LOCAL_DATE);
            } else if ("date-time".equals(format)){
                DateTimeFormatter outputFormatter = DateTimeFormatter.ofPattern("uuuu-MM-dd HH:mm:ss");
                // Accepts ISO date-times with or without offset. The offset is dropped without
                // converting the time. Output uses a space instead of "T" and whole seconds only.
                TemporalAccessor parsed = DateTimeFormatter.ISO_DATE_TIME.parseBest(castedValue, OffsetDateTime::from, LocalDateTime::from);
                LocalDateTime localDateTime = parsed instanceof OffsetDateTime offsetDateTime ? offsetDateTime.toLocalDateTime() : (LocalDateTime) parsed;
                castedValue = localDateTime.format(outputFormatter);
            }
        } catch (Exception e) {
            // Any parse failure, including an unknown format name, is reported as an
            // incorrect-format issue.
            return ValidationResult.invalid(buildInvalidFieldJson(rawPrimitive, incorrectFormatError(format)));
        }
        return ValidationResult.success(new JsonPrimitive(castedValue));
    }

    /**
     * Compares against each enum entry's string form, so an enum entry 3 matches the candidate
     * "3".
     */
    private boolean enumContains(JsonArray enumValues, String candidate) {
        for (JsonElement enumValue : enumValues) {
            if (enumValue != null && enumValue.isJsonPrimitive() && candidate.equals(enumValue.getAsString())) {
                return true;
            }
        }
        return false;
    }

    private boolean asBoolean(JsonPrimitive primitive) {
        if (primitive.isBoolean()) {
            return primitive.getAsBoolean();
        }
        String asString = primitive.getAsString();
        if ("true".equalsIgnoreCase(asString)) {
            return true;
        }
        if ("false".equalsIgnoreCase(asString)) {
            return false;
        }
        throw new IllegalArgumentException("Not a boolean");
    }

    /**
     * Goes through BigDecimal so that integral decimals such as "2.0" are accepted while
     * fractional ones throw.
     */
    private long asLong(JsonPrimitive primitive) {
        BigDecimal numeric = asBigDecimal(primitive);
        return numeric.longValueExact();
    }

    private BigDecimal asBigDecimal(JsonPrimitive primitive) {
        return new BigDecimal(primitive.getAsString());
    }

    /**
     * Only empty arrays and empty strings count as empty. A missing type counts as string here,
     * and empty objects are not flagged.
     */
    private boolean isEmptyRequiredValue(JsonElement rawValue, String expectedType) {
        return ("array".equals(expectedType) && rawValue.isJsonArray() && rawValue.getAsJsonArray().isEmpty())
            || ("string".equals(StringUtils.defaultIfBlank(expectedType, "string")) && rawValue.isJsonPrimitive() && rawValue.getAsJsonPrimitive().isString() && rawValue.getAsString().isEmpty());
    }

    private String buildMissingRequiredValueError(JsonObject schema, String expectedType) {
        return "missing required value, expected " + describeExpectedValue(schema, expectedType);
    }

    private String buildEmptyRequiredValueError(JsonObject schema, String expectedType) {
        return "empty required value, expected " + describeExpectedValue(schema, expectedType);
    }

    /**
     * The enum list takes priority over the type. Example: an integer field with enum [1,2] is
     * described as "one of [1,2]".
     */
    private String describeExpectedValue(JsonObject schema, String expectedType) {
        JsonArray enumValues = schema.getAsJsonArray("enum");
        if (enumValues != null) {
            return "one of " + enumValues;
        }
        return switch (StringUtils.defaultIfBlank(expectedType, "string")) {
            case "object" -> "an object";
            case "array" -> "an array";
            case "number" -> "a number";
            case "integer" -> "an integer";
            case "boolean" -> "a boolean";
            case "string" -> {
                String format = schema.has("format") && schema.get("format").isJsonPrimitive() ? schema.get("format").getAsString() : null;
                yield "date".equals(format) ? "format 'date'" : ("date-time".equals(format) ? "format 'date-time'" : "a string");
            }
            default -> "a valid value";
        };
    }

    /**
     * Maps known types to themselves and anything else to "value", for incorrect-type messages.
     */
    private String describeExpectedPrimitiveType(JsonObject schema, String expectedType) {
        return switch (StringUtils.defaultIfBlank(expectedType, "string")) {
            case "string" -> "string";
            case "number" -> "number";
            case "integer" -> "integer";
            case "boolean" -> "boolean";
            case "object" -> "object";
            case "array" -> "array";
            default -> "value";
        };
    }

    /**
     * Example: "incorrect type, expected 'integer' got 'string'".
     */
    private String incorrectTypeError(String expectedType, JsonElement rawValue) {
        return String.format("incorrect type, expected '%s' got '%s'", expectedType, describeActualType(rawValue));
    }

    private String incorrectFormatError(String format) {
        return String.format("incorrect format, expected '%s'", format);
    }

    /**
     * Names the JSON kind of the actual value for messages; "unknown" covers primitives that are
     * none of boolean, number or string.
     */
    private String describeActualType(JsonElement rawValue) {
        if (rawValue == null || rawValue.isJsonNull()) {
            return "null";
        }
        if (rawValue.isJsonObject()) {
            return "object";
        }
        if (rawValue.isJsonArray()) {
            return "array";
        }
        if (rawValue.isJsonPrimitive()) {
            JsonPrimitive primitive = rawValue.getAsJsonPrimitive();
            if (primitive.isBoolean()) {
                return "boolean";
            }
            if (primitive.isNumber()) {
                return "number";
            }
            if (primitive.isString()) {
                return "string";
            }
        }
        return "unknown";
    }

    /**
     * Issues carry a deep copy of the offending value under "value" and the message under "error".
     */
    private JsonObject buildInvalidFieldJson(JsonElement rawValue, String error) {
        JsonObject issue = new JsonObject();
        issue.add("value", rawValue == null ? JsonNull.INSTANCE : rawValue.deepCopy());
        issue.addProperty("error", error);
        return issue;
    }

    /**
     * Same shape as an error issue but keyed "warning", which marks an issue that does not remove
     * the value from curated.
     */
    private JsonObject buildWarningFieldJson(JsonElement rawValue, String warning) {
        JsonObject issue = new JsonObject();
        issue.add("value", rawValue == null ? JsonNull.INSTANCE : rawValue.deepCopy());
        issue.addProperty("warning", warning);
        return issue;
    }

    /**
     * Decides what curated output leaves out: nothing, JSON null or an empty object. Empty arrays
     * stay.
     */
    private boolean shouldOmitCuratedValue(JsonElement curatedValue) {
        return curatedValue == null || curatedValue.isJsonNull() || (curatedValue.isJsonObject() && curatedValue.getAsJsonObject().entrySet().isEmpty());
    }

    /**
     * Reports whether an issues tree holds anything worth keeping. An "error" key counts at once.
     * Otherwise children are searched, and any non-null primitive counts. Example:
     * {"value":[],"warning":"…"} is meaningful through its "warning" string, while an empty object
     * or an array of empty objects is not.
     */
    private boolean isMeaningful(JsonElement invalidFields) {
        if (invalidFields == null || invalidFields.isJsonNull()) {
            return false;
        }
        if (invalidFields.isJsonArray()) {
            for (JsonElement child : invalidFields.getAsJsonArray()) {
                if (isMeaningful(child)) {
                    return true;
                }
            }
            return false;
        }
        if (invalidFields.isJsonObject()) {
            JsonObject invalidObject = invalidFields.getAsJsonObject();
            if (invalidObject.has("error")) {
                return true;
            }
            for (var child : invalidObject.entrySet()) {
                if (isMeaningful(child.getValue())) {
                    return true;
                }
            }
            return false;
        }
        return true;
    }

    /**
     * Returns the element as an object, or null for null and non-object elements.
     */
    private JsonObject asJsonObject(JsonElement element) {
        return element != null && element.isJsonObject() ? element.getAsJsonObject() : null;
    }

    /**
     * Reads a schema's type. A string is returned as is. In a type array the first entry other
     * than "null" wins, so ["null","integer"] gives "integer". With no usable type, a properties
     * object implies "object"; otherwise the result is null.
     */
    private String extractJsonSchemaType(JsonObject schema) {
        if (schema == null) {
            return null;
        }
        JsonElement typeElement = schema.get("type");
        if (typeElement != null) {
            if (typeElement.isJsonPrimitive()) {
                return typeElement.getAsString();
            }
            if (typeElement.isJsonArray()) {
                for (JsonElement candidateType : typeElement.getAsJsonArray()) {
                    if (candidateType != null && candidateType.isJsonPrimitive() && !"null".equals(candidateType.getAsString())) {
                        return candidateType.getAsString();
                    }
                }
            }
        }
        if (asJsonObject(schema.get("properties")) != null) {
            return "object";
        }
        return null;
    }

    @VisibleForTesting
    static final class ValidationResult {
        final JsonElement curatedFields;
        final JsonElement invalidFields;

        private ValidationResult(JsonElement curatedResult, JsonElement invalidFields) {
            this.curatedFields = curatedResult;
            this.invalidFields = invalidFields;
        }

        private static ValidationResult success(JsonElement curatedFields) {
            return new ValidationResult(curatedFields, null);
        }

        private static ValidationResult invalid(JsonElement invalidFields) {
            return new ValidationResult(null, invalidFields);
        }

        /**
         * Used for warnings, where the value is kept in curated but an issue is still reported.
         */
        private static ValidationResult withValidationIssue(JsonElement curatedFields, JsonElement invalidFields) {
            return new ValidationResult(curatedFields, invalidFields);
        }
    }
}

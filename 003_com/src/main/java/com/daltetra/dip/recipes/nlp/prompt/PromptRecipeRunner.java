/*
 * Runs a prompt recipe that turns each input row into an LLM completion query and writes one
 * output row per completion response. A separate `InputFeedThread` expands rows into queries
 * through a `PromptExpander`, adds caller context and RAG filters, and feeds them into the shared
 * `plcStream`. At the same time the calling thread drains that stream, copies each response's row
 * context into a new output row, and classifies the result as error, valid or invalid. It then
 * writes the raw query and response columns according to the chosen modes, and sends audit,
 * interaction logs and metrics when the mesh client needs that done on the client side.
 * `setPayload` must run before `run`, and `plcStream` must be assigned before the feeder is
 * constructed, because the feeder's constructor hands it to its superclass.
 */
package com.daltetra.dip.recipes.nlp.prompt;

import com.daltetra.dip.agents.tools.filtering.SimpleFilter;
import com.daltetra.dip.dataflow.JobActivity;
import com.daltetra.dip.dataflow.exec.AbstractInitializedRunner;
import com.daltetra.dip.dataflow.exec.filter.FilterDescUtils;
import com.daltetra.dip.datalayer.Column;
import com.daltetra.dip.datalayer.ColumnFactory;
import com.daltetra.dip.datalayer.ProcessorOutput;
import com.daltetra.dip.datalayer.ProcessorOutputToSIP;
import com.daltetra.dip.datalayer.Row;
import com.daltetra.dip.datalayer.RowFactory;
import com.daltetra.dip.llm.LLMAuditHelper;
import com.daltetra.dip.llm.LLMInteractionLoggingHelper;
import com.daltetra.dip.llm.online.CompletionRecipeLLMMeshClient;
import com.daltetra.dip.llm.online.LLMClient;
import com.daltetra.dip.llm.operationalmetrics.AgentOperationalMetricsHelper;
import com.daltetra.dip.llm.prompts.PromptExpander;
import com.daltetra.dip.llm.promptstudio.PromptResponse;
import com.daltetra.dip.llm.promptstudio.PromptStudio;
import com.daltetra.dip.llm.retrieval.LangchainBasedRAGServer;
import com.daltetra.dip.recipes.nlp.common.NLPLLMRecipeRunnerBase;
import com.daltetra.dip.recipes.nlp.common.NLPRecipeParallelRunInputFeedThread;
import com.daltetra.dip.server.services.AgentOperationalMetricsPrivilegedClient;
import com.daltetra.dip.server.services.AuditPrivilegedClient;
import com.daltetra.dip.server.services.LLMInteractionLoggingPrivilegedClient;
import com.daltetra.dip.server.services.RecipeLLMUsageReporter;
import com.daltetra.dip.shaker.mrimpl.formats.RowWithFactories;
import com.daltetra.dip.util.AnyLoc;
import com.daltetra.dip.utils.DKULogger;
import com.daltetra.dip.utils.JSON;
import com.daltetra.dip.utils.ObjectUtils;
import com.daltetra.dip.utils.StringTransmogrifier;
import com.daltetra.dip.warnings.WarningsContext;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.stream.Collectors;

import org.apache.commons.lang3.StringUtils;
import org.jspecify.annotations.Nullable;

public class PromptRecipeRunner extends NLPLLMRecipeRunnerBase {

    /**
     * Recipe parameters parsed from the payload; it is read both by the main loop and by the
     * feeder thread.
     */
    private PromptRecipePayloadParams desc;

    public PromptRecipeRunner(JobActivity activity) {
        super(activity);
    }

    @Override
    public void setPayload(String payload) {
        this.desc = JSON.parse(payload, PromptRecipePayloadParams.class);
        this.setLlmId(this.desc.llmId);
    }

    /**
     * Handles for the five generated output columns, resolved once per run so the response loop
     * does not look names up again.
     */
    private static class Columns {
        Column rawLLMOutput;
        Column rawLLMQuery;
        Column formattedLLMOutput;
        Column validationStatus;
        Column errorMessage;

    }
    /**
     * The order matters: column handles are resolved first, then the clients and stream are
     * opened, the feeder is started, and responses are drained until the stream is empty. Only
     * after that is the feeder joined.
     */
    @Override
    public void run() throws Exception {
        logger.info("Prompt recipe API runner started");

        // The prompt-mode check runs before the LLM check, so a prompt mode that cannot use a
        // dataset is rejected even when an LLM is also missing.
        if (!desc.prompt.promptMode.canUseDataset) {
            throw new IllegalArgumentException("Cannot use a non-template prompt with an input dataset");
        }

        // If no LLM is set, throw an error because an LLM is needed to complete prompts in the recipe
        if (StringUtils.isBlank(desc.llmId)) {
            throw new IllegalArgumentException("No LLM was specified");
        }

        // Only the first output of the "main" role receives rows.
        AbstractInitializedRunner.Output output = outputs.get("main").get(0);
        // Each generated column name goes through this transmogrifier before being resolved in the
        // output column factory.
        StringTransmogrifier transmogrifier = getOutputColTransmogrifier();
        Columns columns = new Columns();
        columns.validationStatus = output.cf.column(transmogrifier.transmogrify(PromptRecipeSchemaComputer.PromptRecipeColumn.LLM_VALIDATION_STATUS.name));
        columns.formattedLLMOutput = output.cf.column(transmogrifier.transmogrify(PromptRecipeSchemaComputer.PromptRecipeColumn.LLM_OUTPUT.name));
        columns.rawLLMQuery = output.cf.column(transmogrifier.transmogrify(PromptRecipeSchemaComputer.PromptRecipeColumn.LLM_RAW_QUERY.name));
        columns.rawLLMOutput = output.cf.column(transmogrifier.transmogrify(PromptRecipeSchemaComputer.PromptRecipeColumn.LLM_RAW_OUTPUT.name));
        columns.errorMessage = output.cf.column(transmogrifier.transmogrify(PromptRecipeSchemaComputer.PromptRecipeColumn.LLM_ERROR_MSG.name));

        // These resources stay open for the whole loop and are closed in reverse order afterwards.
        // The usage reporter gets `totalUsage` for every response, including failed ones.
        try (
            RecipeLLMUsageReporter usageReporter = buildRecipeLLMUsageReporter();
            AuditPrivilegedClient auditClient = new AuditPrivilegedClient();
            LLMInteractionLoggingPrivilegedClient llmLogsClient = new LLMInteractionLoggingPrivilegedClient();
            AgentOperationalMetricsPrivilegedClient metricsClient = new AgentOperationalMetricsPrivilegedClient();
        ){
            ProcessorOutput processorOutput = new ProcessorOutputToSIP(output.out);

            // `plcStream` is assigned here, before `InputFeedThread` is built, because the
            // feeder's constructor passes that field to its superclass.
            try (CompletionRecipeLLMMeshClient meshClient = buildCompletionRecipeClient(desc.prompt.guardrailsPipelineSettings)) {
                enrichedLLMRef = meshClient.getEnrichedRef();
                plcStream = meshClient.completeQueriesAsyncStream(desc.completionSettings.toFullSettings());

                PromptExpander pe = new PromptExpander(authCtxService.getAuthCtx(), recipe.getProjectKey(), enrichedLLMRef.promptDriven, desc.prompt);
                // When the LLM is not prompt-driven, the expander is told which single column
                // supplies the input instead of a template.
                if (!enrichedLLMRef.promptDriven) {
                    logger.info("Setting single column " + desc.prompt.singleInputColumn);
                    pe.setSingleColumnForUnpromptMode(desc.prompt.singleInputColumn);
                }

                List<String> imageColumns = null;
                // References are swapped in for inline images only when images come from a folder
                // and the raw query mode is `RAW_WITHOUT_FULL_IMAGES`. In that case the image
                // input columns are listed in input order and the folder's full name is resolved
                // once.
                boolean shouldReplaceBase64ImagesByRefs = desc.prompt.imageFolderId != null && desc.rawQueryOutputMode == RawQueryOutputMode.RAW_WITHOUT_FULL_IMAGES;
                String imageFolderFullId = null;
                if (shouldReplaceBase64ImagesByRefs) {
                    imageColumns = desc.prompt.getInputs().stream()
                            .filter(i -> i.type == PromptStudio.PromptTemplateInputType.IMAGE)
                            .map(i -> i.datasetColumnName)
                            .collect(Collectors.toList());
                    imageFolderFullId = AnyLoc.resolveSmart(recipe.getProjectKey(), desc.prompt.imageFolderId).getFullName();
                }

                // The feeder runs alongside the loop below, so responses can be consumed while
                // later rows are still being expanded.
                InputFeedThread ift = new InputFeedThread(output.cf, output.rf, pe);
                ift.start();

                // The loop stops only when `fetchNextResponse` returns an empty `Optional`.
                for (;;) {
                    logger.info("Fetching next response from PLCS");
                    Optional<CompletionRecipeLLMMeshClient.SimpleCompletionResponseOrErrorWithContext> o = plcStream.fetchNextResponse();
                    logger.info("Fetched response from PLCS");
                    if (!o.isPresent()) {
                        break;
                    }

                    Row outputRow = output.rf.row();
                    // The context map is keyed by column name, and each entry is copied into the
                    // output row, so every output row carries the input values its query was built
                    // from.
                    for (Map.Entry<String, String> e : ((Map<String, String>) o.get().context).entrySet()) {
                        outputRow.put(output.cf.column(e.getKey()), e.getValue());
                    }

                    PromptResponse.SingleInputPromptResponse sipr = new PromptResponse.SingleInputPromptResponse();
                    LLMClient.SimpleCompletionResponseOrError scr = o.get().scr;
                    usageReporter.add(scr.totalUsage);
                    if (scr.ok) {
                        sipr.promptTokens = scr.promptTokens;
                        sipr.completionTokens = scr.completionTokens;
                        sipr.totalTokens = scr.totalTokens;
                        sipr.tokenCountsAreEstimated = scr.tokenCountsAreEstimated;
                        sipr.estimatedCost = scr.estimatedCost;
                        sipr.totalUsage = scr.totalUsage;
                        sipr.sources = scr.sources;
                        sipr.artifacts = scr.artifacts;
                        sipr.additionalInformation = scr.additionalInformation;

                        // A successful response that still asks for tool-call validation is turned
                        // into an error, with a warning, because that flow is only supported in
                        // chat mode.
                        if (scr.toolValidationRequests != null && !scr.toolValidationRequests.isEmpty()) {
                            sipr.error = true;
                            sipr.llmError = "Tool call validation received. Validating tool calls is only supported in chat mode.";
                            activity.warnContext.addWarning(WarningsContext.WarningType.LLM_QUERY_ERROR, sipr.llmError, logger);
                        } else {
                            sipr.error = false;
                            sipr.rawLLMOutput = scr.text;
                            // On this path the response's validation status decides which columns
                            // `writeResponseInOutputRow` fills.
                            sipr.validate(desc.prompt.resultValidation);
                        }
                    } else {
                        // On failure no validation status is set, and the writer then stores only
                        // the error message.
                        sipr.error = true;
                        sipr.llmError = scr.errorMessage;
                        activity.warnContext.addWarning(WarningsContext.WarningType.LLM_QUERY_ERROR, scr.errorMessage, logger);
                    }

                    List<LLMClient.ImageRefExcerpt> imageRefs = null;
                    if (shouldReplaceBase64ImagesByRefs) {
                        // Image references are rebuilt from each response's own row context, so
                        // they follow that row's image columns and paths in order.
                        imageRefs = getImageRefs(imageFolderFullId, imageColumns, (Map<String, String>) o.get().context);
                    }
                    // The row is written before the audit step, which still reads the unmodified
                    // `scr`. The traces-free mode copies `scr` before clearing its trace.
                    writeResponseInOutputRow(sipr, o.get(), outputRow, columns, shouldReplaceBase64ImagesByRefs, imageRefs);
                    processorOutput.emitRow(outputRow);

                    // Audit records, interaction logs and operational metrics are sent only when
                    // the mesh client reports that post-completion actions must be handled by the
                    // client.
                    if (meshClient.needsPostCompletionActionsOnClientSide()) {
                        LLMAuditHelper.emitLLMCompletionAuditFromJobIfNeeded(authCtx, auditClient, enrichedLLMRef, meshClient.getConnection(), o.get().completionQuery, scr);
                        LLMInteractionLoggingHelper.emitLLMInteractionLogFromJobIfNeeded(authCtx, llmLogsClient, recipe.getProjectKey(), enrichedLLMRef, o.get().completionQuery, scr);
                        AgentOperationalMetricsHelper.emitFromJobIfNeeded(metricsClient, recipe.getProjectKey(), enrichedLLMRef, scr);
                    }
                }

                logger.info("Terminated");
                // The output is closed as soon as the stream is drained, before the feeder is
                // joined.
                processorOutput.lastRowEmitted();

                // Joining makes sure the feeder's error count and exception are final before they
                // are read. A feeder failure is rethrown only after every row already received has
                // been emitted.
                ift.join();
                emitAdditionalContextWarnings(ift.jsonFieldErrorsCount);

                if (ift.getException() != null) {
                    throw new IOException("Input feeding failed", ift.getException());
                }

                handleCRU(meshClient);
            }

        }

    }

    /**
     * One warning covers all failed rows; a total of zero emits nothing. For example, 3 failures
     * produce "…could not be applied for 3 input row(s)…".
     */
    private void emitAdditionalContextWarnings(int totalErrors) {

        if (totalErrors == 0) return;
        activity.warnContext.addWarning(
                WarningsContext.WarningType.LLM_QUERY_ERROR,
                String.format("Additional context (JSON mode) could not be applied for %d input row(s). " +
                        "Original context was kept for those rows.", totalErrors),
                logger
        );

    }
    
    /**
     * Builds the completion query for each input row on the feeder thread. `jsonFieldErrorsCount`
     * is written only by this thread and is read by the runner after `join`.
     */
    private class InputFeedThread extends NLPRecipeParallelRunInputFeedThread {

        private final PromptExpander pe;
        /**
         * Incremented once per row where JSON context mode cannot produce a context object.
         */
        public int jsonFieldErrorsCount = 0;

        InputFeedThread(ColumnFactory cf, RowFactory rf, PromptExpander pe) throws IOException {
            super(PromptRecipeRunner.this.authCtx, PromptRecipeRunner.this.recipe, PromptRecipeRunner.this.activity, PromptRecipeRunner.this.plcStream, cf, rf);
            this.pe = pe;
        }

        @Override
        public LLMClient.SingleCompletionQuery buildCompletionQuery(Row row) {
            // Context is filled before filters on purpose. If a JSON-mode context already contains
            // "callerFilters", that check sees it and the recipe's own filter is not added.
            LLMClient.SingleCompletionQuery query = pe.expand(cf, row);
            populateContextIfNecessary(query, row);
            populateFiltersIfNecessary(query, row);
            return query;
        }

        private void populateContextIfNecessary(LLMClient.SingleCompletionQuery query, Row row) {

            // Does nothing unless context passing is enabled and a mode is set, so the expander's
            // context is left untouched.
            if ( !desc.passContext || desc.context.mode == null ) return;

            if ( query.context == null ) {
                query.context = new JsonObject();
            }

            switch (desc.context.mode) {
                // Fields with no key name, and fields whose value resolves to null, are skipped.
                // Each value is parsed as JSON when possible, so text like {"a":1} becomes a
                // nested object, and any other text is added as a plain string. Gson's `add`
                // replaces an existing member, so when a key repeats, the last field wins.
                case KEY_VALUE:
                    for ( PromptRecipePayloadParams.ContextField field : desc.context.fields ) {
                        if ( field == null || StringUtils.isBlank(field.keyName) ) continue;
                        String resolvedValue = getResolvedContextValue(field, row);
                        if ( resolvedValue == null ) continue;
                        query.context.add(field.keyName, toJsonOrString(resolvedValue));
                    }
                    break;
                case JSON:
                    // JSON mode swaps out the whole context. When no usable object comes out, the
                    // row is counted as an error and the context from earlier steps is kept.
                    if (desc.context.jsonField == null) {
                        this.jsonFieldErrorsCount++;
                        return;
                    }

                    String rowJsonValue = getResolvedContextValue(desc.context.jsonField, row);
                    JsonObject parsedContext = resolveJsonContext(rowJsonValue, desc.context.jsonField.value);
                    if (parsedContext == null) {
                        this.jsonFieldErrorsCount++;
                        return;
                    }
                    query.context = parsedContext;
                    break;
                default:
                    break;
            }

        }

        private void populateFiltersIfNecessary(LLMClient.SingleCompletionQuery query, Row row) {

            // A `callerFilters` key placed by the recipe goes into the same context object that
            // the expander or context step may have created.
            if (shouldUseFiltersFromParams(query)) {
                // Initialize context if required
                if (query.context == null) {
                    query.context = new JsonObject();
                }

                LangchainBasedRAGServer.RagQueryFilter ragQueryFilter = new LangchainBasedRAGServer.RagQueryFilter();
                // The current row is passed along with its factories, so the filter is built
                // against this row's values.
                ragQueryFilter.filter = SimpleFilter.fromComplexFilter(desc.filter, Optional.of(new RowWithFactories(cf, rf, row)));

                JsonArray jsonArray = new JsonArray();
                jsonArray.add(JSON.toJsonElement(ragQueryFilter));

                // The filter is stored as a one-element array under "callerFilters".
                query.context.add("callerFilters", JSON.toJsonElement(jsonArray));
            }
        }

        private boolean shouldUseFiltersFromParams(LLMClient.SingleCompletionQuery query) {
            // Check if filters were already set directly in the context
            if (query.context != null && query.context.has("callerFilters")) {
                // Filters already set in the context take precedence over the recipe's filter
                // settings.
                return false;
            }

            // Check if someone has added filtering and there's no filters in context
            if (desc.performFiltering && FilterDescUtils.willFilter(desc.filter)) {
                // Filtering has to be enabled, and the filter description must also actually
                // filter something.
                return true;
            }

            return false;
        }

        /**
         * Returns the constant `field.value` unless `fromColumn` is set with a non-blank column
         * that exists in the input. In that case the row's value is returned, with `field.value`
         * passed as the fallback.
         */
        private @Nullable String getResolvedContextValue(PromptRecipePayloadParams.ContextField field, Row row) {
            if ( !field.fromColumn ) return field.value;
            if ( StringUtils.isBlank(field.column) ) return field.value;
            Column contextColumn = cf.getColumn(field.column);
            if ( contextColumn == null ) return field.value;
            return row.get(contextColumn, field.value);
        }

        /**
         * The row's object is the base and the default only fills in top-level keys it lacks. For
         * example, default {"a":1,"b":2} with row {"b":3} gives {"b":3,"a":1}. A blank or
         * unparseable row value falls back to the default, and when both fail the result is null.
         */
        private @Nullable JsonObject resolveJsonContext(String rowJsonValue, @Nullable String defaultJsonValue) {
            JsonObject defaultContext = parseJsonObjectOrNull(defaultJsonValue);
            JsonObject rowContext = parseJsonObjectOrNull(rowJsonValue);

            // if the row value is invalid or empty, we fall back to the default value
            if (rowContext == null) {
                return defaultContext;
            }

            mergeMissingTopLevelKeys(rowContext, defaultContext);
            return rowContext;
        }

        private @Nullable JsonObject parseJsonObjectOrNull(@Nullable String jsonValue) {
            // Blank or null text yields null without parsing, which is how a missing row value
            // falls through to the default.
            if (StringUtils.isBlank(jsonValue)) return null;
            try {
                // A `RuntimeException` from parsing is turned into null rather than failing the
                // row.
                return JSON.parse(jsonValue, JsonObject.class);
            } catch (RuntimeException e) {
                return null;
            }
        }

        /**
         * The merge is shallow. With default {"o":{"x":1}} and row {"o":{}}, the row keeps
         * {"o":{}}, because only absent top-level keys are added.
         */
        private void mergeMissingTopLevelKeys(JsonObject context, @Nullable JsonObject defaultContext) {
            if (defaultContext == null) return;

            for (Map.Entry<String, JsonElement> entry : defaultContext.entrySet()) {
                if (!context.has(entry.getKey())) {
                    context.add(entry.getKey(), entry.getValue());
                }
            }
        }

        /**
         * Text that parses as JSON is kept as structured JSON, and anything that fails to parse
         * falls back to a JSON string of the raw text.
         */
        private JsonElement toJsonOrString(String value) {
            try {
                return JSON.parse(value, JsonElement.class);
            } catch (RuntimeException e) {
                return JSON.toJsonElement(value);
            }
        }

    }

    /**
     * Fills three independent groups of columns: parsed output, raw query and raw response. An
     * errored response gets only the error message. NOT_PERFORMED writes the formatted output when
     * present and the raw output otherwise, without a status. VALID writes the formatted output
     * and status, and INVALID writes the validation message into the error column plus the status.
     */
    private void writeResponseInOutputRow(PromptResponse.SingleInputPromptResponse response, CompletionRecipeLLMMeshClient.SimpleCompletionResponseOrErrorWithContext full_response, Row outputRow, Columns columns, boolean shouldReplaceBase64ImagesByRefs, @Nullable List<LLMClient.ImageRefExcerpt> imageRefs) {
        // 1. Parsed outputs
        if (response.error) {
            // If LLM query failed, just store the error message.
            outputRow.put(columns.errorMessage, response.llmError);
        } else {
            // Otherwise process prompt output according to chosen result validation
            switch (response.validationStatus) {
                case NOT_PERFORMED:
                    outputRow.put(
                            columns.formattedLLMOutput,
                            response.formattedOutput == null ? response.rawLLMOutput : response.formattedOutput
                    );
                    break;
                case VALID:
                    outputRow.put(columns.formattedLLMOutput, response.formattedOutput);
                    outputRow.put(columns.validationStatus, response.validationStatus.toString());
                    break;
                case INVALID:
                    outputRow.put(columns.errorMessage, response.validationMessage);
                    outputRow.put(columns.validationStatus, response.validationStatus.toString());
                    break;
                default:
                    break;
            }
        }

        // 2. Raw queries
        switch (desc.rawQueryOutputMode) {
            // RAW writes the full serialized query, including any inline images. Modes not handled
            // below leave the raw query column empty.
            case RAW:
                outputRow.put(columns.rawLLMQuery, JSON.json(full_response.completionQuery));
                break;
            case RAW_WITHOUT_FULL_IMAGES:
                // When references are unavailable, or the swap below fails, the full query is
                // written instead.
                if (shouldReplaceBase64ImagesByRefs && imageRefs != null) {
                    LLMClient.SingleCompletionQuery queryWithImageRefs = replaceBase64ImagesByRefs(full_response.completionQuery, imageRefs);
                    outputRow.put(columns.rawLLMQuery, JSON.json(queryWithImageRefs));
                } else {
                    outputRow.put(columns.rawLLMQuery, JSON.json(full_response.completionQuery));
                }
                break;
            default:
                break;
        }

        // 3. Raw outputs
        switch (desc.rawResponseOutputMode) {
            case RAW:
                outputRow.put(columns.rawLLMOutput, JSON.json(full_response.scr));
                break;
            case RAW_WITHOUT_TRACES:
                // A shallow copy is made so that clearing the trace does not change the response
                // that is later passed to audit and logging.
                LLMClient.SimpleCompletionResponseOrError scrCopy = ObjectUtils.shallowCopy(full_response.scr);
                scrCopy.trace = null;
                outputRow.put(columns.rawLLMOutput, JSON.json(scrCopy));
                break;
            // In this mode raw output is written only for invalid results, so the text that failed
            // validation is still visible.
            case NONE:
                // When validation failed, put the LLM raw output even if the user set not to output any
                if (response.validationStatus == PromptResponse.ResponseValidationStatus.INVALID) {
                    outputRow.put(columns.rawLLMOutput, response.rawLLMOutput);
                }
                break;
            default:
                break;
        }
    }

    /**
     * For each image column in order, the column's value is split into paths with
     * `convertInputToList`, and one reference is made per path. A column listing two paths
     * therefore adds two references, one after the other.
     */
    private List<LLMClient.ImageRefExcerpt> getImageRefs(String fullFolderId, List<String> imageColumns, Map<String, String> context) {
        List<LLMClient.ImageRefExcerpt> result = new ArrayList<>();
        for (String col : imageColumns) {
            String input = context.get(col);
            for (String imagePath : PromptExpander.convertInputToList(input)) {
                LLMClient.ImageRefExcerpt ref = new LLMClient.ImageRefExcerpt(fullFolderId, imagePath);
                result.add(ref);
            }
        }
        return result;
    }

    /**
     * Walks messages and parts in order, replacing each `IMAGE_INLINE` part with the next
     * reference and keeping all other parts. The copy gets only `context` and the rebuilt
     * messages. If there are fewer references than inline images, or references are left over, the
     * original query is returned. For example, 2 inline images with 3 references returns the
     * original.
     */
    private static LLMClient.SingleCompletionQuery replaceBase64ImagesByRefs(LLMClient.SingleCompletionQuery completionQuery, List<LLMClient.ImageRefExcerpt> imageRefs) {
        LLMClient.SingleCompletionQuery queryWithImageRefs = new LLMClient.SingleCompletionQuery();
        queryWithImageRefs.context = completionQuery.context;
        queryWithImageRefs.messages = new ArrayList<>();
        int nextImage = 0;
        for (LLMClient.ChatMessage message : completionQuery.messages) {
            // Each message is copied and given a new parts list, so replacing parts never alters
            // the query that was sent.
            LLMClient.ChatMessage modifiedMessage = new LLMClient.ChatMessage(message);
            if (message.parts != null) {
                modifiedMessage.parts = new ArrayList<>();
                for (LLMClient.ChatMessagePart part : message.parts) {
                    LLMClient.ChatMessagePart partToAdd = part;
                    if (part.type == LLMClient.ChatMessagePartType.IMAGE_INLINE) {
                        if (nextImage >= imageRefs.size()) {
                            logger.error("Can't find image ref to replace base64 image. Keeping original raw query.");
                            return completionQuery;
                        }
                        ImageRefChatMessagePart partWithImageRef = new ImageRefChatMessagePart();
                        partWithImageRef.type = LLMClient.ChatMessagePartType.IMAGE_REF;
                        partWithImageRef.imageRef = imageRefs.get(nextImage ++);
                        partToAdd = partWithImageRef;
                    }
                    modifiedMessage.parts.add(partToAdd);
                }
            }
            queryWithImageRefs.messages.add(modifiedMessage);
        }
        if (nextImage != imageRefs.size()) {
            logger.error("Some image refs were not used to replace base64 images. Keeping original raw query.");
            return completionQuery;
        }
        return queryWithImageRefs;
    }

    /**
     * Adds an `imageRef` field, so the serialized raw query shows a folder reference where the
     * inline image data would have been.
     */
    private static class ImageRefChatMessagePart extends LLMClient.ChatMessagePart {
        public LLMClient.@Nullable ImageRefExcerpt imageRef;

        public ImageRefChatMessagePart() {
        }
    }

    /**
     * Nothing extra is done before aborting.
     */
    @Override
    public void notifyBeforeAborting() {
    }

    /**
     * Static so that the static `replaceBase64ImagesByRefs` can log with it.
     */
    static DKULogger logger = DKULogger.getLogger("dku.recipes.prompt");
}

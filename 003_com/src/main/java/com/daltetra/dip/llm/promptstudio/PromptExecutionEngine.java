/*
 * Runs a prompt-studio prompt against an LLM and packages the answers into a PromptResponse. For
 * template modes it first builds a table of input records (a forced table, a head sample of a
 * dataset, or the inline queries), expands each row into one completion query and sends the whole
 * batch through one mesh client. Each response is then paired with its row by index, validated
 * against the prompt's rules, and used for audit, interaction logs and metrics, before usage and
 * cost are aggregated. Chat prompts go through the separate streaming method, and forkResponse
 * trims an existing conversation. The setters for run id and forced records only take effect if
 * called before respond or getRecordsForPromptTemplate.
 */
package com.daltetra.dip.llm.promptstudio;

import com.daltetra.dip.coremodel.Dataset;
import com.daltetra.dip.coremodel.SerializedDataset;
import com.daltetra.dip.dao.DatasetsDAO;
import com.daltetra.dip.datalayer.Row;
import com.daltetra.dip.datalayer.memimpl.MemColumn;
import com.daltetra.dip.datalayer.memimpl.MemTable;
import com.daltetra.dip.datasets.DatasetSelectionToMemTable;
import com.daltetra.dip.datasets.SamplingParam;
import com.daltetra.dip.datasets.SingleThreadPusherToMemTable;
import com.daltetra.dip.exceptions.DSSInternalErrorException;
import com.daltetra.dip.futures.FutureProgress;
import com.daltetra.dip.futures.FutureProgressState;
import com.daltetra.dip.llm.EnrichedLLMStructuredRef;
import com.daltetra.dip.llm.LLMAllocationTagsUtils;
import com.daltetra.dip.llm.LLMAuditHelper;
import com.daltetra.dip.llm.LLMInteractionLoggingHelper;
import com.daltetra.dip.llm.LLMRefEnricherService;
import com.daltetra.dip.llm.PromptChatClient;
import com.daltetra.dip.llm.PromptChatClient.PromptChat;
import com.daltetra.dip.llm.PromptDef;
import com.daltetra.dip.llm.governance.GuardrailsPipelineSettings;
import com.daltetra.dip.llm.governance.GuardrailsPipelineUtils;
import com.daltetra.dip.llm.logging.LLMInteractionLoggingService;
import com.daltetra.dip.llm.online.LLMClient;
import com.daltetra.dip.llm.online.LLMClient.SimpleCompletionResponseOrError;
import com.daltetra.dip.llm.online.LLMClient.SingleCompletionQuery;
import com.daltetra.dip.llm.online.LLMMeshClient;
import com.daltetra.dip.llm.online.LLMMeshClientFactory;
import com.daltetra.dip.llm.operationalmetrics.AgentOperationalMetricsHelper;
import com.daltetra.dip.llm.prompts.PromptExpander;
import com.daltetra.dip.llm.promptstudio.PromptResponse.ResponseValidationStatus;
import com.daltetra.dip.llm.promptstudio.PromptResponse.SingleInputPromptResponse;
import com.daltetra.dip.llm.promptstudio.PromptStudio.ConversationMessage;
import com.daltetra.dip.llm.promptstudio.PromptStudio.InlinePromptTemplateQuery;
import com.daltetra.dip.llm.promptstudio.PromptStudio.PromptMode;
import com.daltetra.dip.llm.promptstudio.PromptStudio.PromptStudioPrompt;
import com.daltetra.dip.llm.promptstudio.PromptStudio.PromptTemplateInput;
import com.daltetra.dip.llm.promptstudio.PromptStudio.PromptTemplateQueriesSource;
import com.daltetra.dip.resourceusage.ComputeResourceUsage;
import com.daltetra.dip.resourceusage.ComputeResourceUsageReportingService;
import com.daltetra.dip.security.AuthCtx;
import com.daltetra.dip.security.audit.AuditTrailService;
import com.daltetra.dip.server.SpringUtils;
import com.daltetra.dip.server.services.TransactionService;
import com.daltetra.dip.streaming.endpoints.httpsse.MiniSSEEmitter;
import com.daltetra.dip.transactions.ifaces.Transaction;
import com.daltetra.dip.util.AnyLoc;
import com.daltetra.dip.utils.DKULogger;
import com.daltetra.dip.utils.JSON;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.stream.Collectors;

import org.springframework.beans.factory.annotation.Autowired;

/**
 * Each instance is bound to one auth context, one studio and one prompt; the annotated service
 * fields are filled by the autowire call in the constructor, not by construction itself.
 */
public class PromptExecutionEngine {
    @Autowired
    private TransactionService transactionService;
    @Autowired
    private DatasetsDAO datasetsDAO;
    @Autowired
    private AuditTrailService auditTrailService;
    @Autowired
    private LLMInteractionLoggingService llmInteractionLoggingService;
    @Autowired
    private ComputeResourceUsageReportingService cruReportingService;
    @Autowired
    private PromptStudiosCRUDService promptStudiosCrudService;
    @Autowired
    private LLMRefEnricherService llmRefEnricherService;

    private final AuthCtx authCtx;
    private final PromptStudio promptStudio;
    private final PromptStudioPrompt promptStudioPrompt;
    private final PromptDef promptDef;
    /**
     * Copied into the runId of every PromptResponse built here; it stays null unless
     * setPromptRunId was called first.
     */
    private String promptRunId;
    /**
     * When non-null, getRecordsForPromptTemplate returns this table as is and ignores the dataset
     * and inline settings.
     */
    private MemTable forcedRecordsForPromptTemplate;
    /**
     * Column name for inline records when the LLM is not prompt-driven; respond gives the same
     * name to the expander, so both sides must keep using this constant or the expander will not
     * find the column.
     */
    private static final String DKU_SINGLE_INLINE_INPUT = "__dku_single_inline_input__";

    public PromptExecutionEngine(AuthCtx authCtx, PromptStudio promptStudio, PromptStudioPrompt promptStudioPrompt) {
        this.authCtx = authCtx;
        this.promptStudioPrompt = promptStudioPrompt;
        this.promptDef = promptStudioPrompt.prompt;
        this.promptStudio = promptStudio;
        // Must run before any method touches the injected services; nothing earlier in the
        // constructor uses them.
        SpringUtils.getInstance().autowire(this);
        logger.info("PEE initialized");
    }

    public void setPromptRunId(String promptRunId) {
        this.promptRunId = promptRunId;
    }

    public void setForcedRecordsForPromptTemplate(MemTable mt) { this.forcedRecordsForPromptTemplate = mt ; }

    public PromptResponse respond() throws Exception {
        // The promptDriven flag of this enriched ref decides both how queries are expanded and how
        // inputs are reported in the response.
        EnrichedLLMStructuredRef enrichedLLMRef = llmRefEnricherService.getEnrichedLLMRef(promptStudioPrompt.llmId, authCtx, promptStudio.getProjectKey());

        logger.info("Starting to respond to prompt");
        List<LLMClient.SingleCompletionQuery> in = new ArrayList<>();
        MemTable recordsFromPromptTemplate = null;

        //switch based on the mode of the prompt itself
        PromptExpander pe = new PromptExpander(authCtx, promptStudio.projectKey, enrichedLLMRef.promptDriven, promptDef);
        // First pass builds the list of queries; the second switch further down turns the answers
        // back into per-record responses.
        switch (promptDef.promptMode) {
            case PROMPT_TEMPLATE_TEXT:
            case PROMPT_TEMPLATE_STRUCTURED:
                // For LLMs that are not prompt-driven the expander sends a single column's value;
                // inline sources use the synthetic column created in getRecordsForPromptTemplate,
                // dataset sources the configured column.
                if(!enrichedLLMRef.promptDriven) {
                    if (promptDef.promptTemplateQueriesSource == PromptTemplateQueriesSource.INLINE)
                        pe.setSingleColumnForUnpromptMode(DKU_SINGLE_INLINE_INPUT);
                    else
                        pe.setSingleColumnForUnpromptMode(promptDef.singleInputColumn);
                }

                recordsFromPromptTemplate = getRecordsForPromptTemplate();

                logger.info("Columns in records: " + recordsFromPromptTemplate.columns.values().stream().map(c -> c.getName()).collect(Collectors.joining(",")));

                // One query per row, in row order; later code relies on this order to match
                // responses.get(i) with row i.
                for (int recordIdx = 0; recordIdx < recordsFromPromptTemplate.nrows() ; recordIdx++) {
                    SingleCompletionQuery scq = pe.expand(recordsFromPromptTemplate, recordsFromPromptTemplate.rows.get(recordIdx));
                    // Deep copy so each query owns its context and changes to one query's context
                    // cannot reach the others or promptDef.
                    scq.context = (JsonObject) JSON.deepCopy(promptDef.chatContext);
                    in.add(scq);
                }
                break;
            case RAW_PROMPT:
                if (!enrichedLLMRef.promptDriven)
                    throw new IllegalArgumentException("Cannot run a single-shot prompt with a non-promptable LLM");

                SingleCompletionQuery recordQuery = new SingleCompletionQuery();
                recordQuery.messages.add(new LLMClient.ChatMessage("user", promptDef.rawPromptText));
                recordQuery.context = (JsonObject) JSON.deepCopy(promptDef.chatContext);
                // Template variables are substituted directly inside the message list of the
                // single raw query.
                pe.expandVariables(recordQuery.messages);

                in.add(recordQuery);
                break;
            case CHAT:
                // Chat prompts must use streamChatResponse instead.
                throw new DSSInternalErrorException("Prompt mode CHAT is not supported");
        }

        AnyLoc usedDataset = null;
        // A dataset location is passed to the client factory only when the mode can use a dataset
        // and the source is DATASET; otherwise it stays null.
        if (promptDef.promptMode.canUseDataset && promptDef.promptTemplateQueriesSource == PromptTemplateQueriesSource.DATASET)
            usedDataset = AnyLoc.resolveSmartNullSafe(promptStudio.projectKey, promptStudioPrompt.dataset);

        // Connection- and LLM-level guardrail settings are merged with the prompt's own settings
        // before the client is built.
        GuardrailsPipelineSettings connectionGuardrailsPipelineSettings = GuardrailsPipelineUtils.getConnectionAndLLMLevelSettings(authCtx, promptStudio.projectKey, enrichedLLMRef);
        GuardrailsPipelineSettings guardrailsPipelineSettings = GuardrailsPipelineUtils.mergeEnforcementSettings(connectionGuardrailsPipelineSettings, promptDef.guardrailsPipelineSettings);
        // The client is closed when this block exits, after every response, audit and log has been
        // produced; the query count is given up front.
        try (LLMMeshClient llmMeshClient = LLMMeshClientFactory.get(authCtx, promptStudio.projectKey, enrichedLLMRef, guardrailsPipelineSettings, usedDataset, in.size())) {
            List<LLMClient.SimpleCompletionResponseOrError> responses = null;
            // Progress is reported in records for the whole batch and the state is popped as soon
            // as completion returns.
            try (FutureProgress.AutocloseableFutureProgressState ignored = FutureProgress.pushAutoCloseableState("Querying LLM", in.size(), FutureProgressState.StateUnit.RECORDS)) {
                responses =  llmMeshClient.completeQueries(in, promptStudioPrompt.llmSettings.toFullSettings());
            }

            // Usage is reported only when the client has a total; allocation tags come from the
            // first query alone, so they assume every query in the batch carries the same tags.
            ComputeResourceUsage cru = llmMeshClient.getTotalCRU(ComputeResourceUsage.LLMUsageType.COMPLETION);
            if (cru != null) {
                // Add telemetry allocation tags to the CRU
                if (!in.isEmpty()) {
                    LLMAllocationTagsUtils.addAllocationTagsToCRU(in.get(0), cru);
                }
                cruReportingService.reportComplete(cru);
            }

            PromptResponse promptResponse = new PromptResponse();
            promptResponse.promptId = promptStudioPrompt.id;
            promptResponse.runBy = authCtx.getIdentifier();
            promptResponse.runOn = System.currentTimeMillis();
            promptResponse.runId = promptRunId;
            promptResponse.querySource = promptDef.promptTemplateQueriesSource;

            switch (promptDef.promptMode) {
                case PROMPT_TEMPLATE_TEXT:
                case PROMPT_TEMPLATE_STRUCTURED:
                    // Java assertions only run with assertions enabled; in template modes the
                    // first switch always assigned the table.
                    assert(recordsFromPromptTemplate != null);

                    promptResponse.mainPromptTemplateInputs = getMainPromptTemplateInputsFromPromptDef(enrichedLLMRef.promptDriven);

                    for (int recordIdx = 0; recordIdx < recordsFromPromptTemplate.nrows(); recordIdx++) {
                        SingleInputPromptResponse sipr = new SingleInputPromptResponse();
                        // Inputs are read with the expander's single column, so inline records on
                        // a non-prompt-driven LLM find their value under the synthetic column
                        // name.
                        sipr.mainInputs = getMainInputsFromRecords(recordsFromPromptTemplate, recordIdx, enrichedLLMRef.promptDriven, pe.getSingleColumnForUnpromptedMode());
                        // Index-based pairing: this requires completeQueries to return exactly one
                        // response per query, in query order.
                        fillSingleInputPromptResponse(sipr, responses.get(recordIdx));
                        promptResponse.responses.add(sipr);
                    }

                    break;
                case RAW_PROMPT:
                    if (!enrichedLLMRef.promptDriven)
                        throw new IllegalArgumentException("Cannot run a single-shot prompt with a non-promptable LLM");

                    SingleInputPromptResponse sipr = new SingleInputPromptResponse();
                    fillSingleInputPromptResponse(sipr, responses.get(0));
                    promptResponse.responses.add(sipr);

                    break;
            }

            // Emit audit and capture logs for each response
            for (int recordIdx = 0; recordIdx < promptResponse.responses.size(); recordIdx++) {
                LLMAuditHelper.emitLLMCompletionAuditFromBackendIfNeeded(auditTrailService, enrichedLLMRef, llmMeshClient.getConnection(), in.get(recordIdx), responses.get(recordIdx));
                LLMInteractionLoggingHelper.emitLLMInteractionLogFromBackendIfNeeded(authCtx, llmInteractionLoggingService, promptStudio.projectKey, enrichedLLMRef, in.get(recordIdx), responses.get(recordIdx));
                AgentOperationalMetricsHelper.emitFromBackendIfNeeded(promptStudio.projectKey, enrichedLLMRef, responses.get(recordIdx));
            }

            // A response with error set counts as failed whatever its validation status; valid and
            // invalid counts only include responses without error.
            promptResponse.stats.hasNoValidation = promptDef.resultValidation.hasNoSetRules();
            promptResponse.stats.testedRecords = promptResponse.responses.size();
            promptResponse.stats.validRecords = promptResponse.responses.stream().filter(pr -> !pr.error && pr.validationStatus == ResponseValidationStatus.VALID).count();
            promptResponse.stats.invalidRecords = promptResponse.responses.stream().filter(pr -> !pr.error && pr.validationStatus == ResponseValidationStatus.INVALID).count();
            promptResponse.stats.failedRecords = promptResponse.responses.stream().filter(pr -> pr.error).count();

            // Aggregate the usage info
            promptResponse.stats.totalUsage = new LLMClient.TotalUsage();
            // Responses without usage info are skipped, so totals cover only the records that
            // reported usage.
            var responsesTotalUsage = promptResponse.responses.stream()
                    .map(pr -> pr.totalUsage)
                    .filter(Objects::nonNull)
                    .toList();
            for (var rtu : responsesTotalUsage) {
                promptResponse.stats.totalUsage.aggregate(rtu);
            }

            // Aggregate the estimated cost
            List<Double> validCosts = responsesTotalUsage.stream()
                    .map(tu -> tu.estimatedCost)
                    .filter(Objects::nonNull)
                    .collect(Collectors.toList());
            // Mean cost per record among records with a known cost, scaled to 1000 records; for
            // costs 0.002 and 0.004 the mean is 0.003, giving 3.0. With no known cost the division
            // is 0.0 / 0, which yields NaN and is reset to 0.0 below.
            promptResponse.stats.estimatedCostPer1KRecords = validCosts.stream().mapToDouble(Double::doubleValue).sum() / validCosts.size() * 1000.0;
            if (Double.isNaN(promptResponse.stats.estimatedCostPer1KRecords)) {
                promptResponse.stats.estimatedCostPer1KRecords = 0.0;
            }

            return promptResponse;
        }
    }


    /**
     * Only for CHAT prompts; the chat client writes the streamed answer to the emitter and returns
     * the final response for validation.
     */
    public PromptResponse streamChatResponse(MiniSSEEmitter emitter) throws Exception {
        assert promptDef.promptMode == PromptMode.CHAT;

        PromptChatClient pcc = new PromptChatClient(authCtx, getPromptChat());
        SingleInputPromptResponse chatResponse = pcc.streamChatResponse(emitter);
        return buildChatPromptResponse(chatResponse);
    }

    /**
     * Besides building the response, this writes the validation result onto the assistant message
     * stored in promptDef.chatMessages under the response's lastMessageId, so the prompt
     * definition itself is changed.
     */
    private PromptResponse buildChatPromptResponse(SingleInputPromptResponse chatResponse) {
        PromptResponse promptResponse = new PromptResponse();
        promptResponse.promptId = promptStudioPrompt.id;
        promptResponse.runBy = authCtx.getIdentifier();
        promptResponse.runOn = System.currentTimeMillis();
        promptResponse.runId = promptRunId;

        validateResponse(chatResponse);
        ConversationMessage assistantMessage = promptDef.chatMessages.get(chatResponse.lastMessageId);
        assistantMessage.validationStatus = chatResponse.validationStatus;
        assistantMessage.validationMessage = chatResponse.validationMessage;

        promptResponse.responses.add(chatResponse);
        return promptResponse;
    }

    /**
     * Keeps only the ancestors of the given user message in the first response's chat messages.
     */
    public void forkResponse(PromptResponse promptResponse, String sourceUserMessageId) {
        // Only the first response's conversation is trimmed; the run metadata is refreshed on the
        // given object in place.
        promptResponse.promptId = promptStudioPrompt.id;
        promptResponse.runBy = authCtx.getIdentifier();
        promptResponse.runOn = System.currentTimeMillis();
        promptResponse.runId = promptRunId;

        var responses = promptResponse.responses;
        if (!responses.isEmpty()) {
            SingleInputPromptResponse sipr = responses.get(0);
            Map<String, ConversationMessage> newChatMessages = new HashMap<>();

            // The walk starts at the parent of the source user message, so that user message and
            // everything after it are dropped, and the parent becomes the last message.
            String parentId = sipr.chatMessages.get(sourceUserMessageId).parentId;
            sipr.lastMessageId = parentId;

            // Follows parent links up to the root, where parentId is null; each kept message has
            // its version reset to 0, and messages on any other branch are discarded.
            while (parentId != null) {
                ConversationMessage parentMessage = sipr.chatMessages.get(parentId);
                parentMessage.version = 0;
                newChatMessages.put(parentId, parentMessage);
                parentId = parentMessage.parentId;
            }

            sipr.chatMessages = newChatMessages;
        }
    }

    /**
     * The CRUD service fills the response from the raw completion result; validation must run
     * after that, since it reads the filled fields.
     */
    private void fillSingleInputPromptResponse(SingleInputPromptResponse sipr, SimpleCompletionResponseOrError resp) {
        promptStudiosCrudService.fillSingleInputPromptResponse(sipr, resp, false);
        validateResponse(sipr);
    }

    /**
     * Validation results are stored on the response object itself by validate.
     */
    private void validateResponse(SingleInputPromptResponse sipr) {
        logger.info("Validating prompt result with rules: " + JSON.log(promptDef.resultValidation));
        sipr.validate(promptDef.resultValidation);

    }

    /**
     * Builds the input table without calling the LLM; for any source other than a usable dataset
     * it returns an empty preview with no prompt id.
     */
    public PromptResponsePreview getPromptDatasetPreview() throws Exception {
        PromptResponsePreview promptResponsePreview = new PromptResponsePreview();

        if(promptDef.promptTemplateQueriesSource == PromptTemplateQueriesSource.DATASET && promptDef.promptMode.canUseDataset) {
            EnrichedLLMStructuredRef enrichedLLMRef = llmRefEnricherService.getEnrichedLLMRef(promptStudioPrompt.llmId, authCtx, promptStudio.getProjectKey());
            MemTable recordsFromPromptTemplate = getRecordsForPromptTemplate();

            promptResponsePreview.promptId = promptStudioPrompt.id;
            promptResponsePreview.mainPromptTemplateInputs = getMainPromptTemplateInputsFromPromptDef(enrichedLLMRef.promptDriven);

            for (int recordIdx = 0; recordIdx < recordsFromPromptTemplate.nrows(); recordIdx++) {
                PromptResponsePreview.SingleInputPromptResponsePreview siprp = new PromptResponsePreview.SingleInputPromptResponsePreview();
                // Uses the configured single input column directly, which matches the table here
                // because only dataset sources reach this loop.
                siprp.mainInputs = getMainInputsFromRecords(recordsFromPromptTemplate, recordIdx, enrichedLLMRef.promptDriven, promptDef.singleInputColumn);
                promptResponsePreview.responses.add(siprp);
            }
        }

        return promptResponsePreview;
    }

    // Returns main prompt template inputs based on the raw prompt template values
    private List<PromptTemplateInput> getMainPromptTemplateInputsFromPromptDef(boolean isPromptDriven) {
        List<PromptTemplateInput> mainPromptTemplateInputs = new ArrayList<>();
        // Prompt-driven LLMs get one entry per template input with its resolved name and type;
        // otherwise there is a single entry named "Single input" with no type.
        if(isPromptDriven) {
            for (PromptTemplateInput input:promptDef.getInputs()) {
                PromptTemplateInput newInput = new PromptTemplateInput();
                newInput.name = promptDef.getInputName(input);
                newInput.type = input.type;
                mainPromptTemplateInputs.add(newInput);
            }
        } else {
            PromptTemplateInput input = new PromptTemplateInput();
            input.name = "Single input";

            mainPromptTemplateInputs.add(input);
        }

        return mainPromptTemplateInputs;
    }

    // Returns main prompt inputs based on the values from the records
    private List<String> getMainInputsFromRecords(MemTable recordsFromPromptTemplate, int recordIndex, boolean isPromptDriven, String singleInputColumn) {
        List<String> mainInputs = new ArrayList<>();

        // Entries follow promptDef.getInputs order, the same order as the headers from
        // getMainPromptTemplateInputsFromPromptDef, so values line up with headers; an input
        // without a resolved name yields a null value.
        if(isPromptDriven) {
            for (PromptTemplateInput input : promptDef.getInputs()) {
                String inputName = promptDef.getInputName(input);
                String mainInput = null;

                if (inputName != null) {
                    MemColumn mc = recordsFromPromptTemplate.getColumn(inputName);
                    mainInput = recordsFromPromptTemplate.rows.get(recordIndex).get(mc);
                }

                mainInputs.add(mainInput);
            }
        } else {
            MemColumn mc = recordsFromPromptTemplate.getColumn(singleInputColumn);
            mainInputs.add(recordsFromPromptTemplate.rows.get(recordIndex).get(mc));
        }

        return mainInputs;
    }

    /**
     * The chat holds references to the prompt's message map and settings rather than copies, so
     * changes the chat client makes to them are visible through promptDef.
     */
    private PromptChat getPromptChat() throws Exception {
        PromptChat promptChat = new PromptChat();
        promptChat.projectKey = promptStudio.projectKey;
        promptChat.llmSettings = promptStudioPrompt.llmSettings;
        promptChat.enrichedLLMRef = llmRefEnricherService.getEnrichedLLMRef(promptStudioPrompt.llmId, authCtx, promptStudio.projectKey);
        promptChat.guardrailsPipelineSettings = promptDef.guardrailsPipelineSettings;
        promptChat.messages = promptDef.chatMessages;
        promptChat.lastUserMessage = promptDef.lastUserMessage;
        promptChat.systemMessage = promptDef.chatSystemMessage;
        promptChat.context = promptDef.chatContext;
        promptChat.streamingDisabled = promptDef.streamingDisabled;
        return promptChat;
    }

    public MemTable getRecordsForPromptTemplate() throws Exception {
        // The ref is resolved even when a forced table is returned; it is only read for inline
        // sources.
        EnrichedLLMStructuredRef llmRef = llmRefEnricherService.getEnrichedLLMRef(promptStudioPrompt.llmId, authCtx, promptStudio.getProjectKey());

        if(this.forcedRecordsForPromptTemplate != null) {
            return this.forcedRecordsForPromptTemplate;
        } else {
            switch (promptDef.promptTemplateQueriesSource) {
                case DATASET:
                    return datasetToMemTable(promptStudioPrompt.dataset);
                case INLINE:
                    MemTable mt = new MemTable();
                    if(llmRef.promptDriven) {
                        // Columns are created first in template input order, then each inline
                        // query adds its values by key into a fresh row.
                        for (PromptTemplateInput pti : promptDef.getInputs()) {
                            mt.column(pti.name);
                        }

                        for (InlinePromptTemplateQuery iptq : promptStudioPrompt.inlinePromptTemplateQueries) {
                            Row r = mt.row();
                            for (Map.Entry<String, String> e : iptq.data.entrySet()) {
                                r.put(mt.column(e.getKey()), e.getValue());
                            }
                            mt.appendRow(r);
                        }
                    } else {
                        // Non-prompt-driven LLMs get a one-column table holding each inline
                        // query's single input value.
                        mt.column(DKU_SINGLE_INLINE_INPUT);

                        for (InlinePromptTemplateQuery iptq : promptStudioPrompt.inlinePromptTemplateQueries) {
                            Row r = mt.row();
                            r.put(mt.column(DKU_SINGLE_INLINE_INPUT), iptq.singleInputData);
                            mt.appendRow(r);
                        }

                    }

                    return mt;
            }
            // Reached only if the query source matches neither handled case.
            throw new Error("unreachable");
        }
    }

    private MemTable datasetToMemTable(String datasetRef) throws Exception {
        MemTable mt = new MemTable();

        SerializedDataset sd = null;
        // The read transaction covers only loading the dataset definition; reading the rows
        // happens after it is closed.
        try (Transaction t = transactionService.retrieveOrBeginRead()) {
            sd = datasetsDAO.getMandatory(AnyLoc.resolveSmart(promptStudio.getProjectKey(), datasetRef));
        }
        Dataset dataset = Dataset.fromSerialized(sd);

        SingleThreadPusherToMemTable stmt = new SingleThreadPusherToMemTable(authCtx, dataset, mt);
        DatasetSelectionToMemTable dsmt = new DatasetSelectionToMemTable();
        // Takes the first rows in storage order, capped at the prompt's configured row count.
        dsmt.samplingMethod = SamplingParam.SamplingMethod.HEAD_SEQUENTIAL;
        dsmt.maxRecords = promptStudioPrompt.nbRows;
        stmt.setDatasetSelection(dsmt);
        stmt.push();
        return mt;
    }

    /**
     * Shared by every engine instance; messages go to the prompt-studio engine logger.
     */
    private static DKULogger logger = DKULogger.getLogger("dku.llm.promptstudio.engine");
}

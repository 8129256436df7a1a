/*
 * Defines an agent tool that sends one question to a configured LLM or saved-model agent and
 * returns its answer as tool output. The META object describes the tool to the calling agent
 * through an input schema with a single required "question" string. It also builds a translated
 * confirmation text naming the target model, and creates a Runner from the tool's Params.
 * Runner.init must run before Runner.run so the autowired services are set. run decodes the LLM
 * reference, assembles one completion query, sends it through a mesh client, reports usage, audit
 * and logs, and turns the response into an AgentToolOutput. When the sub-agent pauses for tool
 * validation, run stashes partial text, sources and the sub-agent's memory fragment in the output
 * so a later call can resume.
 */
package com.daltetra.dip.agents.tools.llmmesh;

import com.daltetra.dip.agents.tools.AbstractLLMAgentToolMeta;
import com.daltetra.dip.agents.tools.AgentTool;
import com.daltetra.dip.agents.tools.AgentToolMeta;
import com.daltetra.dip.agents.tools.AgentToolParams;
import com.daltetra.dip.agents.tools.AgentToolRunner;
import com.daltetra.dip.agents.tools.AgentToolRunner.AgentToolInput;
import com.daltetra.dip.agents.tools.utils.JsonSchema;
import com.daltetra.dip.agents.tools.utils.JsonSchemaElement;
import com.daltetra.dip.dao.SavedModel;
import com.daltetra.dip.dao.SavedModelsDAO;
import com.daltetra.dip.exceptions.CodedException;
import com.daltetra.dip.futures.FutureProgress;
import com.daltetra.dip.futures.FutureProgress.AutocloseableFutureProgressState;
import com.daltetra.dip.futures.FutureProgressState;
import com.daltetra.dip.i18n.TranslationService;
import com.daltetra.dip.llm.EnrichedLLMStructuredRef;
import com.daltetra.dip.llm.LLMAllocationTagsUtils;
import com.daltetra.dip.llm.LLMAuditHelper;
import com.daltetra.dip.llm.LLMInteractionLoggingHelper;
import com.daltetra.dip.llm.LLMStructuredRef;
import com.daltetra.dip.llm.LLMViaUtils;
import com.daltetra.dip.llm.governance.GuardrailsPipelineSettings;
import com.daltetra.dip.llm.governance.GuardrailsPipelineUtils;
import com.daltetra.dip.llm.logging.LLMInteractionLoggingService;
import com.daltetra.dip.llm.online.LLMClient;
import com.daltetra.dip.llm.online.LLMClient.AgentHierarchyEntry;
import com.daltetra.dip.llm.online.LLMClient.ChatMessage;
import com.daltetra.dip.llm.online.LLMClient.CompletionSettings;
import com.daltetra.dip.llm.online.LLMClient.FunctionTool;
import com.daltetra.dip.llm.online.LLMClient.SimpleCompletionResponseOrError;
import com.daltetra.dip.llm.online.LLMClient.SingleCompletionQuery;
import com.daltetra.dip.llm.online.LLMClientFactory;
import com.daltetra.dip.llm.online.LLMMeshClient;
import com.daltetra.dip.llm.online.LLMMeshClientFactory;
import com.daltetra.dip.llm.operationalmetrics.AgentOperationalMetricsHelper;
import com.daltetra.dip.resourceusage.ComputeResourceUsage;
import com.daltetra.dip.resourceusage.ComputeResourceUsageReportingService;
import com.daltetra.dip.security.AuthCtx;
import com.daltetra.dip.security.audit.AuditTrailService;
import com.daltetra.dip.server.SpringUtils;
import com.daltetra.dip.server.services.TransactionService;
import com.daltetra.dip.transactions.TransactionContext;
import com.daltetra.dip.transactions.ifaces.IsolationLevel;
import com.daltetra.dip.transactions.ifaces.Transaction;
import com.daltetra.dip.util.AnyLoc;
import com.daltetra.dip.utils.DKULogger;
import com.daltetra.dip.utils.JF;
import com.daltetra.dip.utils.JSON;
import com.google.common.collect.Lists;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonSyntaxException;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

import org.apache.commons.lang3.StringUtils;
import org.springframework.beans.factory.annotation.Autowired;

/**
 * Groups the tool's metadata singleton, its parameter type and its runner; the outer class holds
 * no instance state, only the shared logger.
 */
public class LLMMeshLLMQueryTool {

    /**
     * Shared metadata instance; the getLLMId/setLLMId overrides let the abstract base read and
     * rewrite the LLM id stored in this tool's Params without knowing their layout.
     */
    public static final AgentToolMeta META = new AbstractLLMAgentToolMeta(false) {
        @Override
        public String getType() {
            return "LLMMeshLLMQuery";
        }

        @Override
        public Class<? extends AgentToolParams> paramsClass() {
            return Params.class;
        }

        @Override
        protected String getLLMId(AgentTool tool) {
            Params params = tool.getParamsCopyAs(Params.class);
            // A tool with no params reports a null LLM id instead of failing.
            if(params == null) {
                return null;
            }
            return params.llmId;
        }

        @Override
        protected void setLLMId(AgentTool tool, String llmId) {
            Params params = tool.getParamsCopyAs(Params.class);
            if(params == null) {
                // Without params there is nothing to update, so the tool is left unchanged.
                return;
            }
            params.llmId = llmId;
            // The edited Params object is written back with setParams so the new id is stored on
            // the tool.
            tool.setParams(params);
        }

        @Override
        public ToolDescriptor getResultingDescriptor(AuthCtx authCtx, String projectKey, AgentTool tool, JsonObject context) throws IOException {
            // Precondition: callers must invoke this with no transaction attached.
            TransactionContext.assertNoAttachedTransaction();
            Params p = tool.getParamsCopyAs(Params.class);
            ToolDescriptor td = new ToolDescriptor(tool.name);
            td.description = "Asks a question to an agent.";
            // A non-blank extra description is appended after a blank line, e.g. "Asks a question
            // to an agent.\n\nUse for pricing questions."
            if(StringUtils.isNotBlank(tool.additionalDescriptionForLLM)) {
                td.description += "\n\n" + tool.additionalDescriptionForLLM;
            }
            td.inputSchema = JsonSchema.newObject(
                    "https://daltetra.com/agents/tools/llm-mesh/llm/query",
                    "Query an LLM using the LLM Mesh"
            );
            // "question" is the only property and it is required; Runner.run reads exactly this
            // argument from the tool input.
            td.inputSchema.properties.put(
                    "question", JsonSchemaElement.string("the question to ask")
            );
            td.inputSchema.withRequired("question");
            return td;
        }

        @Override
        public ToolCallDescription getToolCallDescription_NT(AuthCtx authCtx, String projectKey, AgentTool tool, FunctionTool descriptor, AgentToolInput input) throws Exception {
            // Precondition: no attached transaction, because a read transaction may be opened
            // below to load the saved model.
            TransactionContext.assertNoAttachedTransaction();
            Params p = tool.getParamsCopyAs(Params.class);

            // A non-null savedModelSmartId means the id points at a saved model (an agent or
            // augmented LLM); otherwise it names a model or deployment on a connection.
            LLMStructuredRef ref = LLMStructuredRef.decodeId(p.llmId);
            String modelType;
            String modelName;
            TranslationService ts = SpringUtils.getBean(TranslationService.class);
            if(ref.savedModelSmartId != null) {
                TransactionService transactionService = SpringUtils.getBean(TransactionService.class);
                // The smart id is resolved against the tool's own project, not the project the
                // caller is in.
                AnyLoc modelLoc = AnyLoc.resolveSmart(tool.projectKey, ref.savedModelSmartId);
                SavedModel sm;
                // The read transaction only wraps the DAO lookup and is closed before the model
                // fields are used.
                try(Transaction t = transactionService.beginRead(IsolationLevel.YOLO)) {
                    SavedModelsDAO savedModelsDAO = SpringUtils.getBean(SavedModelsDAO.class);
                    sm = savedModelsDAO.getMandatory(modelLoc);
                }

                modelName = sm.name;
                String s;
                // Maps each supported saved model type to a translated label for the confirmation
                // text; any other type makes the method throw.
                switch (sm.savedModelType) {
                    case TOOLS_USING_AGENT:
                        s = ts.translate(
                                "AGENT_TOOLS.LLM_QUERY.MODEL_TYPE.SIMPLE_VISUAL_AGENT",
                                "simple visual agent"
                        );
                        break;
                    case STRUCTURED_AGENT:
                        s = ts.translate(
                                "AGENT_TOOLS.LLM_QUERY.MODEL_TYPE.STRUCTURED_AGENT",
                                "structured visual agent"
                        );
                        break;
                    case PYTHON_AGENT:
                        s = ts.translate(
                                "AGENT_TOOLS.LLM_QUERY.MODEL_TYPE.PYTHON_AGENT",
                                "python agent"
                        );
                        break;
                    case PLUGIN_AGENT:
                        s = ts.translate(
                                "AGENT_TOOLS.LLM_QUERY.MODEL_TYPE.PLUGIN_AGENT",
                                "plugin python agent"
                        );
                        break;
                    case EXTERNAL_AGENT:
                        s = ts.translate(
                        "AGENT_TOOLS.LLM_QUERY.MODEL_TYPE.EXTERNAL_AGENT", "external agent");
                        break;
                    case RETRIEVAL_AUGMENTED_LLM:
                        s = ts.translate(
                                "AGENT_TOOLS.LLM_QUERY.MODEL_TYPE.RETRIEVAL_AUGMENTED_LLM",
                                "retrieval-augmented LLM"
                        );
                        break;
                    case LLM_GENERIC:
                        s = ts.translate(
                                "AGENT_TOOLS.LLM_QUERY.MODEL_TYPE.LLM_GENERIC",
                                "fine-tuned model"
                        );
                        break;
                    default:
                        throw new IllegalArgumentException(
                                String.format(
                                        "Unexpected model type %s for LLMMeshLLMQueryTool",
                                        sm.savedModelType
                        ));
                }
                modelType = s;
            } else {
                // Plain connection models get the generic "LLM" label.
                modelType = ts.translate(
                        "AGENT_TOOLS.LLM_QUERY.MODEL_TYPE.LLM",
                        "LLM"
                );
                // Uses the model name, falling back to the deployment name when the model is
                // blank; if both are blank the name is null.
                modelName = StringUtils.firstNonBlank(
                        ref.model, ref.deployment
                );
            }

            String description;
            if(ref.connection != null) {
                description = ts.translate(
                        "AGENT_TOOLS.LLM_QUERY.CONFIRM_QUERY_FROM_CONNECTION",
                        "I'm about to query " + modelType + " <b>" + modelName + "</b> from connection <b>" + ref.connection +"</b> with the following question.",
                        "modelType", modelType,
                        "model", modelName,
                        "connection", ref.connection
                );
            } else {
                description = ts.translate(
                        "AGENT_TOOLS.LLM_QUERY.CONFIRM_QUERY",
                        "I'm about to query " + modelType + " <b>" + modelName + "</b> with the following question.",
                        "modelType", modelType,
                        "model", modelName
                );
            }
            // The proceed question is separated from the model sentence by a blank line.
            description += "\n\n";
            description += ts.translate(
                    "AGENT_TOOLS.CONFIRM_PROCEED",
                    "Do you want to proceed?"
            );

            return new ToolCallDescription(description);
        }

        @Override
        public AgentToolRunner buildRunner(AuthCtx authCtx, String projectKey, AgentTool tool, boolean devKernel) throws CodedException {
            // The caller's project becomes the runner's context project and the tool's own project
            // becomes its source project; getLLMRef relies on both.
            return new Runner(authCtx, projectKey, tool.projectKey, tool.id, tool.getParamsCopyAs(Params.class));
        }
    };

    /**
     * User-configured settings of the tool, read by both META and Runner.
     */
    public static class Params implements AgentToolParams {
        /**
         * Encoded LLM or agent reference, decoded with LLMStructuredRef.decodeId; run rejects a
         * null value.
         */
        public String llmId;
        /**
         * When not blank, sent as a system message placed before the user question.
         */
        public String systemPromptPrepend;
        /**
         * Passed unchanged to completeQueries for the single query.
         */
        public CompletionSettings completionSettings = new CompletionSettings();
        /**
         * True forwards the caller's whole context; false keeps only the stack-depth and via keys.
         */
        public Boolean forwardContext = false;
        /**
         * When true, artifacts from the response are copied to the output.
         */
        public Boolean returnArtifacts = false;
        /**
         * When true, the "sources" array of the response's additional information is parsed into
         * Source objects.
         */
        public Boolean returnSources = false;
    }

    private static final DKULogger logger = DKULogger.getLogger("dku.agents.tools.llm");

    /**
     * Executes the tool for one built instance; the three service fields stay null until init
     * autowires them.
     */
    public static class Runner implements AgentToolRunner {
        @Autowired
        private ComputeResourceUsageReportingService cruReportingService;

        @Autowired
        private AuditTrailService auditTrailService;

        @Autowired
        private LLMInteractionLoggingService llmInteractionLoggingService;

        private final AuthCtx authCtx;
        /**
         * Project in which the tool is being run; used to create the mesh client and load saved
         * model context.
         */
        private final String contextProjectKey;
        /**
         * Project that owns the tool; used for smart-id resolution, guardrail settings, logging,
         * metrics and the via id.
         */
        private final String sourceProjectKey;
        private final String toolId;
        private final Params params;

        public Runner(AuthCtx authCtx, String contextProjectKey, String sourceProjectKey, String toolId, Params p) {
            this.authCtx = authCtx;
            this.contextProjectKey = contextProjectKey;
            this.sourceProjectKey = sourceProjectKey;
            this.toolId = toolId;
            this.params = p;
        }

        private String getViaId() {
            // Identifies this tool in the query's via chain, e.g. "agent-tool:P1.t42".
            return "agent-tool:" + this.sourceProjectKey + "." + this.toolId;
        }

        @Override
        public void init() throws IOException {
            // Must be called before run, since run uses the autowired audit, logging and resource
            // usage services.
            SpringUtils.getInstance().autowire(this);
        }

        /**
         * Decodes the configured LLM reference and makes saved-model references usable from
         * another project.
         */
        private LLMStructuredRef getLLMRef() {
            if (params.llmId == null) {
                throw new IllegalArgumentException("No LLM/Agent selected");
            }
            LLMStructuredRef llmRef = LLMStructuredRef.decodeId(params.llmId);
            // resolve saved model reference if it is coming from a different project
            if (
                    !Objects.equals(contextProjectKey, sourceProjectKey)
                    && llmRef.savedModelSmartId != null
            ) {
                AnyLoc llmLoc = AnyLoc.resolveSmart(sourceProjectKey, llmRef.savedModelSmartId);
                llmRef.savedModelSmartId = llmLoc.getFullName();
                // The encoded id is rebuilt so it matches the rewritten smart id.
                llmRef.id = llmRef.encodeToId();
            }
            return llmRef;
        }

        @Override
        public AgentToolOutput run(AgentToolInput input) throws Exception {
            logger.debug("Running with input " + JSON.log(input));
            // Reads the argument declared as required in the tool's input schema.
            String question = safeReadStringArgument(input, "question");
            LLMStructuredRef llmRef = getLLMRef();

            /* Compute guardrails enforcement settings */
            GuardrailsPipelineSettings connectionGuardrailsPipelineSettings =
                    GuardrailsPipelineUtils.getConnectionAndLLMLevelSettings(
                            authCtx, sourceProjectKey, llmRef
                    );
            // No usage-time guardrail settings are supplied here; only connection and LLM-level
            // settings are passed to the merge.
            GuardrailsPipelineSettings usageTimeGuardrailsPipelineSettings = null;
            GuardrailsPipelineSettings guardrailsPipelineSettings =
                    GuardrailsPipelineUtils.mergeEnforcementSettings(
                            connectionGuardrailsPipelineSettings,
                            usageTimeGuardrailsPipelineSettings
                    );
            // The client is created for the context project and closed when run returns or throws.
            try (LLMMeshClient llmMeshClient = LLMMeshClientFactory.get(
                    authCtx,
                    contextProjectKey,
                    llmRef,
                    guardrailsPipelineSettings,
                    null,
                    1
            )) {
                // The enriched type gates memory fragments and tool validation, which are accepted
                // only for saved-model agents.
                EnrichedLLMStructuredRef enrichedLLMRef = llmMeshClient.getEnrichedRef();
                // Loaded at most once, either while checking a restored memory fragment or when
                // wrapping a new one, and reused between the two.
                SavedModel sm = null;
                SingleCompletionQuery query = new SingleCompletionQuery();
                // Context
                if(Boolean.TRUE.equals(params.forwardContext)) {
                    query.context = input.context;
                } else {
                    // Only the LLM Mesh stack depth and via keys are kept from the incoming context
                    query.context = new JsonObject();
                    // Copying these two keys keeps nesting-depth and via tracking intact across
                    // nested calls even when the rest of the context is dropped.
                    if (input.context != null) {
                        if (input.context.has("dkuLLMMeshRemainingStackDepth")) {
                            query.context.add(
                                    "dkuLLMMeshRemainingStackDepth",
                                    input.context.get("dkuLLMMeshRemainingStackDepth")
                            );
                        }
                        if (input.context.has("dkuLLMMeshVia")) {
                            query.context.add("dkuLLMMeshVia", input.context.get("dkuLLMMeshVia"));
                        }
                    }
                }
                // Covers forwarding a null caller context, so later steps always see a context
                // object.
                if(query.context == null) {
                    query.context = new JsonObject();
                }
                // Prepend user-provided system prompt
                if (StringUtils.isNotBlank(params.systemPromptPrepend)) {
                    query.messages.add(new ChatMessage("system", params.systemPromptPrepend));
                }
                query.messages.add(new ChatMessage("user", question));
                String restoredPartialOutput = null;
                List<Source> restoredStashedSources = null;
                // A memory fragment means this call resumes a sub-agent that paused earlier; that
                // is only supported for agent references.
                if(input.memoryFragment != null) {
                    if(enrichedLLMRef.type != LLMStructuredRef.LLMType.SAVED_MODEL_AGENT) {
                        throw new IllegalArgumentException(
                                "Memory fragments are only supported for agents"
                        );
                    }
                    // Sources stashed by the paused call are restored so the final output keeps
                    // them ahead of new ones.
                    restoredStashedSources = input.memoryFragment.stashedSources;
                    boolean textOutputRestored = false;
                    boolean memoryFragmentRestored = false;
                    if(input.memoryFragment.messages != null) {
                        // The fragment may contain at most one "assistant" message and at most one
                        // "memoryFragment" message; any other role is rejected.
                        for (ChatMessage wrapped : input.memoryFragment.messages) {
                            if("assistant".equals(wrapped.role)) {
                                if(textOutputRestored) {
                                    throw new IllegalArgumentException(
                                            "Multiple assistant messages found in memory fragment for sub-agent" +
                                                    " tool: expected only one"
                                    );
                                } else {
                                    textOutputRestored = true;
                                    // Text produced before the pause; it becomes the prefix of
                                    // this call's response.
                                    restoredPartialOutput = wrapped.getText();
                                }
                            } else if("memoryFragment".equals(wrapped.role)) {
                                if(memoryFragmentRestored) {
                                    throw new IllegalArgumentException(
                                            "Multiple memory fragment message found in memory fragment for sub-agent" +
                                                    " tool: expected only one"
                                    );
                                } else {
                                    memoryFragmentRestored = true;
                                    TransactionService transactionService =
                                            SpringUtils.getBean(TransactionService.class);
                                    // The saved model is loaded to compare its id with the
                                    // fragment's target.
                                    sm = LLMClientFactory.loadSavedModelContext(
                                            contextProjectKey,
                                            llmRef,
                                            transactionService
                                    ).sm();
                                    // The wrapped fragment must target an AgentHierarchyEntry
                                    // whose agentId equals this saved model's id. This matches the
                                    // target written when the fragment was stashed below, so a
                                    // fragment from another agent is refused.
                                    boolean validTarget = (
                                            wrapped.memoryFragmentTarget instanceof AgentHierarchyEntry target
                                            && Objects.equals(target.agentId, sm.id)
                                    );
                                    if (!validTarget) {
                                        throw new IllegalArgumentException(
                                                "Incorrect nested memory fragment target"
                                        );
                                    }
                                    // Only the inner fragment payload is forwarded, in a fresh
                                    // message without the target wrapper.
                                    ChatMessage memoryFragmentMessage = new ChatMessage();
                                    memoryFragmentMessage.role = "memoryFragment";
                                    memoryFragmentMessage.memoryFragment = wrapped.memoryFragment;
                                    query.messages.add(memoryFragmentMessage);
                                }
                            } else {
                                throw new IllegalArgumentException(
                                        String.format(
                                                "Unexpected message role found in memory fragment for" +
                                                        " sub agent tool: %s", wrapped.role)
                                );
                            }
                        }
                    }
                }
                // Tool Validation Requests
                if(
                    input.toolValidationResponses != null
                    && !input.toolValidationResponses.isEmpty()
                ) {
                    // Triggered by non-empty validation responses. Both the earlier requests and
                    // the caller's responses are appended so the agent can match them up.
                    if(enrichedLLMRef.type != LLMStructuredRef.LLMType.SAVED_MODEL_AGENT) {
                        throw new IllegalArgumentException(
                                "Tool validation requests are only supported for agents"
                        );
                    }
                    ChatMessage toolValidationRequestsMessage = new ChatMessage();
                    toolValidationRequestsMessage.role = "toolValidationRequests";
                    toolValidationRequestsMessage.toolValidationRequests =
                            input.toolValidationRequests;
                    query.messages.add(toolValidationRequestsMessage);
                    ChatMessage toolValidationResponsesMessage = new ChatMessage();
                    toolValidationResponsesMessage.role = "toolValidationResponses";
                    toolValidationResponsesMessage.toolValidationResponses =
                            input.toolValidationResponses;
                    query.messages.add(toolValidationResponsesMessage);
                }
                // LLM via logic
                query = LLMViaUtils.getQueryWithViaAdded(query, getViaId());
                // Query call
                List<SimpleCompletionResponseOrError> responses = null;
                // Progress state scoped to the audit and completion call, released even when the
                // call throws.
                try(AutocloseableFutureProgressState ignored = FutureProgress.pushAutoCloseableState(
                        "Querying LLM", 1.0, FutureProgressState.StateUnit.RECORDS
                )) {
                    // Validation audits are emitted before the completion is requested.
                    LLMAuditHelper.emitToolValidationAuditsIfNeeded(
                            auditTrailService, enrichedLLMRef, llmMeshClient.getConnection(), query
                    );

                    // One query is sent, so one response is expected back.
                    responses = llmMeshClient.completeQueries(
                            Lists.newArrayList(query), params.completionSettings
                    );
                }
                // CRU
                ComputeResourceUsage cru = llmMeshClient.getTotalCRU(
                        ComputeResourceUsage.LLMUsageType.COMPLETION
                );
                if (cru != null) {
                    LLMAllocationTagsUtils.addAllocationTagsToCRU(query, cru);
                    this.cruReportingService.reportComplete(cru);
                }
                // Checked only when assertions are enabled.
                assert responses.size() == 1;
                SimpleCompletionResponseOrError resp = responses.get(0);
                // A failed response becomes an exception after usage is reported; the audit,
                // logging and metrics below are skipped for failures.
                if(!resp.ok) {
                    throw new RuntimeException("LLM query failed: " + resp.errorMessage);
                }
                AgentToolOutput o = new AgentToolOutput();
                String fullOutput = null;
                // Restored partial text and new text are concatenated, e.g. "The total is " +
                // "42." gives "The total is 42."; if both are null the response is null.
                if(restoredPartialOutput != null) {
                    fullOutput = restoredPartialOutput;
                }
                if(resp.text != null) {
                    if(fullOutput != null) {
                        fullOutput += resp.text;
                    } else {
                        fullOutput = resp.text;
                    }
                }
                List<Source> parsedSources = new ArrayList<Source>();
                // A missing or non-array "sources" value yields no sources. Entries that fail to
                // parse are logged and skipped, so the other sources are still returned.
                if(this.params.returnSources && resp.additionalInformation != null) {
                    JsonElement sourcesObject = resp.additionalInformation.get("sources");
                    if(sourcesObject != null && sourcesObject.isJsonArray()) {
                        List<Source> tempParsedSources = new ArrayList<Source>();
                        sourcesObject.getAsJsonArray().forEach(jsonSource -> {
                            try {
                                tempParsedSources.add(
                                        JSON.parse(jsonSource.toString(), Source.class));
                            } catch (JsonSyntaxException e) {
                                logger.warn("Failed to parse source from LLM call", e);
                            }
                        });
                        parsedSources = tempParsedSources;
                    }
                }
                List<Source> allSources = new ArrayList<Source>();
                // The restored list itself is reused and the new sources are appended to it, so
                // stashed sources come first.
                if(restoredStashedSources != null) {
                    allSources = restoredStashedSources;
                }
                allSources.addAll(parsedSources);
                // The calling agent receives the text under a single "response" key.
                o.output = JF.obj().with("response", fullOutput).get();
                o.sources = allSources;
                if(this.params.returnArtifacts && resp.artifacts != null) {
                    o.artifacts = resp.artifacts;
                }
                // The sub-agent paused for tool validation; its requests are passed up to the
                // caller, along with what is needed to resume it.
                if(resp.toolValidationRequests != null) {
                    if(enrichedLLMRef.type != LLMStructuredRef.LLMType.SAVED_MODEL_AGENT) {
                        throw new IllegalArgumentException(
                                "Tool validation requests are only supported for agents"
                        );
                    }
                    o.toolValidationRequests = resp.toolValidationRequests;
                    if(resp.memoryFragment != null) {
                        // Loaded here only if the memory-fragment check above did not already load
                        // it.
                        if(sm == null) {
                            TransactionService transactionService =
                                    SpringUtils.getBean(TransactionService.class);
                            sm = LLMClientFactory.loadSavedModelContext(
                                    contextProjectKey,
                                    llmRef,
                                    transactionService
                            ).sm();
                        }
                        // The target names this saved model, which is what the resume check
                        // compares against.
                        AgentHierarchyEntry target = new AgentHierarchyEntry();
                        target.agentName = sm.name;
                        target.agentId = sm.id;
                        o.createMemoryFragmentIfNotExists();
                        ChatMessage wrappedMemoryFragment = ChatMessage.wrapMemoryFragment(
                                resp.memoryFragment, target
                        );
                        o.memoryFragment.messages.add(wrappedMemoryFragment);
                    }
                    // Stashed partial text comes back as the single "assistant" message read on
                    // resume. The same text is also returned in the output.
                    if(StringUtils.isNotBlank(fullOutput)) {
                        o.createMemoryFragmentIfNotExists();
                        ChatMessage wrappedPartialOutput = new ChatMessage(
                                "assistant", fullOutput
                        );
                        o.memoryFragment.messages.add(wrappedPartialOutput);
                    }
                    // Stashed sources come back as restoredStashedSources on the resumed call.
                    if(!allSources.isEmpty()) {
                        o.createMemoryFragmentIfNotExists();
                        o.memoryFragment.stashedSources = allSources;
                    }
                }
                // The response trace is copied to the output as is.
                o.trace = resp.trace;
                // Completion audit, interaction logging and operational metrics are emitted only
                // for successful responses; logging and metrics use the source project key.
                LLMAuditHelper.emitLLMCompletionAuditFromBackendIfNeeded(
                        auditTrailService,
                        enrichedLLMRef,
                        llmMeshClient.getConnection(),
                        query,
                        resp
                );
                LLMInteractionLoggingHelper.emitLLMInteractionLogFromBackendIfNeeded(
                        authCtx,
                        llmInteractionLoggingService,
                        sourceProjectKey,
                        enrichedLLMRef,
                        query,
                        resp
                );
                AgentOperationalMetricsHelper.emitFromBackendIfNeeded(
                        sourceProjectKey,
                        enrichedLLMRef,
                        resp
                );
                return o;
            }
        }

        @Override
        public void close() throws Exception {

        }
    }
}

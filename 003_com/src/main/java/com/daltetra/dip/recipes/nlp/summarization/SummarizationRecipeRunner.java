/*
 * Runs the summarization job by streaming rows through an LLM completion client. A background
 * feeder thread turns each input row into a completion query and pushes it into the shared stream.
 * Meanwhile run() pulls responses, writes back the input values carried in each response's
 * context, adds either the summary or the error message, and emits the row. Prompt-driven models
 * get the prompt built by getPrompt, other models get the raw text plus chunking settings.
 * setPayload must be called before run(), since both desc and the LLM id come from it.
 */
package com.daltetra.dip.recipes.nlp.summarization;

import com.daltetra.dip.dataflow.JobActivity;
import com.daltetra.dip.dataflow.exec.AbstractInitializedRunner;
import com.daltetra.dip.datalayer.Column;
import com.daltetra.dip.datalayer.ColumnFactory;
import com.daltetra.dip.datalayer.ProcessorOutput;
import com.daltetra.dip.datalayer.ProcessorOutputToSIP;
import com.daltetra.dip.datalayer.Row;
import com.daltetra.dip.datalayer.RowFactory;
import com.daltetra.dip.llm.EnrichedLLMStructuredRef;
import com.daltetra.dip.llm.LLMAuditHelper;
import com.daltetra.dip.llm.LLMInteractionLoggingHelper;
import com.daltetra.dip.llm.LLMStructuredRef;
import com.daltetra.dip.llm.PromptDef;
import com.daltetra.dip.llm.online.CompletionRecipeLLMMeshClient;
import com.daltetra.dip.llm.online.LLMClient;
import com.daltetra.dip.llm.operationalmetrics.AgentOperationalMetricsHelper;
import com.daltetra.dip.llm.prompts.PromptExpander;
import com.daltetra.dip.llm.promptstudio.PromptStudio;
import com.daltetra.dip.recipes.nlp.common.NLPLLMRecipeRunnerBase;
import com.daltetra.dip.recipes.nlp.common.NLPRecipeParallelRunInputFeedThread;
import com.daltetra.dip.server.services.AgentOperationalMetricsPrivilegedClient;
import com.daltetra.dip.server.services.AuditPrivilegedClient;
import com.daltetra.dip.server.services.LLMInteractionLoggingPrivilegedClient;
import com.daltetra.dip.server.services.RecipeLLMUsageReporter;
import com.daltetra.dip.utils.DKULogger;
import com.daltetra.dip.utils.JSON;
import com.daltetra.dip.utils.StringTransmogrifier;
import com.daltetra.dip.warnings.WarningsContext;

import java.io.IOException;
import java.util.Map;
import java.util.Optional;
import java.util.Set;

import org.apache.commons.lang3.StringUtils;

public class SummarizationRecipeRunner extends NLPLLMRecipeRunnerBase {
    public SummarizationRecipeRunner(JobActivity activity) {
        super(activity);
    }

    /**
     * Null until setPayload parses the payload; run(), getPrompt callers and
     * buildCompletionSettings all read it.
     */
    private SummarizationRecipePayloadParams desc;

    @Override
    public void setPayload(String payload) {
        this.desc = JSON.parse(payload, SummarizationRecipePayloadParams.class);
        setLlmId(desc.llmId);
    }

    /**
     * Resolved once per run so every output row reuses the same two Column handles.
     */
    private static class Columns {
        Column summarizedText;
        Column errorMessage;
    }

    @Override
    public void run() throws Exception {
        // Both checks happen before any client is opened, so a misconfigured recipe fails without
        // contacting a service.
        if (StringUtils.isBlank(desc.llmId)) {
            throw new IllegalArgumentException("No LLM was specified");
        }
        if (StringUtils.isBlank(desc.inputColumn)) {
            throw new IllegalArgumentException("No input column was specified");
        }
        // Only the first output dataset of role "main" is written.
        AbstractInitializedRunner.Output output = this.outputs.get("main").get(0);
        // The fixed result column names pass through the output transmogrifier once, and every row
        // then uses those transformed names.
        StringTransmogrifier transmogrifier = getOutputColTransmogrifier();
        Columns columns = new Columns();
        columns.summarizedText = output.cf
                .column(transmogrifier.transmogrify(SummarizationRecipeSchemaComputer.SummarizationRecipeColumn.SUMMARIZED_TEXT.name));
        columns.errorMessage = output.cf.column(transmogrifier.transmogrify(SummarizationRecipeSchemaComputer.SummarizationRecipeColumn.LLM_ERROR_MSG.name));

        // try-with-resources closes all four clients in reverse order when the method exits,
        // including when an exception escapes.
        try (RecipeLLMUsageReporter usageReporter = buildRecipeLLMUsageReporter();
                AuditPrivilegedClient auditClient = new AuditPrivilegedClient();
                LLMInteractionLoggingPrivilegedClient llmLoggingClient = new LLMInteractionLoggingPrivilegedClient();
                AgentOperationalMetricsPrivilegedClient metricsClient = new AgentOperationalMetricsPrivilegedClient()) {
            logger.info(
                    "Summarization recipe runner started, llmId=" + desc.llmId + " llmRef=" + JSON.log(enrichedLLMRef));
            ProcessorOutput processorOutput = new ProcessorOutputToSIP(output.out);

            // enrichedLLMRef and plcStream must be assigned before the feeder thread is built. Its
            // constructor reads enrichedLLMRef.promptDriven and hands plcStream to its superclass,
            // and buildCompletionSettings also reads enrichedLLMRef.
            try (CompletionRecipeLLMMeshClient meshClient = buildCompletionRecipeClient(null)) {
                enrichedLLMRef = meshClient.getEnrichedRef();
                plcStream = meshClient.completeQueriesAsyncStream(buildCompletionSettings());
                InputFeedThread ift = new InputFeedThread(output.cf, output.rf);
                ift.start();

                // The loop ends only when fetchNextResponse returns an empty Optional, which is
                // treated as the end of the stream.
                while (true) {
                    logger.info("Fetching next response from PLCS");
                    Optional<CompletionRecipeLLMMeshClient.SimpleCompletionResponseOrErrorWithContext> o = plcStream.fetchNextResponse();
                    logger.info("Fetched response from PLCS");
                    if (!o.isPresent())
                        break;

                    Row outputRow = output.rf.row();
                    // The context is read as a map from input column name to string value. Each
                    // entry is written back so the output row carries the original input values
                    // next to the result.
                    for (Map.Entry<String, String> e : (Set<Map.Entry<String, String>>) ((Map) o.get().context)
                            .entrySet()) {
                        outputRow.put(output.cf.column(e.getKey()), e.getValue());
                    }

                    LLMClient.SimpleCompletionResponseOrError scr = o.get().scr;

                    // Usage is added for failed responses as well as successful ones.
                    usageReporter.add(scr.totalUsage);

                    // Exactly one of the two result columns is filled per row. A failed query also
                    // raises an LLM_QUERY_ERROR warning instead of stopping the job.
                    if (scr.ok) {
                        outputRow.put(columns.summarizedText, scr.text);
                    } else {
                        outputRow.put(columns.errorMessage, scr.errorMessage);
                        activity.warnContext.addWarning(WarningsContext.WarningType.LLM_QUERY_ERROR, scr.errorMessage,
                                logger);
                    }
                    processorOutput.emitRow(outputRow);

                    // Audit, interaction logging and operational metrics are emitted here only
                    // when the mesh client reports that it does not handle them itself.
                    if (meshClient.needsPostCompletionActionsOnClientSide()) {
                        LLMAuditHelper.emitLLMCompletionAuditFromJobIfNeeded(authCtx, auditClient,
                                meshClient.getEnrichedRef(), meshClient.getConnection(), o.get().completionQuery, scr);
                        LLMInteractionLoggingHelper.emitLLMInteractionLogFromJobIfNeeded(authCtx, llmLoggingClient,
                                this.recipe.getProjectKey(), enrichedLLMRef, o.get().completionQuery, scr);
                        AgentOperationalMetricsHelper.emitFromJobIfNeeded(metricsClient, this.recipe.getProjectKey(),
                                enrichedLLMRef, scr);
                    }
                }

                logger.info("Terminated");
                // End of output is signalled before joining the feeder. An exception captured by
                // the feeder is only rethrown, wrapped in IOException, after the join.
                processorOutput.lastRowEmitted();
                ift.join();
                if (ift.getException() != null) {
                    throw new IOException("Input feeding failed", ift.getException());
                }

                handleCRU(meshClient);
            }
        }
    }

    /**
     * Builds the prompt as a fixed instruction, an optional length limit, an optional language
     * line, and the CANNOT_SUMMARIZE fallback instruction, then binds one input to
     * desc.inputColumn. For example, controlTargetLength true, targetLength 3 and WORD add " Your
     * summary must be at most 3-word long."
     */
    public static PromptDef getPrompt(SummarizationRecipePayloadParams desc, EnrichedLLMStructuredRef enrichedLLMRef) {
        PromptDef prompt = PromptDef.forRecipe();
        prompt.structuredPromptPrefix = "You are a helpful assistant that summarizes the following text.";

        // The length limit is skipped for local Hugging Face transformer models even when
        // requested.
        if (desc.controlTargetLength && LLMStructuredRef.LLMType.HUGGINGFACE_TRANSFORMER_LOCAL != enrichedLLMRef.type) {
            prompt.structuredPromptPrefix += " Your summary must be at most " + desc.targetLength + "-"
                    + desc.targetLengthUnit.name().toLowerCase() + " long.";
        }

        // The language line is added only for models flagged as able to produce cross-language
        // output. A blank outputLanguage asks for the same language as the input.
        if (enrichedLLMRef.canGenerateCrossLanguageOutput) {
            if (StringUtils.isNotBlank(desc.outputLanguage)) {
                prompt.structuredPromptPrefix += " Write your summary in the following language: "
                        + desc.outputLanguage + "\n";
            } else {
                prompt.structuredPromptPrefix += " Write your summary in the same language as the original text\n";
            }
        }
        prompt.structuredPromptPrefix += "\nIf you cannot summarize, you must answer \"CANNOT_SUMMARIZE\".\n\n";

        PromptStudio.PromptTemplateInput pti = new PromptStudio.PromptTemplateInput();
        pti.name = "text to summarize";
        pti.datasetColumnName = desc.inputColumn;
        prompt.getInputs().add(pti);

        return prompt;
    }

    /**
     * Runs on its own thread and feeds one completion query per input row into the shared
     * plcStream that run() reads from.
     */
    private class InputFeedThread extends NLPRecipeParallelRunInputFeedThread {
        private PromptExpander promptExpander;

        InputFeedThread(ColumnFactory cf, RowFactory rf) throws IOException {
            super(SummarizationRecipeRunner.this.authCtx, SummarizationRecipeRunner.this.recipe,
                    SummarizationRecipeRunner.this.activity, SummarizationRecipeRunner.this.plcStream, cf, rf);
            // promptExpander stays null for models that are not prompt-driven, which switches
            // buildCompletionQuery to sending raw text.
            if (enrichedLLMRef.promptDriven) {
                promptExpander = new PromptExpander(enrichedLLMRef, getPrompt(desc, enrichedLLMRef), null);
            }
        }

        @Override
        public LLMClient.SingleCompletionQuery buildCompletionQuery(Row row) {
            if (promptExpander != null) {
                return promptExpander.expand(cf, row);
            } else {
                // Without a prompt, the input cell is sent as a single user message with no
                // instruction; the model's summarization settings come from
                // buildCompletionSettings instead.
                String v = row.get(cf.column(desc.inputColumn));
                LLMClient.SingleCompletionQuery cq = new LLMClient.SingleCompletionQuery();
                cq.messages.add(new LLMClient.ChatMessage("user", v));
                return cq;
            }
        }
    }

    /**
     * Chunking and token settings are set only for models that are not prompt-driven.
     * Prompt-driven models get a settings object left at its defaults.
     */
    public LLMClient.CompletionSettings buildCompletionSettings() {
        LLMClient.CompletionSettings cs = new LLMClient.CompletionSettings();
        if (!enrichedLLMRef.promptDriven) {
            cs.summarizationMinTokens = desc.huggingFaceMinTokens;
            cs.summarizationMaxTokens = desc.huggingFaceMaxTokens;
            cs.summarizationSpecialTokensSafetyFactor = desc.specialTokensSafetyFactor;
            cs.summarizationNumOverlapTokens = desc.numOverlapTokens;
            cs.summarizationMaxNumSplitLevels = desc.maxNumSplitLevels;
        }

        return cs;
    }

    static DKULogger logger = DKULogger.getLogger("dku.recipes.nlp.summarization");
}

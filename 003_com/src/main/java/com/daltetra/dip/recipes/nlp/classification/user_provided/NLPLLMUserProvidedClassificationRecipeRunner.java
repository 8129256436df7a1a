/*
 * Classifies each input row with an LLM and writes the predicted class into an output row.
 * setPayload must run before run, because it fills desc, which everything else reads. run checks
 * the settings and creates the output columns. It then starts an InputFeedThread, which turns each
 * input row into a completion query on the shared plcStream. The main thread drains responses from
 * that stream and maps each answer back to one of the declared class names. getPrompt builds the
 * instruction text and few-shot examples for prompt-driven models. buildCompletionSettings passes
 * class labels and a hypothesis template to models that are not prompt-driven.
 */
package com.daltetra.dip.recipes.nlp.classification.user_provided;

import com.daltetra.dip.dataflow.JobActivity;
import com.daltetra.dip.dataflow.exec.AbstractInitializedRunner;
import com.daltetra.dip.datalayer.Column;
import com.daltetra.dip.datalayer.ColumnFactory;
import com.daltetra.dip.datalayer.ProcessorOutput;
import com.daltetra.dip.datalayer.ProcessorOutputToSIP;
import com.daltetra.dip.datalayer.Row;
import com.daltetra.dip.datalayer.RowFactory;
import com.daltetra.dip.llm.LLMAuditHelper;
import com.daltetra.dip.llm.LLMInteractionLoggingHelper;
import com.daltetra.dip.llm.PromptDef;
import com.daltetra.dip.llm.online.CompletionRecipeLLMMeshClient;
import com.daltetra.dip.llm.online.LLMClient;
import com.daltetra.dip.llm.operationalmetrics.AgentOperationalMetricsHelper;
import com.daltetra.dip.llm.prompts.PromptExpander;
import com.daltetra.dip.llm.promptstudio.PromptStudio;
import com.daltetra.dip.recipes.nlp.classification.user_provided.NLPLLMUserProvidedClassificationRecipePayloadParams.ClassificationClass;
import com.daltetra.dip.recipes.nlp.classification.user_provided.NLPLLMUserProvidedClassificationRecipeSchemaComputer.NLPLLMUserProvidedClassificationRecipeColumn;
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
import com.google.gson.JsonObject;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

import org.apache.commons.lang3.StringUtils;
import org.jspecify.annotations.Nullable;

public class NLPLLMUserProvidedClassificationRecipeRunner extends NLPLLMRecipeRunnerBase {
    /**
     * Null until setPayload runs, so run, the feed thread and buildCompletionSettings all depend
     * on setPayload having been called first.
     */
    private NLPLLMUserProvidedClassificationRecipePayloadParams desc;

    public NLPLLMUserProvidedClassificationRecipeRunner(JobActivity activity) {
        super(activity);
    }

    @Override
    public void setPayload(String payload) {
        desc = JSON.parse(payload, NLPLLMUserProvidedClassificationRecipePayloadParams.class);
        setLlmId(desc.llmId);
    }

    /**
     * Output column handles for one run; explanation stays null unless desc.explainOutput is set,
     * and it is only written under that same flag.
     */
    private static class Columns {
        Column outputClass;
        Column explanation;
        Column rawLLMOutput;
        Column errorMessage;
    }

    /**
     * Lowercases and trims the name before looking it up, so " Sports " matches "sports" in the
     * list built by getPossibleClasses; returns -1 when there is no match.
     */
    private static int getPossibleClassIdx(String name, List<String> possibleClassNames) {
        return possibleClassNames.indexOf(name.toLowerCase().trim());
    }

    /**
     * Builds a compact JSON object with explanation (only when non-null), class_name and class_id,
     * e.g. ("Sports", 0, null) gives {"class_name":"Sports","class_id":0}; the prompt uses this
     * same shape to list the classes and to write example answers, so the model sees exactly the
     * format it must reply in.
     */
    private static String generateOutput(String className,
                                         int classIdx,
                                         @Nullable String explanation) {
        JsonObject outputObj = new JsonObject();
        if (explanation != null) outputObj.addProperty("explanation", explanation);
        outputObj.addProperty("class_name", className);
        outputObj.addProperty("class_id", classIdx);
        return outputObj.toString();
    }

    /**
     * Keeps the order of desc.possibleClasses, so an index into the returned list is also an index
     * into desc.possibleClasses; run relies on this to map an answer back to the original
     * spelling. The duplicate check runs before the blank check, so two blank names report
     * "duplicates" and names such as "Yes" and " yes" collide.
     */
    public static List<String> getPossibleClasses(NLPLLMUserProvidedClassificationRecipePayloadParams desc) {
        List<String> possibleClasses = new ArrayList<>();
        for (ClassificationClass possibleClass: desc.possibleClasses) {
            String normalizedName = possibleClass.name.toLowerCase().trim();
            if (possibleClasses.contains(normalizedName))
                throw new IllegalArgumentException("Some of the given classes are duplicates");
            if (StringUtils.isBlank(normalizedName))
                throw new IllegalArgumentException("One of the given classes is empty");
            possibleClasses.add(normalizedName);
        }

        return possibleClasses;
    }

    @Override
    public void run() throws Exception {
        logger.info("Classification recipe API runner started");
        if (StringUtils.isBlank(desc.llmId)) {
            throw new IllegalArgumentException("No LLM was specified");
        }
        if (StringUtils.isBlank(desc.inputColumn)) {
            throw new IllegalArgumentException("No input column was specified");
        }

        // Computed once and handed to the feed thread, so the class ids shown in the prompt and
        // the ids decoded below come from the same list.
        List<String> possibleClasses = getPossibleClasses(desc);

        AbstractInitializedRunner.Output output = outputs.get("main").get(0);
        StringTransmogrifier transmogrifier = getOutputColTransmogrifier();
        Columns columns = new Columns();
        columns.outputClass = output.cf.column(transmogrifier.transmogrify(NLPLLMUserProvidedClassificationRecipeColumn.OUTPUT_CLASS.name));
        if (desc.explainOutput) columns.explanation = output.cf.column(transmogrifier.transmogrify(NLPLLMUserProvidedClassificationRecipeColumn.EXPLANATION.name));
        columns.rawLLMOutput = output.cf.column(transmogrifier.transmogrify(NLPLLMUserProvidedClassificationRecipeColumn.LLM_RAW_OUTPUT.name));
        columns.errorMessage = output.cf.column(transmogrifier.transmogrify(NLPLLMUserProvidedClassificationRecipeColumn.LLM_ERROR_MSG.name));

        // The reporter and privileged clients are closed by try-with-resources even when reading
        // or emitting fails.
        try (RecipeLLMUsageReporter usageReporter = buildRecipeLLMUsageReporter();
             AuditPrivilegedClient auditClient = new AuditPrivilegedClient();
             LLMInteractionLoggingPrivilegedClient llmLoggingClient = new LLMInteractionLoggingPrivilegedClient();
             AgentOperationalMetricsPrivilegedClient metricsClient = new AgentOperationalMetricsPrivilegedClient()) {
            ProcessorOutput processorOutput = new ProcessorOutputToSIP(output.out);
            // enrichedLLMRef and plcStream must be set before the InputFeedThread is built,
            // because its constructor reads the promptDriven flag and passes plcStream to its base
            // class.
            try (CompletionRecipeLLMMeshClient meshClient = buildCompletionRecipeClient(null)) {
                enrichedLLMRef = meshClient.getEnrichedRef();
                plcStream = meshClient.completeQueriesAsyncStream(buildCompletionSettings());
                InputFeedThread ift = new InputFeedThread(output.cf, output.rf, possibleClasses);
                ift.start();
                // The feed thread produces queries while this thread consumes answers; an empty
                // Optional from fetchNextResponse ends the loop.
                while (true) {
                    logger.info("Fetching next response from PLCS");
                    Optional<CompletionRecipeLLMMeshClient.SimpleCompletionResponseOrErrorWithContext> o = plcStream.fetchNextResponse();
                    logger.info("Fetched response from PLCS");
                    if (!o.isPresent()) {
                        break;
                    }
                    Row outputRow = output.rf.row();
                    // The context is an untyped map of input column names to values; copying each
                    // entry into the same-named output column carries the input values through to
                    // the output row.
                    for (Map.Entry<String, String> e : (Set<Map.Entry<String, String>>) ((Map) o.get().context).entrySet()) {
                        // Put each input value inside a column with the same name
                        outputRow.put(output.cf.column(e.getKey()), e.getValue());
                    }

                    LLMClient.SimpleCompletionResponseOrError scr = o.get().scr;
                    // Usage is added for every response, failed ones included.
                    usageReporter.add(scr.totalUsage);

                    if (scr.ok) {
                        // A native predictedClass from the model wins; otherwise prompt-driven
                        // answers are decoded as JSON, and for other models the raw text itself
                        // becomes the class.
                        if (scr.predictedClass != null) {
                            outputRow.put(columns.outputClass, scr.predictedClass);
                        } else if (enrichedLLMRef.promptDriven) {
                            ClassificationClass possibleClass = null;

                            try {
                                // class_id is tried first; -1 is the prompt's "no match" answer
                                // and gives an empty prediction with the raw text kept, and an id
                                // at or past the class count leaves possibleClass null so
                                // class_name is tried next.
                                JsonObject jo = JSON.parse(scr.text, JsonObject.class);

                                if (jo.has("class_id")) {
                                    int classIdx = jo.get("class_id").getAsInt();

                                    if (classIdx == -1) {
                                        possibleClass = new ClassificationClass();
                                        possibleClass.name = "";
                                        outputRow.put(columns.rawLLMOutput, scr.text);
                                    } else if (classIdx < desc.possibleClasses.size()) {
                                        possibleClass = desc.possibleClasses.get(classIdx);
                                    }
                                }
                                // Name fallback, e.g. {"class_name":" SPORTS "} normalizes to
                                // "sports", finds index 0 and writes the declared spelling
                                // "Sports".
                                if (possibleClass == null && jo.has("class_name")) {
                                    int classIdx = getPossibleClassIdx(jo.get("class_name").getAsString(), possibleClasses);

                                    if (classIdx > -1) {
                                        possibleClass = desc.possibleClasses.get(classIdx);
                                    }
                                }

                                // An answer that matches no class gets an empty prediction, and
                                // the raw text is stored so it can be inspected.
                                if (possibleClass != null) {
                                    outputRow.put(columns.outputClass, possibleClass.name);
                                } else {
                                    outputRow.put(columns.outputClass, "");
                                    outputRow.put(columns.rawLLMOutput, scr.text);
                                }

                                // The explanation is written only when explanations are enabled
                                // and the answer contains the key.
                                if (desc.explainOutput && jo.has("explanation")) {
                                    outputRow.put(columns.explanation, jo.get("explanation").getAsString());
                                }
                            } catch (Exception e) {
                                int classIdx = getPossibleClassIdx(scr.text, possibleClasses);
                                if (classIdx > -1) {
                                    possibleClass = desc.possibleClasses.get(classIdx);
                                    outputRow.put(columns.outputClass, possibleClass.name);
                                } else {
                                    outputRow.put(columns.rawLLMOutput, scr.text);
                                }
                            }
                        } else {
                            // For models that are not prompt-driven and return no predictedClass,
                            // the text is used verbatim as the prediction.
                            outputRow.put(columns.outputClass, scr.text);
                        }
                    } else {
                        // A failed query still produces an emitted row carrying the error message,
                        // and it also raises a job warning.
                        outputRow.put(columns.errorMessage, scr.errorMessage);
                        activity.warnContext.addWarning(WarningsContext.WarningType.LLM_QUERY_ERROR, scr.errorMessage, logger);
                    }
                    processorOutput.emitRow(outputRow);
                    // The audit, interaction-log and metrics events are sent per response only
                    // when the mesh client says these steps must run on the client side.
                    if (meshClient.needsPostCompletionActionsOnClientSide()) {
                        LLMAuditHelper.emitLLMCompletionAuditFromJobIfNeeded(
                                authCtx,
                                auditClient,
                                enrichedLLMRef,
                                meshClient.getConnection(),
                                o.get().completionQuery,
                                scr);

                        LLMInteractionLoggingHelper.emitLLMInteractionLogFromJobIfNeeded(
                                authCtx,
                                llmLoggingClient,
                                recipe.getProjectKey(),
                                enrichedLLMRef,
                                o.get().completionQuery,
                                scr
                        );

                        AgentOperationalMetricsHelper.emitFromJobIfNeeded(
                                metricsClient,
                                recipe.getProjectKey(),
                                enrichedLLMRef,
                                scr
                        );
                    }
                }
                logger.info("Terminated");
                // The end of output is signalled before joining the feed thread; a feed failure is
                // then rethrown as an IOException, after all responses that were fetched have
                // already been written.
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
     * Validates and normalizes the classes first, so it throws on duplicate or blank class names.
     */
    public static PromptDef getPrompt(NLPLLMUserProvidedClassificationRecipePayloadParams desc) {
        return getPrompt(desc, getPossibleClasses(desc));
    }

    /**
     * The prefix lists every class as JSON with its id, e.g. classes "Sports" and "News" become
     * {"class_name":"Sports","class_id":0}, {"class_name":"News","class_id":1}. The ids come from
     * the normalized list and the names keep their declared spelling. The prefix then states the
     * -1 no-match rule and the answer format, which includes an explanation field only when
     * explainOutput is set.
     */
    public static PromptDef getPrompt(NLPLLMUserProvidedClassificationRecipePayloadParams desc, List<String> possibleClasses) {
        PromptDef prompt = PromptDef.forRecipe();

        prompt.structuredPromptPrefix = "You are a helpful assistant that classifies the following text into one of these classes ";
        if (desc.outputDescription != null) {
            prompt.structuredPromptPrefix += "(" + desc.outputDescription + ")";
        }
        prompt.structuredPromptPrefix += ": ";
        prompt.structuredPromptPrefix += desc.possibleClasses.stream().map(
                possibleClass -> generateOutput(possibleClass.name, getPossibleClassIdx(possibleClass.name, possibleClasses), null)
            ).collect(Collectors.joining(", "));

        prompt.structuredPromptPrefix += "\n\n";
        prompt.structuredPromptPrefix += "No other classes are allowed. If you think no classes are a proper match for the text, predict an empty string (\"\") for the class_name, and -1 for the class_id\n";
        if (desc.explainOutput) {
            prompt.structuredPromptPrefix += "You must classify the document into exactly one of the listed classes above and give a very short explanation. Answer using only this JSON format:\n";
            prompt.structuredPromptPrefix += "{\"explanation\": \"<short explanation>\", \"class_name\": \"<predicted class_name>\", \"class_id\": <predicted class_id>}\n\n";
        } else {
            prompt.structuredPromptPrefix += "You must classify the document into exactly one of the listed classes above. Answer using only this JSON format:\n";
            prompt.structuredPromptPrefix += "{\"class_name\": \"<predicted class_name>\", \"class_id\": <predicted class_id>}\n\n";
        }

        PromptStudio.PromptTemplateInput pti;
        // A single template input, named "text to classify", is bound to the configured input
        // column.
        pti = new PromptStudio.PromptTemplateInput();pti.name = "text to classify"; pti.datasetColumnName = desc.inputColumn; prompt.getInputs().add(pti);

        // Examples whose outputClass matches no declared class after normalization are dropped;
        // each kept example gets an expected answer in the same JSON format as the prompt, with
        // the explanation included only when explanations are enabled.
        if (desc.explainOutput) {
            prompt.structuredPromptExamples = desc.examples.stream()
                .filter(ie -> getPossibleClassIdx(ie.outputClass, possibleClasses) != -1)
                .map(ie -> PromptStudio.StructuredPromptTemplateExample.newSingleInput(ie.input, generateOutput(ie.outputClass, getPossibleClassIdx(ie.outputClass, possibleClasses), ie.explanation)))
                .collect(Collectors.toList());
        } else {
            prompt.structuredPromptExamples = desc.examples.stream()
                .filter(ie -> getPossibleClassIdx(ie.outputClass, possibleClasses) != -1)
                .map(ie -> PromptStudio.StructuredPromptTemplateExample.newSingleInput(ie.input, generateOutput(ie.outputClass, getPossibleClassIdx(ie.outputClass, possibleClasses), null)))
                .collect(Collectors.toList());
        }

        return prompt;
    }

    /**
     * Supplies buildCompletionQuery to the base feed thread; it reads desc, enrichedLLMRef and the
     * prompt from the enclosing runner.
     */
    private class InputFeedThread extends NLPRecipeParallelRunInputFeedThread {
        private PromptExpander promptExpander;

        InputFeedThread(ColumnFactory cf, RowFactory rf, List<String> possibleClasses) throws IOException {
            super(NLPLLMUserProvidedClassificationRecipeRunner.this.authCtx, NLPLLMUserProvidedClassificationRecipeRunner.this.recipe, NLPLLMUserProvidedClassificationRecipeRunner.this.activity, NLPLLMUserProvidedClassificationRecipeRunner.this.plcStream, cf, rf);
            // The expander is created only for prompt-driven models; leaving it null selects the
            // raw-text path in buildCompletionQuery.
            if (NLPLLMUserProvidedClassificationRecipeRunner.this.enrichedLLMRef.promptDriven) {
                promptExpander = new PromptExpander(NLPLLMUserProvidedClassificationRecipeRunner.this.enrichedLLMRef, getPrompt(NLPLLMUserProvidedClassificationRecipeRunner.this.desc, possibleClasses), NLPLLMUserProvidedClassificationRecipeRunner.this.recipe.getProjectKey());
            }
        }

        @Override
        public LLMClient.SingleCompletionQuery buildCompletionQuery(Row row) {
            if (promptExpander != null) {
                return promptExpander.expand(cf, row);
            }

            // Without a prompt, the input column value goes out as a single user message, and the
            // class labels travel in the completion settings instead.
            String v = row.get(cf.column(NLPLLMUserProvidedClassificationRecipeRunner.this.desc.inputColumn));
            LLMClient.SingleCompletionQuery cq = new LLMClient.SingleCompletionQuery();
            cq.messages.add(new LLMClient.ChatMessage("user", v));
            return cq;
        }
    }

    /**
     * Class labels are sent only to models that are not prompt-driven, because prompt-driven
     * models receive the classes in the prompt text; the hypothesis template is added only when
     * the model requires one, and sanitizing it may throw.
     */
    private LLMClient.CompletionSettings buildCompletionSettings() {
        LLMClient.CompletionSettings cs = new LLMClient.CompletionSettings();
        if (!enrichedLLMRef.promptDriven) {
            cs.classLabels = desc.possibleClasses
                .stream()
                    .map(pc -> pc.name)
                    .collect(Collectors.toList());
        }
        if (enrichedLLMRef.customClassificationRequiresHypothesisTemplate) {
            cs.hypothesisTemplate = sanitizeHypothesisTemplate(desc.hypothesisTemplate);
        }
        return cs;
    }

    /**
     * {class} is replaced by {}, and the regex then allows at most 300 units, each being a
     * character other than "{" or a "{}" pair. For example, "This text is about {class}." becomes
     * "This text is about {}." and passes. "About {label}" and any template longer than 300 units
     * are rejected.
     */
    public static String sanitizeHypothesisTemplate(String template) {
        template = template.replace("{class}", "{}");
        if (!template.matches("^(?:[^{]|\\{\\}){0,300}$")) {
            throw new IllegalArgumentException("Invalid hypothesis template, it should be a sentence containing the {class} placeholder.");
        }

        return template;
    }

    static DKULogger logger = DKULogger.getLogger("dku.recipes.nlp.classification");
}

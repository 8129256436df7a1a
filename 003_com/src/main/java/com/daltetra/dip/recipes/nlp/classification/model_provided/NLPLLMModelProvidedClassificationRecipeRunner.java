/*
 * Runs an LLM text-classification recipe: it reads the payload, checks it, resolves the output
 * columns, then consumes a stream of completion responses while an InputFeedThread builds one
 * completion query per input row and pushes it into that same stream. Each response becomes
 * exactly one output row holding the context values, plus either the parsed classification or an
 * error message. How a response is parsed depends on whether the LLM is prompt-driven and on the
 * output mode. setPayload must run before run(), and run() must set enrichedLLMRef and plcStream
 * before building the feed thread, because the thread's constructor reads both. The static prompt
 * builders supply the few-shot sentiment and emotion prompts used for prompt-driven LLMs.
 */
package com.daltetra.dip.recipes.nlp.classification.model_provided;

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
import com.daltetra.dip.utils.ExceptionUtils;
import com.daltetra.dip.utils.JSON;
import com.daltetra.dip.utils.StringTransmogrifier;
import com.daltetra.dip.warnings.WarningsContext;
import com.google.common.collect.Lists;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.io.IOException;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;
import java.util.stream.Collectors;

import org.apache.commons.lang3.StringUtils;

public class NLPLLMModelProvidedClassificationRecipeRunner extends NLPLLMRecipeRunnerBase {
    /**
     * Parsed once in setPayload. run(), the static prompt builders (through the thread) and
     * InputFeedThread all read it afterwards, so it must be set before run() starts.
     */
    private NLPLLMModelProvidedClassificationRecipePayloadParams desc;

    /**
     * The four output column handles are resolved at the start of run() and written by the
     * response loop; the classification and its score go in the first two.
     */
    private Column outputClazzCD;
    private Column outputScoreCD;
    /**
     * Raw LLM output is written only when a successful response fails to parse, so the unexpected
     * text can be inspected.
     */
    private Column rawLLMOutputCD;
    /**
     * Holds either the transport error of a failed completion or the parse error of a malformed
     * successful one.
     */
    private Column errorMessageCD;

    public NLPLLMModelProvidedClassificationRecipeRunner(JobActivity activity) {
        super(activity);
    }

    @Override
    public void setPayload(String payload) {
        // The LLM id goes to the base class right away, so base-class helpers such as
        // buildCompletionRecipeClient can use it later in run().
        this.desc = JSON.parse(payload, NLPLLMModelProvidedClassificationRecipePayloadParams.class);
        setLlmId(desc.llmId);
    }

    @Override
    public void run() throws Exception {
        logger.info("Classification recipe API runner started");

        // Both checks fail fast, before any output column is resolved or any client or thread is
        // opened.
        if (StringUtils.isBlank(desc.llmId)) {
            throw new IllegalArgumentException("No LLM was specified");
        }
        if (StringUtils.isBlank(desc.inputColumn)) {
            throw new IllegalArgumentException("No input column was specified");
        }
        // Only the first output of the "main" role is used; every row produced below is written to
        // it.
        AbstractInitializedRunner.Output output = this.outputs.get("main").get(0);
        StringTransmogrifier transmogrifier = getOutputColTransmogrifier();
        // Each enum column name goes through the same output transmogrifier, so the lookup uses
        // the transformed name and not the raw enum name.
        outputClazzCD = output.cf.column(transmogrifier.transmogrify(NLPLLMModelProvidedClassificationRecipeSchemaComputer.NLPLLMModelProvidedClassificationRecipeColumn.OUTPUT.name));
        outputScoreCD = output.cf.column(transmogrifier.transmogrify(NLPLLMModelProvidedClassificationRecipeSchemaComputer.NLPLLMModelProvidedClassificationRecipeColumn.OUTPUT_SCORE.name));
        rawLLMOutputCD = output.cf.column(transmogrifier.transmogrify(NLPLLMModelProvidedClassificationRecipeSchemaComputer.NLPLLMModelProvidedClassificationRecipeColumn.LLM_RAW_OUTPUT.name));
        errorMessageCD = output.cf.column(transmogrifier.transmogrify(NLPLLMModelProvidedClassificationRecipeSchemaComputer.NLPLLMModelProvidedClassificationRecipeColumn.LLM_ERROR_MSG.name));

        // Try-with-resources closes the usage reporter and the three clients once the response
        // loop and the feed-thread join have finished, even on an exception.
        try (
            RecipeLLMUsageReporter usageReporter = buildRecipeLLMUsageReporter();
            AuditPrivilegedClient auditClient = new AuditPrivilegedClient();
            LLMInteractionLoggingPrivilegedClient llmLoggingClient = new LLMInteractionLoggingPrivilegedClient();
            AgentOperationalMetricsPrivilegedClient metricsClient = new AgentOperationalMetricsPrivilegedClient();
        ) {
            ProcessorOutput processorOutput = new ProcessorOutputToSIP(output.out);

            // The inner try closes the mesh client before the outer clients are closed.
            try(CompletionRecipeLLMMeshClient meshClient = buildCompletionRecipeClient(null)) {
                // Assigned before the feed thread is built. Its constructor and
                // buildCompletionSettings read promptDriven and the capability flags from this
                // reference.
                enrichedLLMRef = meshClient.getEnrichedRef();
                // The stream must exist before InputFeedThread is constructed, because the thread
                // gets plcStream through its super constructor and feeds queries into it.
                this.plcStream = meshClient.completeQueriesAsyncStream(buildCompletionSettings());
                InputFeedThread ift = new InputFeedThread(output.cf, output.rf);
                // From here the feed thread produces queries while this thread consumes responses
                // at the same time, so output rows follow the order in which responses arrive.
                ift.start();
                while (true) {
                    logger.info("Fetching next response from PLCS");
                    // This call blocks until a response is ready. An empty Optional means the
                    // stream is exhausted and ends the loop.
                    Optional<CompletionRecipeLLMMeshClient.SimpleCompletionResponseOrErrorWithContext> o = plcStream.fetchNextResponse();
                    logger.info("Fetched response from PLCS");
                    if (!o.isPresent()) {
                        break;
                    }
                    Row outputRow = output.rf.row();
                    // Every context entry is copied into a column with the same name, so each
                    // output row carries the values that came with its query. The map is cast
                    // unchecked to String values.
                    for (Map.Entry<String, String> e : ((Map<String, String>) o.get().context).entrySet()) {
                        outputRow.put(output.cf.column(e.getKey()), e.getValue());
                    }
                    LLMClient.SimpleCompletionResponseOrError scr = o.get().scr;
                    // Usage is counted for every response, whether it succeeded or failed.
                    usageReporter.add(scr.totalUsage);
                    if (scr.ok) {
                        try {
                            if (this.enrichedLLMRef.promptDriven) {
                                // Prompt-driven ALL mode expects a flat JSON object of grade
                                // strings. For example {"positive":"quite","negative":"not at
                                // all"} is stored in the output column as that same map,
                                // re-serialized with key order kept by the LinkedHashMap.
                                if (LLMClient.CompletionSettings.ClassificationOutputMode.ALL.equals(desc.outputMode)) {
                                    JsonObject jo = JSON.parse(scr.text, JsonObject.class);
                                    if (jo == null) {
                                        throw new IOException("Failed to parse JSON dict from LLM response");
                                    }
                                    Map<String, String> dict = new LinkedHashMap<>();
                                    for (Map.Entry<String, JsonElement> elt : jo.entrySet()) {
                                        // Any nested object or array makes the whole response
                                        // count as malformed; the catch below turns this into an
                                        // error row.
                                        if (!elt.getValue().isJsonPrimitive()) {
                                            // LLM response was malformed
                                            throw new IOException("Unexpected LLM response shape");
                                        }
                                        dict.put(elt.getKey(), elt.getValue().getAsString());
                                    }
                                    outputRow.put(outputClazzCD, JSON.json(dict));
                                } else {
                                    // For other prompt-driven modes (FIRST, MOST_RELEVANT) the
                                    // model's text is stored verbatim, e.g. "negative" or
                                    // "gratitude, desire".
                                    outputRow.put(outputClazzCD, scr.text);
                                }
                            } else {
                                // Of the non-prompt-driven LLMs, only local Hugging Face
                                // transformers are accepted. Any other type causes an error row
                                // for each response, not an abort.
                                if (!LLMStructuredRef.LLMType.HUGGINGFACE_TRANSFORMER_LOCAL.equals(this.enrichedLLMRef.type)) {
                                    throw new IllegalArgumentException("Do not know how to handle output of LLM: " + this.enrichedLLMRef.id
                                        + " for task " + desc.task);
                                }
                                if (LLMClient.CompletionSettings.ClassificationOutputMode.ALL.equals(desc.outputMode)) {
                                    logger.info("Raw LLM answer: " + scr.text);
                                    JsonObject jo = JSON.parse(scr.text, JsonObject.class);
                                    if (jo == null) {
                                        throw new IOException("Failed to parse JSON dict from LLM response");
                                    }
                                    // Native ALL mode expects numeric class probabilities.
                                    // getAsDouble throws on a non-numeric string, and the catch
                                    // below handles that.
                                    Map<String, Double> probas = new LinkedHashMap<>();
                                    for (Map.Entry<String, JsonElement> elt : jo.entrySet()) {
                                        if (!elt.getValue().isJsonPrimitive()) {
                                            // LLM response was malformed
                                            throw new IOException("Unexpected LLM response shape");
                                        }
                                        double p = elt.getValue().getAsDouble();
                                        probas.put(elt.getKey(), p);
                                    }
                                    // Entries are re-sorted by descending probability into a
                                    // LinkedHashMap so that order survives serialization. For
                                    // example {"neg":0.1,"pos":0.7,"neu":0.2} becomes
                                    // {"pos":0.7,"neu":0.2,"neg":0.1}. The merge function never
                                    // runs because the source keys are already unique.
                                    probas = probas.entrySet()
                                            .stream()
                                            .sorted(Map.Entry.comparingByValue((v1, v2) -> v2.compareTo(v1)))
                                            .collect(
                                                    Collectors.toMap(Map.Entry::getKey, Map.Entry::getValue,
                                                            (e1, e2) -> e1, LinkedHashMap::new));
                                    outputRow.put(outputClazzCD, JSON.json(probas));
                                } else {
                                    // Other native modes expect {"label":...,"score":...}. A
                                    // missing key makes jo.get return null, and the resulting
                                    // NullPointerException is caught below. The score is stored as
                                    // a string.
                                    JsonObject jo = JSON.parse(scr.text, JsonObject.class);
                                    if (jo == null) {
                                        throw new IOException("Failed to parse JSON dict from LLM response");
                                    }
                                    outputRow.put(outputClazzCD, jo.get("label").getAsString());
                                    outputRow.put(outputScoreCD, jo.get("score").getAsString());
                                }
                            }
                        } catch (Exception e) {
                            // Any parse failure keeps the raw text and records a prefixed error
                            // message plus a job warning. The row is still emitted below.
                            outputRow.put(rawLLMOutputCD, scr.text);
                            String errorMessage = "LLM response did not match expectation:" + ExceptionUtils.getMessageWithCauses(e);
                            outputRow.put(errorMessageCD, errorMessage);
                            activity.warnContext.addWarning(WarningsContext.WarningType.LLM_QUERY_ERROR, errorMessage, logger);
                        }
                    } else {
                        // For a failed completion only the error message is set; the
                        // classification columns stay empty.
                        outputRow.put(errorMessageCD, scr.errorMessage);
                        activity.warnContext.addWarning(WarningsContext.WarningType.LLM_QUERY_ERROR, scr.errorMessage, logger);
                    }
                    // Exactly one row is emitted per response, whether it succeeded or failed.
                    processorOutput.emitRow(outputRow);
                    // Audit, interaction logging and operational metrics are sent from here only
                    // when the mesh client says post-completion actions belong on the client side.
                    if (meshClient.needsPostCompletionActionsOnClientSide()) {
                        LLMAuditHelper.emitLLMCompletionAuditFromJobIfNeeded(authCtx, auditClient, enrichedLLMRef, meshClient.getConnection(), o.get().completionQuery, scr);
                        LLMInteractionLoggingHelper.emitLLMInteractionLogFromJobIfNeeded(authCtx, llmLoggingClient, recipe.getProjectKey(), enrichedLLMRef, o.get().completionQuery, scr);
                        AgentOperationalMetricsHelper.emitFromJobIfNeeded(metricsClient, recipe.getProjectKey(), enrichedLLMRef, scr);
                    }
                }
                logger.info("Terminated");
                // The output is closed before joining the feed thread. A feed failure is therefore
                // reported only after every row received so far has been emitted.
                processorOutput.lastRowEmitted();
                ift.join();
                // An exception stored by the feed thread is rethrown here wrapped, so a failed
                // input read fails the job instead of giving a silently short output.
                if (ift.getException() != null) {
                    throw new IOException("Input feeding failed", ift.getException());
                }
                // Called last, only after the stream has ended and the feed thread has finished
                // without a stored exception.
                handleCRU(meshClient);
            }
        }
    }

    /**
     * Builds the few-shot sentiment prompt. The single template input "text to classify" is bound
     * to the recipe's input column. The result depends on language and output mode: only en and fr
     * are handled, and for each only ALL and FIRST. Every other combination throws
     * IllegalArgumentException.
     */
    public static PromptDef getSentimentAnalysisPrompt(NLPLLMModelProvidedClassificationRecipePayloadParams desc) {
        PromptDef prompt = PromptDef.forRecipe();

        PromptStudio.PromptTemplateInput pti = new PromptStudio.PromptTemplateInput();
        pti.name = "text to classify";
        pti.datasetColumnName = desc.inputColumn;
        prompt.getInputs().add(pti);
        // A null language defaults to English. A null outputMode would make the inner enum switch
        // throw a NullPointerException.
        String lang = desc.lang == null ? "en" : desc.lang;
        // Lower-casing with Locale.ENGLISH makes "EN" and "en" match whatever the JVM default
        // locale is.
        switch (lang.toLowerCase(Locale.ENGLISH)) {
        case "en":
            switch (desc.outputMode) {
                case ALL:
                    // This prompt asks for grade words, not numbers. That matches the
                    // prompt-driven ALL branch of run(), which keeps JSON values as strings.
                    prompt.structuredPromptPrefix =
                        "You are a helpful assistant that analyzes sentiment in the following text. "
                                + "You must answer a JSON object, with 3 keys: positive, neutral, negative."
                                + "The value for each key must be the intensity of the sentiment, among these five grades only: "
                                + "overwhelmingly, very much, quite, not much, not at all.";
                    // A single example shows the exact JSON shape with all three keys expected.
                    prompt.structuredPromptExamples = Lists.newArrayList(
                            PromptStudio.StructuredPromptTemplateExample.newSingleInput(
                                    "It was really bad, I could not stand it",
                                    "{\"negative\": \"overwhelmingly\", \"positive\": \"not much\", \"neutral\": \"not at all\"}")
                    );
                    return prompt;
                case FIRST:
                    prompt.structuredPromptPrefix =
                        "You are a helpful assistant that analyzes sentiment in the following text. "
                            + "You must answer either 'positive', 'negative' or 'neutral'. You must not answer anything else.\n";
                    // One example per label, so the model sees every allowed answer once.
                    prompt.structuredPromptExamples = Lists.newArrayList(
                            PromptStudio.StructuredPromptTemplateExample.newSingleInput(
                                    "It was really bad, I could not stand it",
                                    "negative"),
                            PromptStudio.StructuredPromptTemplateExample.newSingleInput(
                                    "I am in love with this work",
                                    "positive"),
                            PromptStudio.StructuredPromptTemplateExample.newSingleInput(
                                    "The Eiffel Tower is 320 meters high",
                                    "neutral")
                    );
                    return prompt;
                // Every inner case either returns or throws, so control never falls through from
                // the "en" case into "fr".
                default:
                    throw new IllegalArgumentException("Sentiment analysis cannot be used with the output mode "
                            + desc.outputMode);
            }
        // The French prompts keep the English label keys (positive, neutral, negative), so the
        // parsed output uses the same keys in both languages.
        case "fr":
            switch (desc.outputMode) {
                case ALL:
                    prompt.structuredPromptPrefix =
                            "Tu es un assistant qui analyse le sentiment du texte suivant. "
                                    + "Tu dois répondre un dictionnaire JSON contenant 3 clés: positive, neutral, negative."
                                    + "La valeur de chaque clé doit être l'intensité de ce sentiment, uniquement parmis "
                                    + "l'échelle suivante: extrêmement, beaucoup, un peu, pas beaucoup, pas du tout";
                    prompt.structuredPromptExamples = Lists.newArrayList(
                            PromptStudio.StructuredPromptTemplateExample.newSingleInput(
                                    "C'était vraiment nul, je ne pouvais pas le supporter",
                                    "{\"negative\": \"extrêmement\", \"positive\": \"pas beaucoup\", \"neutral\": \"pas du tout\"}")
                    );
                    return prompt;
                case FIRST:
                    prompt.structuredPromptPrefix =
                            "Tu es un assistant qui analyse le sentiment du texte suivant. "
                                    + "Tu dois répondre soit 'positive', 'neutral' ou 'negative'. Ne réponds rien d'autre.\n";
                    prompt.structuredPromptExamples = Lists.newArrayList(
                            PromptStudio.StructuredPromptTemplateExample.newSingleInput(
                                    "C'était vraiment nul, je ne pouvais pas le supporter",
                                    "negative"),
                            PromptStudio.StructuredPromptTemplateExample.newSingleInput(
                                    "J'adore ce travail",
                                    "positive"),
                            PromptStudio.StructuredPromptTemplateExample.newSingleInput(
                                    "La Tour Eiffel mesure 320 mètres",
                                    "neutral")
                    );
                    return prompt;
                default:
                    throw new IllegalArgumentException("Sentiment analysis cannot be used with the output mode "
                            + desc.outputMode);
            }
        default:
            throw new IllegalArgumentException("Unhandled language: " + lang);
        }
    }

    /**
     * The 28 labels below are joined with ", " into each English prompt through %s. The ALL
     * examples list every one of them as a key.
     */
    public static PromptDef getEmotionAnalysisPrompt(NLPLLMModelProvidedClassificationRecipePayloadParams desc) {
        List<String> emotions = Lists.newArrayList("disappointment", "sadness", "annoyance", "neutral", "disapproval",
                "realization", "nervousness", "approval", "joy", "anger", "embarrassment", "caring", "remorse",
                "disgust", "grief", "confusion", "relief", "desire", "admiration", "optimism", "fear", "love",
                "excitement", "curiosity", "amusement", "surprise", "gratitude", "pride");
        PromptDef prompt = PromptDef.forRecipe();

        PromptStudio.PromptTemplateInput pti = new PromptStudio.PromptTemplateInput();
        // The template input is named "text" here, unlike the sentiment prompt. Both are bound to
        // the recipe's input column.
        pti.name = "text";
        pti.datasetColumnName = desc.inputColumn;
        prompt.getInputs().add(pti);
        String lang = desc.lang == null ? "en" : desc.lang;
        switch (lang.toLowerCase(Locale.ENGLISH)) {
            case "en":
                switch (desc.outputMode) {
                    case ALL:
                        // ALL asks for one grade per emotion, and run() stores the result as a
                        // string map. Both examples show the full 28-key object in the expected
                        // shape.
                        prompt.structuredPromptPrefix =
                                String.format("You are a helpful assistant that detects which emotions are expressed in the following text. "
                                        + "The possible emotions are: %s. 'neutral' is the default if no other specific emotion can be observed. "
                                        + "You must answer with a JSON object containing "
                                        + " one key for each of the previously listed emotions. The value for each key must be the intensity of the emotion/how well "
                                        + "it describes the overall tone of the text, among these five grades only: "
                                        + "overwhelmingly, very much, quite, not much, not at all. You must not answer with anything else.", String.join(", ", emotions));
                        prompt.structuredPromptExamples = Lists.newArrayList(
                                PromptStudio.StructuredPromptTemplateExample.newSingleInput(
                                        "I appreciate it, that's good to know. I hope I'll have to apply that knowledge one day",
                                        "{\"gratitude\": \"overwhelmingly\", \"desire\": \"overwhelmingly\", \"admiration\": \"not much\", \"optimism\": \"not much\", "
                                                + "\"approval\": \"not at all\", \"caring\": \"not at all\","
                                                + "\"joy\": \"not at all\", \"love\": \"not at all\", \"excitement\": \"not at all\", \"pride\": \"not at all\", "
                                                + "\"neutral\": \"not at all\", \"disapproval\": \"not at all\","
                                                + "\"realization\": \"not at all\", \"curiosity\": \"not at all\", \"disappointment\": \"not at all\", "
                                                + "\"surprise\": \"not at all\", \"annoyance\": \"not at all\","
                                                + "\"remorse\": \"not at all\", \"confusion\": \"not at all\", \"relief\": \"not at all\", \"amusement\": \"not at all\", "
                                                + "\"anger\": \"not at all\", \"sadness\": \"not at all\","
                                                + "\"fear\": \"not at all\", \"disgust\": \"not at all\", \"grief\": \"not at all\", \"nervousness\": \"not at all\", "
                                                + "\"embarrassment\": \"not at all\"}"
                                ),
                                PromptStudio.StructuredPromptTemplateExample.newSingleInput(
                                        "I have a deep seeded hatred for close-minded people too.",
                                        "{\"anger\": \"very much\", \"annoyance\": \"quite\", \"disgust\": \"not much\", \"disapproval\": \"not much\", "
                                                + "\"neutral\":  \"not at all\", \"approval\": \"not at all\","
                                                + "\"sadness\": \"not at all\", \"disappointment\": \"not at all\", \"caring\": \"not at all\", "
                                                + "\"admiration\": \"not at all\", \"realization\": \"not at all\","
                                                + "\"curiosity\": \"not at all\", \"fear\": \"not at all\", \"confusion\": \"not at all\", \"optimism\": \"not at all\", "
                                                + "\"love\": \"not at all\", \"gratitude\": \"not at all\","
                                                + "\"embarrassment\": \"not at all\", \"desire\": \"not at all\", \"remorse\": \"not at all\", "
                                                + "\"excitement\": \"not at all\", \"joy\": \"not at all\", \"grief\": \"not at all\","
                                                + "\"amusement\": \"not at all\", \"surprise\": \"not at all\", \"pride\": \"not at all\", "
                                                + "\"nervousness\": \"not at all\", \"relief\": \"not at all\"}"
                                )
                        );
                        return prompt;
                    // FIRST asks for a single label; run() stores the reply as-is in the
                    // classification column.
                    case FIRST:
                        prompt.structuredPromptPrefix =
                                String.format("You are a helpful assistant that detects which emotions are expressed in the following text. "
                                        + "The possible emotions are: %s. 'neutral' is the default if no other specific emotion can be observed. You must answer with the one emotion that is expressed the most. "
                                        + "The emotion should properly describe the overall tone of the text. You must not answer with anything else.", String.join(", ", emotions));
                        prompt.structuredPromptExamples = Lists.newArrayList(
                                PromptStudio.StructuredPromptTemplateExample.newSingleInput(
                                        "I have a deep seeded hatred for close-minded people too.",
                                        "anger"),
                                PromptStudio.StructuredPromptTemplateExample.newSingleInput(
                                        "I appreciate it, that's good to know. I hope I'll have to apply that knowledge one day",
                                        "gratitude"),
                                PromptStudio.StructuredPromptTemplateExample.newSingleInput(
                                        "I am not having a great day.",
                                        "sadness")
                        );
                        return prompt;
                    // MOST_RELEVANT asks for a comma-and-space separated list in decreasing
                    // intensity. run() does not split it and stores the whole string, e.g.
                    // "sadness, disappointment".
                    case MOST_RELEVANT:
                        prompt.structuredPromptPrefix =
                                String.format("You are a helpful assistant that detects which emotions are expressed in the following text. "
                                        + "The possible emotions are: %s. 'neutral' is the default if no other specific emotion can be observed. You must answer with the emotions (one or more) that are expressed the most, in decreasing intensity. "
                                        + "You should separate each emotion by a comma and a blank space. These emotions should properly describe the overall tone of the text. You must not answer with anything else.", String.join(", ", emotions));
                        prompt.structuredPromptExamples = Lists.newArrayList(
                                PromptStudio.StructuredPromptTemplateExample.newSingleInput(
                                        "I have a deep seeded hatred for close-minded people too.",
                                        "anger"),
                                PromptStudio.StructuredPromptTemplateExample.newSingleInput(
                                        "I appreciate it, that's good to know. I hope I'll have to apply that knowledge one day",
                                        "gratitude, desire"),
                                PromptStudio.StructuredPromptTemplateExample.newSingleInput(
                                        "I am not having a great day.",
                                        "sadness, disappointment")
                        );
                        return prompt;
                    // Other output modes throw for emotion analysis, as they do for sentiment.
                    default:
                        throw new IllegalArgumentException("Emotion analysis cannot be used with the output mode "
                                + desc.outputMode);
                }
            case "fr":
                return prompt;
            default:
                throw new IllegalArgumentException("Unhandled language: " + lang);
        }
    }

    /**
     * Query builder for the feed thread. As an inner class it reads the runner's desc,
     * enrichedLLMRef, plcStream and recipe, so it may only be built after run() has assigned them.
     * Its constructor picks between a prompt template and a plain text query.
     */
    private class InputFeedThread extends NLPRecipeParallelRunInputFeedThread {
        private PromptExpander promptExpander;
       InputFeedThread(ColumnFactory cf, RowFactory rf) throws IOException {
            super(authCtx, recipe, activity, plcStream, cf, rf);
           // A task that matches no case leaves promptExpander null, so plain text queries are
           // built.
           switch (desc.task) {
               case SENTIMENT_ANALYSIS:
                   // Prompt-driven LLMs get the built-in template. Native ones send the raw text,
                   // and a model not flagged as capable only triggers a warning, not an error.
                   if (enrichedLLMRef.promptDriven) {
                       promptExpander = new PromptExpander(enrichedLLMRef,
                               getSentimentAnalysisPrompt(desc),
                               recipe.getProjectKey());
                   } else if (!enrichedLLMRef.canDoNativeSentimentAnalysis) {
                       logger.warn("This LLM is not designed to do sentiment analysis. Results may not match expectations");
                   }
                   break;
               case EMOTION_ANALYSIS:
                   if (enrichedLLMRef.promptDriven) {
                       promptExpander = new PromptExpander(enrichedLLMRef,
                               getEmotionAnalysisPrompt(desc),
                               recipe.getProjectKey());
                   } else if (!enrichedLLMRef.canDoNativeEmotionAnalysis) {
                       logger.warn("This LLM is not designed to do emotion analysis. Results may not match expectations");
                   }
                   break;
               // The OTHER task has no built-in prompt, so a prompt-driven LLM has nothing to send
               // and is rejected. A native LLM goes on with plain text queries.
               case OTHER:
                   if (enrichedLLMRef.promptDriven) {
                       throw new IllegalArgumentException("The LLM that you selected requires specific instructions for each task. "
                               + "It can thus not be used for 'Other' classification. "
                               + "Please either choose a specialized LLM or use the Prompt recipe instead, providing your own instructions");
                   }
                   break;
           }
        }

        /**
         * Called by the base feed thread once per input row. With a template the row is expanded
         * into the prompt; without one the input column value is sent as a single user message.
         */
        @Override
        public LLMClient.SingleCompletionQuery buildCompletionQuery(Row row) {
            if (promptExpander != null) {
                return promptExpander.expand(cf, row);
            }
            // The input column is looked up by its raw name from desc.
            String v = row.get(cf.column(desc.inputColumn));
            LLMClient.SingleCompletionQuery cq = new LLMClient.SingleCompletionQuery();
            cq.messages.add(new LLMClient.ChatMessage("user", v));
            return cq;
        }
    }

    /**
     * The output mode is passed in the completion settings only for native LLMs. For prompt-driven
     * LLMs the mode is instead carried by the prompt text chosen in the builders above.
     */
    private LLMClient.CompletionSettings buildCompletionSettings() {
        LLMClient.CompletionSettings cs = new LLMClient.CompletionSettings();
        if (!enrichedLLMRef.promptDriven) {
            cs.textClassificationOutputMode = desc.outputMode;
        }
        return cs;
    }
    /**
     * Static, so it is shared by every runner instance, the inner feed thread and the static
     * prompt builders.
     */
    static DKULogger logger = DKULogger.getLogger("dku.recipes.nlp.builtin_classes_classification");
}

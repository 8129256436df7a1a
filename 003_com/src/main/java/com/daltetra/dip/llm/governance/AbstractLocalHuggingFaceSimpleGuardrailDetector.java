/*
 * Runs text from completion, embedding and image-generation queries, and from completion
 * responses, through a local classification model reached via an LLM client, then hands the single
 * result to a subclass that decides whether to reject. initLLMClient must run before any process
 * method or close, because the check path and close use the client and audit reporter it sets.
 * When the model fails with a tensor-size mismatch, which happens when the text is too long for
 * it, the text is split at spaces into chunks and each chunk is checked again, recursively.
 * Subclasses supply the decision and the exception type for the query or response stage.
 */
package com.daltetra.dip.llm.governance;

import com.daltetra.dip.connections.HuggingFaceLocalConnection;
import com.daltetra.dip.llm.LLMStructuredRef;
import com.daltetra.dip.llm.online.LLMClient;
import com.daltetra.dip.llm.online.LLMClient.ChatMessage;
import com.daltetra.dip.llm.online.LLMClient.CompletionSettings;
import com.daltetra.dip.llm.online.LLMClient.EmbeddingQuery;
import com.daltetra.dip.llm.online.LLMClient.ImageGenerationQuery;
import com.daltetra.dip.llm.online.LLMClient.LLMMeshTraceSpan;
import com.daltetra.dip.llm.online.LLMClient.SimpleCompletionResponse;
import com.daltetra.dip.llm.online.LLMClient.SimpleCompletionResponseOrError;
import com.daltetra.dip.llm.online.LLMClient.SingleCompletionQuery;
import com.daltetra.dip.llm.online.LLMClientFactory;
import com.daltetra.dip.llm.online.LLMTracingUtils;
import com.daltetra.dip.security.AuthCtx;
import com.daltetra.dip.server.SpringUtils;
import com.daltetra.dip.utils.DKULogger;

import java.io.IOException;
import java.util.Collections;
import java.util.List;
import java.util.Objects;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import org.apache.commons.lang3.StringUtils;

public abstract class AbstractLocalHuggingFaceSimpleGuardrailDetector implements SimpleNonModifyingGuardrailDetector {
    private LLMClient llmClient;
    protected float detectionThreshold;
    /**
     * Group 1 captures tensor b's size, which becomes the chunk length when text is too long for
     * the model.
     */
    private Pattern tensorExceptionPattern = Pattern.compile("The size of tensor a \\(\\d+\\) must match the size of tensor b \\((\\d+)\\)");
    protected HuggingFaceLocalConnection.HuggingFaceHandlingMode handlingMode;
    protected DKULogger logger;

    private GuardrailsPipelineUtils.LLMClientAuditReporter llmClientAuditReporter;

    public AbstractLocalHuggingFaceSimpleGuardrailDetector(DKULogger logger) {
        // Has Spring inject any autowired dependencies into this instance before the logger is
        // stored.
        SpringUtils.getInstance().autowire(this);
        this.logger = logger;
    }

    /**
     * Must be called before any detection; the audit reporter is built around the same client so
     * every model call made here is audited.
     */
    protected void initLLMClient(AuthCtx authCtx, String projectKey, LLMStructuredRef llmRef) throws Exception {
        this.llmClient = LLMClientFactory.get(authCtx, projectKey, llmRef);
        this.llmClientAuditReporter = new GuardrailsPipelineUtils.LLMClientAuditReporter(authCtx, projectKey, llmClient);
    }
    @Override
    public void processCompletionQuery(SingleCompletionQuery query, LLMMeshTraceSpan trace) throws Exception {
        // All messages are joined with newlines and checked in one model call, e.g. messages "hi"
        // and "there" give "hi\nthere".
        String content = query.messages.stream().map(m -> m.getTextEvenIfNotTextOnly()).collect(Collectors.joining("\n"));
        checkDetection(content, "query", trace);
    }

    @Override
    public void processCompletionResponse(SingleCompletionQuery query, SimpleCompletionResponseOrError response, LLMMeshTraceSpan trace) throws Exception {
        checkDetection(response.text, "response", trace);
    }

    @Override
    public void processEmbeddingQuery(EmbeddingQuery query, LLMMeshTraceSpan trace) throws Exception {
        checkDetection(query.text, "query", trace);
    }

    @Override
    public void processImageGenerationQuery(ImageGenerationQuery query, LLMMeshTraceSpan trace) throws Exception {
        // Positive and negative prompts are checked separately and both are reported as "query"; a
        // blank one is skipped.
        checkDetection(query.getConcatenatedPrompts(), "query", trace);
        checkDetection(query.getConcatenatedNegativePrompts(), "query", trace);
    }

    protected void checkDetection(String content, String contentSource, LLMMeshTraceSpan trace) throws Exception {
        // Null, empty or whitespace-only content skips the model call, so that content passes with
        // no detection.
        if (StringUtils.isBlank(content)) {
            logger.info(String.format("Skipping detection as %s is empty", contentSource));
            return;
        }
        SingleCompletionQuery completionQuery = new SingleCompletionQuery();
        completionQuery.messages.add(new ChatMessage("user", content));

        CompletionSettings completionSettings = new CompletionSettings();
        completionSettings.textClassificationOutputMode = CompletionSettings.ClassificationOutputMode.ALL;
        completionSettings.temperature = 0.1;
        List<SimpleCompletionResponse> responses;
        // The child span covers only the model call, so the trace records its input, usage and
        // output; parsing happens after the span closes.
        try (var callSpan = trace.withChildSpan("DKU_LLM_MESH_LLM_CALL")) {
            LLMTracingUtils.addIdentifiersAndSetCompletionInput(callSpan, llmClient.getEnrichedRef().id, llmClient, completionQuery, completionSettings);
            try {
                responses = llmClient.completeBatch(Collections.singletonList(completionQuery), completionSettings);
            } catch (RuntimeException e) {
                // A failed call is audited before deciding whether it can be retried in chunks.
                llmClientAuditReporter.emitLLMCompletionAuditIfNeeded(completionQuery, SimpleCompletionResponseOrError.fromError(e));

                Matcher matcher = tensorExceptionPattern.matcher(e.getMessage());
                // Any failure other than the too-long-text tensor mismatch is rethrown unchanged.
                if (!matcher.find()) {
                    throw e;
                }
                // error like "The size of tensor a (2871) must match the size of tensor b (1017) at non-singleton dimension 1" happen when the text is longer than supported by the model.
                int chunkSize = Integer.parseInt(matcher.group(1));
                // A reported size that already covers the whole text would give back the same
                // chunk, so the text is halved instead to keep each pass shorter.
                if (chunkSize >= content.length()) {
                    // Text of one character cannot be halved into a shorter chunk, so the error is
                    // rethrown.
                    if (content.length() <= 1) {
                        throw e;
                    }
                    // E.g. the model reports 1017 but the text has 800 characters, so chunks of
                    // 400 are used.
                    chunkSize = content.length() / 2;
                }
                // Each chunk goes back through checkDetection, so a chunk that is still too long
                // is split again.
                checkDetectionInChunks(content, contentSource, chunkSize, trace);
                // The chunked pass has done every detection, so none of this call's response
                // handling runs.
                return;
            }
            assert responses.size() == 1;

            SimpleCompletionResponseOrError scre = SimpleCompletionResponseOrError.fromSuccess(responses.get(0));
            llmClientAuditReporter.emitLLMCompletionAuditIfNeeded(completionQuery, scre);
            LLMTracingUtils.addUsageMetadataAndSetCompletionOutput(callSpan, scre);
        }
        // Only the exact source "query" selects the query-stage exception; anything else is
        // treated as the response stage.
        boolean isQuery = Objects.equals(contentSource, "query");
        // Repeats the assert as a runtime check, since asserts may be disabled.
        if (responses.size() != 1) {
            logger.error("Invalid detection response, a single value was expected instead of " + responses.size());
            throw newExceptionForPipelineStage(isQuery, "Failed to run detection.");
        }
        SimpleCompletionResponse response = responses.get(0);

        // Detection outcomes are left to the subclass, which throws to reject.
        parseResponseAndDetect(response, contentSource, isQuery);
    }

    /**
     * Implementations inspect the classification result and throw when the content should be
     * blocked.
     */
    public abstract void parseResponseAndDetect(SimpleCompletionResponse response, String contentSource, boolean isQuery) throws GuardrailsPipelineRunner.LLMUsageEnforcerException;

    /**
     * Builds the exception for a failed check, choosing query or response wording from isQuery.
     */
    public abstract GuardrailsPipelineRunner.LLMUsageEnforcerException newExceptionForPipelineStage(boolean isQuery, String msg);

    /**
     * Splits at the last space at or before each chunk end. E.g. "aaa bbb ccc" with size 5: end 5,
     * space at 3 gives "aaa"; from 4, end 9, space at 7 gives "bbb"; from 8, end 11, last space 7
     * is before 8 so "ccc" runs to the end, and the loop stops at 12.
     */
    private void checkDetectionInChunks(String content, String contentSource, int chunkSize, LLMMeshTraceSpan trace) throws Exception {
        int contentLength = content.length();
        int currentIndex = 0;

        while (currentIndex < contentLength) {
            int endIndex = Math.min(currentIndex + chunkSize, contentLength);

            // Find the last space within the current chunk
            int spaceIndex = content.lastIndexOf(" ", endIndex);
            // No space between the chunk start and its end means a hard cut at endIndex.
            if (spaceIndex == -1 || spaceIndex < currentIndex) {
                // If there is no space within the current chunk, use the endIndex directly
                spaceIndex = endIndex;
            }

            // Create the chunk that ends at the last space or before the specified chunkSize
            String chunk = content.substring(currentIndex, spaceIndex);

            checkDetection(chunk, contentSource, trace);

            // Skips the space itself so the next chunk does not start with it.
            currentIndex = spaceIndex + 1; // Move to the next chunk after the space
        }
    }

    @Override
    public void close() throws IOException {
        // A failure closing the reporter is only logged so that the client is still closed; a
        // failure closing the client becomes an IOException.
        try {
            llmClientAuditReporter.close();
        } catch (Exception e) {
            logger.warn("Failed to close llmClientAuditReporter", e);
        }
        try {
            llmClient.close();
        } catch (Exception e) {
            throw new IOException("Failed to close LLM client", e);
        }
    }
}

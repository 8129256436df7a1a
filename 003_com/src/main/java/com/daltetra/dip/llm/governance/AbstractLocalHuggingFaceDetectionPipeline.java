/*
 * Screens text with a classification model before or after an LLM call and leaves the judgement to
 * a subclass. Each process method joins the relevant text with newlines, passes it to
 * checkDetection, and returns the query it was given without changing it. checkDetection sends the
 * text as one user message to llmClient and hands the single response to parseResponseAndDetect.
 * If the client fails with a tensor-size mismatch message, the size it reports becomes a chunk
 * length and the text is rechecked in chunks cut at spaces. The constructor sets only the logger,
 * so llmClient must be assigned before checkDetection or close runs.
 */
package com.daltetra.dip.llm.governance;

import com.daltetra.dip.connections.HuggingFaceLocalConnection.HuggingFaceHandlingMode;
import com.daltetra.dip.exceptions.DKUSecurityException;
import com.daltetra.dip.llm.online.LLMClient;
import com.daltetra.dip.llm.online.LLMClient.ChatMessage;
import com.daltetra.dip.llm.online.LLMClient.CompletionSettings;
import com.daltetra.dip.llm.online.LLMClient.EmbeddingQuery;
import com.daltetra.dip.llm.online.LLMClient.ImageGenerationQuery;
import com.daltetra.dip.llm.online.LLMClient.SimpleCompletionResponse;
import com.daltetra.dip.llm.online.LLMClient.SimpleCompletionResponseOrError;
import com.daltetra.dip.llm.online.LLMClient.SingleCompletionQuery;
import com.daltetra.dip.server.SpringUtils;
import com.daltetra.dip.utils.DKULogger;

import java.io.IOException;
import java.sql.SQLException;
import java.util.Collections;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import org.apache.commons.lang3.StringUtils;

public abstract class AbstractLocalHuggingFaceDetectionPipeline implements IDetectionPipelineElement {

    protected LLMClient llmClient;
    protected float detectionThreshold;
    /**
     * Group 1 captures the size of tensor b, which checkDetection uses as the chunk length in
     * characters.
     */
    private Pattern tensorExceptionPattern = Pattern.compile("The size of tensor a \\(\\d+\\) must match the size of tensor b \\((\\d+)\\)");
    protected HuggingFaceHandlingMode handlingMode;
    protected DKULogger logger;

    public AbstractLocalHuggingFaceDetectionPipeline(DKULogger logger) throws Exception {
        // Autowiring runs before the logger is stored, so injected fields are ready before any
        // subclass constructor code runs.
        SpringUtils.getInstance().autowire(this);
        this.logger = logger;
    }

    @Override
    public SingleCompletionQuery processCompletionQuery(SingleCompletionQuery query) throws IOException, DKUSecurityException, SQLException {
        // Every message goes into one detection call, so text in any message can trigger a block.
        String content = query.messages.stream().map(m -> m.getTextEvenIfNotTextOnly()).collect(Collectors.joining("\n"));
        checkDetection(content, "query");
        return query;
    }

    @Override
    public SingleCompletionQuery processCompletionResponse(SingleCompletionQuery query, SimpleCompletionResponseOrError response) throws IOException, DKUSecurityException, SQLException {
        // Only the response text is classified, and the query is returned as it came in.
        checkDetection(response.text, "response");
        return query;
    }

    @Override
    public EmbeddingQuery processEmbeddingQuery(EmbeddingQuery query) throws DKUSecurityException, IOException, SQLException {
        checkDetection(query.text, "query");
        return query;
    }

    @Override
    public ImageGenerationQuery processImageGenerationQuery(ImageGenerationQuery query) throws DKUSecurityException, IOException, SQLException {
        // Prompts and negative prompts are checked in separate calls, both labelled "query", so a
        // hit in either one throws.
        String content = query.prompts.stream().map(m -> m.prompt).collect(Collectors.joining("\n"));
        checkDetection(content, "query");

        content = query.negativePrompts.stream().map(m -> m.prompt).collect(Collectors.joining("\n"));
        checkDetection(content, "query");
        return query;
    }

    /**
     * Blank content is skipped. Otherwise the text is classified in one batch call and the result
     * is passed to parseResponseAndDetect. A tensor-size error makes this method call itself again
     * on smaller pieces.
     */
    protected void checkDetection(String content, String contentSource) throws IOException, DKUSecurityException, SQLException {
        if (StringUtils.isBlank(content)) {
            this.logger.info(String.format("Skipping detection as %s is empty", contentSource));
            return;
        }
        SingleCompletionQuery completionQuery = new SingleCompletionQuery();
        completionQuery.messages.add(new ChatMessage("user", content));
        CompletionSettings completionSettings = new CompletionSettings();
        // ALL mode asks the client to return every classification output rather than a reduced
        // one.
        completionSettings.textClassificationOutputMode = CompletionSettings.ClassificationOutputMode.ALL;

        List<SimpleCompletionResponse> responses;
        try {
            responses = llmClient.completeBatch(Collections.singletonList(completionQuery), completionSettings);
        } catch (RuntimeException e) {
            // Max token size is unknown, so we look at the exception message to determine it and retry in chunks
            Matcher matcher = tensorExceptionPattern.matcher(e.getMessage());
            // Any other runtime failure is rethrown unchanged.
            if (!matcher.find()) {
                throw e;
            }
            // For example, "...tensor a (700) must match the size of tensor b (512)" gives a chunk
            // length of 512.
            int chunkSize = Integer.parseInt(matcher.group(1));
            // For example, 400 characters with a reported 512 gives chunks of 200.
            if (chunkSize >= content.length()) {
                // The reported size already covers the whole content, so halve it to make progress
                if (content.length() <= 1) {
                    // One character cannot be halved, so the original error is rethrown instead of
                    // recursing without end.
                    throw e;
                }
                chunkSize = content.length() / 2;
            }
            this.checkDetectionInChunks(content, contentSource, chunkSize);
            return;
        }
        // One query was sent, so exactly one response must come back. Any other count is treated
        // as a failed detection.
        if (responses.size() != 1) {
            this.logger.error("Invalid detection response, a single value was expected instead of " + responses.size());
            throw new DKUSecurityException("Failed to run detection.");
        }
        SimpleCompletionResponse response = responses.get(0);
        parseResponseAndDetect(response, contentSource);
    }

    @Override
    public void close() throws IOException {
        try {
            llmClient.close();
        } catch (Exception e) {
            throw new IOException("Failed to close LLM client", e);
        }
    }

    /**
     * Called with the single classification response and the "query" or "response" label. An
     * implementation blocks the content by throwing DKUSecurityException.
     */
    public abstract void parseResponseAndDetect(SimpleCompletionResponse response, String contentSource) throws DKUSecurityException;

    /**
     * Each chunk ends at the last space at or before currentIndex + chunkSize, and each chunk goes
     * back through checkDetection, which may split it again. Example with "aaa bbb ccc" and size
     * 5: the first cut is at the space at index 3, giving "aaa". The next cut is at index 7,
     * giving "bbb". No space is left past 8, so the rest, "ccc", is cut at 11.
     */
    private void checkDetectionInChunks(String content, String contentSource, int chunkSize) throws SQLException, IOException, DKUSecurityException {
        int contentLength = content.length();
        int currentIndex = 0;
        while(currentIndex < contentLength) {
            int endIndex = Math.min(currentIndex + chunkSize, contentLength);
            int spaceIndex = content.lastIndexOf(" ", endIndex);
            // lastIndexOf can return a space that lies before the current chunk. That case is
            // treated as having no space.
            if (spaceIndex == -1 || spaceIndex < currentIndex) {
                // No spaces left before the limit: let's cut it directly
                spaceIndex = endIndex;
            }
            String chunk = content.substring(currentIndex, spaceIndex);
            checkDetection(chunk, contentSource);
            currentIndex = spaceIndex + 1;
        }
    }
}

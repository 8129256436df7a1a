/*
 * Declares the operations that a raw Snowflake Cortex client offers the higher-level client. These
 * are a blocking chat completion, a streamed completion pushed to a consumer, embedding of a batch
 * of texts with a model name and an optional size, and close to release resources.
 */
package com.daltetra.dip.llm.online.snowflakecortex;

import com.daltetra.dip.connections.SnowflakeCortexLLMConnection;
import com.daltetra.dip.exceptions.DKUSecurityException;
import com.daltetra.dip.llm.online.LLMClient;
import com.daltetra.dip.llm.online.marshall.CoreCompletionSettings;

import java.io.IOException;
import java.sql.SQLException;
import java.util.List;

public abstract class AbstractRawSnowflakeCortexLLMClient {
    public abstract LLMClient.SimpleCompletionResponse chatComplete(SnowflakeCortexLLMConnection.SnowflakeCortexLLMModel model, List<LLMClient.ChatMessage> messages, CoreCompletionSettings ccs) throws Exception;

    public abstract List<LLMClient.SimpleEmbeddingResponse> embed(String modelName, Integer embeddingSize, List<String> batchTexts) throws IOException, SQLException, DKUSecurityException, InterruptedException;

    public abstract void streamChatComplete(LLMClient.StreamedCompletionResponseConsumer consumer, SnowflakeCortexLLMConnection.SnowflakeCortexLLMModel model, List<LLMClient.ChatMessage> messages, CoreCompletionSettings ccs) throws Exception;

    public abstract void close();
}

package com.daltetra.dip.llm.governance;

import com.daltetra.dip.exceptions.DKUSecurityException;
import com.daltetra.dip.llm.online.LLMClient;

import java.io.Closeable;
import java.io.IOException;
import java.sql.SQLException;

/**
 * One step of the detection pipeline, with a hook for each kind of LLM call. An implementation
 * blocks a call by throwing, for example LLMUsageEnforcerException or DKUSecurityException.
 */
public interface IDetectionPipelineElement extends Closeable {
    public LLMClient.SingleCompletionQuery processCompletionQuery(LLMClient.SingleCompletionQuery query) throws IOException, DKUSecurityException, SQLException, LLMUsageEnforcer.LLMUsageEnforcerException;
    public LLMClient.SingleCompletionQuery processCompletionResponse(LLMClient.SingleCompletionQuery query, LLMClient.SimpleCompletionResponseOrError responseOrError) throws IOException, DKUSecurityException, SQLException, LLMUsageEnforcer.LLMUsageEnforcerException;
    public LLMClient.EmbeddingQuery processEmbeddingQuery(LLMClient.EmbeddingQuery query) throws DKUSecurityException, IOException, SQLException, LLMUsageEnforcer.LLMUsageEnforcerException;
    public LLMClient.ImageGenerationQuery processImageGenerationQuery(LLMClient.ImageGenerationQuery query) throws DKUSecurityException, IOException, SQLException, LLMUsageEnforcer.LLMUsageEnforcerException;
}

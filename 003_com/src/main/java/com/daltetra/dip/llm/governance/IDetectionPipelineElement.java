/*
 * Describes one detection step that is applied to an LLM query, or to a completion response
 * together with its query. Each method returns the query for the caller to carry on with, and may
 * throw DKUSecurityException to stop the call. The interface extends Closeable so that whoever
 * owns a detector can release what it holds.
 */
package com.daltetra.dip.llm.governance;

import com.daltetra.dip.exceptions.DKUSecurityException;
import com.daltetra.dip.llm.online.LLMClient;

import java.io.Closeable;
import java.io.IOException;
import java.sql.SQLException;

public interface IDetectionPipelineElement extends Closeable {

	public LLMClient.SingleCompletionQuery processCompletionQuery(LLMClient.SingleCompletionQuery query) throws IOException, DKUSecurityException, SQLException ;

	public LLMClient.SingleCompletionQuery processCompletionResponse(LLMClient.SingleCompletionQuery query, LLMClient.SimpleCompletionResponseOrError response) throws IOException, DKUSecurityException, SQLException ;

	public LLMClient.EmbeddingQuery processEmbeddingQuery(LLMClient.EmbeddingQuery query) throws DKUSecurityException, IOException, SQLException;
	
	public LLMClient.ImageGenerationQuery processImageGenerationQuery(LLMClient.ImageGenerationQuery query) throws DKUSecurityException, IOException, SQLException;
	
}

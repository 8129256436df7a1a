/*
 * Lists the reranking handling modes; COHERE is the only one.
 */
package com.daltetra.dip.llm.online.openai;

public enum OpenAIRerankingHandlingMode {
    COHERE
}

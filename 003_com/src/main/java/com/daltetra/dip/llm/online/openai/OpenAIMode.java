/*
 * Names the provider flavors operations are built for; OpenAIClient passes OPENAI.
 */
package com.daltetra.dip.llm.online.openai;

public enum OpenAIMode {
    OPENAI,
    AZURE_OPENAI,
    AZURE_LLM,
    AZURE_AI_FOUNDRY,
    NVIDIA_NIM,
    SNOWFLAKE_CORTEX;
}

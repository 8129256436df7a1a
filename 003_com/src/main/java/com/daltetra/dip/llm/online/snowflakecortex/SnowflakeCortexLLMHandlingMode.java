/*
 * Declares seven handling-mode constants: DEFAULT plus one per named model family.
 */
package com.daltetra.dip.llm.online.snowflakecortex;

/**
 * Snowflake Model flavors
 */
public enum SnowflakeCortexLLMHandlingMode {
    DEFAULT,
    SNOWFLAKE,
    ANTHROPIC,
    OPENAI,
    META,
    MISTRAL,
    DEEPSEEK
}

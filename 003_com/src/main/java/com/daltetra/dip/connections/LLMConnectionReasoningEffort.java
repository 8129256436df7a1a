/*
 * Reasoning effort options that an LLM connection can select.
 */
package com.daltetra.dip.connections;

public enum LLMConnectionReasoningEffort {
    MODEL_DEFAULT,
    OFF,
    STANDARD,
    CUSTOM
}

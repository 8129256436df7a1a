/*
 * Groups the pipeline settings of a guardrails run with the dataset and guarded-LLM identifiers.
 */
package com.daltetra.dip.llm.governance;

public class GuardrailsRunSettings {
    public GuardrailsPipelineSettings guardrailsPipelineSettings;
    public String usedDatasetFullId;
    public String guardedLLMId;
}

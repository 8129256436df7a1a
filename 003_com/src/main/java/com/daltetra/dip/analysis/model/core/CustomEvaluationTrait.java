/*
 * Models a prompt-based evaluation trait for LLMs, tagged TRAIT so the measure adapter reads it
 * back as this class. The full constructor makes a user-defined trait with isBuiltin forced to
 * false, while builtin() makes a built-in one that starts disabled and has no completion LLM id.
 */
package com.daltetra.dip.analysis.model.core;

import org.jspecify.annotations.Nullable;

/**
 * A custom trait for LLMs
 */
public class CustomEvaluationTrait extends BaseCustomEvaluationMeasure {

    public String prompt;
    public boolean enabled = true;
    public boolean isBuiltin = false;
    /**
     * Null when no specific completion LLM is chosen; builtin() always leaves it null.
     */
    public @Nullable String completionLLMId;
    public boolean isConversation = false;

    public CustomEvaluationTrait(String name, String description, boolean enabled, String prompt, @Nullable String completionLLMId, boolean isConversation) {
        super();
        this.type = CustomEvaluationMeasureType.TRAIT;
        this.name = name;
        this.description = description;
        this.enabled = enabled;
        this.prompt = prompt;
        this.completionLLMId = completionLLMId;
        // Always false here whatever the caller passes, so only builtin() produces built-in
        // traits.
        this.isBuiltin = false;
        this.isConversation = isConversation;
    }

    // for JSON serialization
    public CustomEvaluationTrait() {
        super();
    }

    public static CustomEvaluationTrait builtin(String name, String description, String prompt, boolean isConversation) {
        CustomEvaluationTrait result = new CustomEvaluationTrait();
        result.type = CustomEvaluationMeasureType.TRAIT;
        result.name = name;
        result.description = description;
        result.prompt = prompt;
        result.isConversation = isConversation;
        result.isBuiltin = true;
        // Built-in traits start disabled, unlike the field default of true.
        result.enabled = false;
        return result;
    }
}

/*
 * Holds a pipeline's ordered guardrail list, each element with an enabled flag, a type and JSON
 * params, plus copy constructors that duplicate the list without sharing params.
 */
package com.daltetra.dip.llm.governance;

import com.daltetra.dip.utils.JSON;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.List;

/**
 * Declares the guardrails of a guardrails pipeline.
 */
public class GuardrailsPipelineSettings {

    public static class GuardrailsPipelineElement {
        public boolean enabled;
        public String type;
        public JsonObject params;

        /**
         * Parses the stored JSON into the given Params class; the cast is unchecked, so the caller
         * must pass the class that matches the element's type.
         */
        public <T extends GuardrailParams> T getParamsCopyAs(Class<T> clazz) {
            return (T) JSON.parse(this.params, clazz);
        }

        /**
         * deepCopy means edits to the copy's params, such as remapping, leave the original element
         * untouched.
         */
        public GuardrailsPipelineElement(GuardrailsPipelineElement other) {
            this.enabled = other.enabled;
            this.type = other.type;
            this.params = other.params.deepCopy();
        }
    }

    public List<GuardrailsPipelineElement> guardrails = new ArrayList<>();

    public GuardrailsPipelineSettings() {

    }

    /**
     * Copies elements in order, each through the element copy constructor.
     */
    public GuardrailsPipelineSettings(GuardrailsPipelineSettings other) {
        for (GuardrailsPipelineElement otherElement : other.guardrails) {
            this.guardrails.add(new GuardrailsPipelineElement(otherElement));
        }
    }

}

/*
 * Holds the prompt recipe's settings as stored in its JSON payload, with defaults for a new
 * recipe. These cover the prompt definition, optional row filtering, context passing, links to a
 * prompt studio prompt, and how much of the raw query and response is output. Context takes one of
 * two modes, key-value or JSON, and fields describe its values, either literal or taken from a
 * column.
 */
package com.daltetra.dip.recipes.nlp.prompt;

import com.daltetra.dip.dataflow.exec.filter.FilterDesc;
import com.daltetra.dip.llm.PromptDef;
import com.daltetra.dip.recipes.nlp.common.NLPRecipePayloadParams;

import java.util.ArrayList;
import java.util.List;

import org.jspecify.annotations.Nullable;

public class PromptRecipePayloadParams extends NLPRecipePayloadParams {

    public PromptDef prompt = PromptDef.forRecipe();
    public boolean performFiltering  = false;
    public boolean passContext = false;
    public FilterDesc filter;
    public ContextSettings context = new ContextSettings();

    public String associatedPromptStudioId;
    public String associatedPromptStudioPromptId;

    /**
     * Both raw outputs default to NONE. The creator's default payload sets RAW_WITHOUT_FULL_IMAGES
     * and RAW_WITHOUT_TRACES instead.
     */
    public RawQueryOutputMode rawQueryOutputMode = RawQueryOutputMode.NONE;
    public RawResponseOutputMode rawResponseOutputMode = RawResponseOutputMode.NONE;

    public static class ContextSettings {
        public ContextMode mode = ContextMode.KEY_VALUE;
        public List<ContextField> fields = new ArrayList<>();
        public ContextField jsonField = new ContextField();

        public ContextSettings() {
            // JSON mode starts with an empty JSON object rather than a null value.
            this.jsonField.value = "{}";
        }
    }

    public enum ContextMode {
        KEY_VALUE,
        JSON
    }

    /**
     * A single context entry. keyName and column are marked nullable, and fromColumn is false by
     * default.
     */
    public static class ContextField {
        public String value;
        public @Nullable String keyName;
        public boolean fromColumn = false;
        public @Nullable String column;
    }
}

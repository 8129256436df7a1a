package com.daltetra.dip.llm.promptstudio;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class PromptComparisonResponse {
    /**
     * information about the inputs of the records included in the prompt comparison
     * inputs here stand for pieces of a qualitative data that would be sent to the LLM
     */
    public Set<PromptStudio.PromptTemplateInput> mainPromptTemplateInputs = new HashSet<>();

    /**
     * records used in the execution of the prompt group
     */
    public List<PromptComparisonRecord> records = new ArrayList<>();

    /**
     * list of the prompt responses
     */
    public List<PromptComparisonPromptResponse> promptsResponses = new ArrayList<>();


    /**
     * The engine fills one record per row, keyed by each input's name.
     */
    static class PromptComparisonRecord  {
        // inputs *are not* the full records but core data pieces to compose the prompt
        // structure <input_id, value>
        public Map<String, String> mainInputs = new HashMap<>();
    }

    /**
     * One entry per compared prompt, in the same order as the requested prompt ids.
     */
    static class PromptComparisonPromptResponse {
        String promptId;
        String llmId;

        String promptDesc;
        /**
         * Defaults to empty stats, so the field is non-null even when stats are never assigned.
         */
        PromptResponse.PromptResponseStats stats = new PromptResponse.PromptResponseStats();
        
        public List<PromptResponse.SingleInputPromptResponse> responses = new ArrayList<>();
    }
}

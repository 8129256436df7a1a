/*
 * A reduced form of PromptResponse that keeps only the prompt id, the template inputs and the
 * input values of each response.
 */
package com.daltetra.dip.llm.promptstudio;

import java.util.ArrayList;
import java.util.List;

public class PromptResponsePreview {
    public static class SingleInputPromptResponsePreview {
        public List<String> mainInputs;
    }

    public String promptId;

    public List<PromptStudio.PromptTemplateInput> mainPromptTemplateInputs = new ArrayList<>();

    public List<SingleInputPromptResponsePreview> responses = new ArrayList<>();
}

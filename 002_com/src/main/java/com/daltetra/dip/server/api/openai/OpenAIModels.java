package com.daltetra.dip.server.api.openai;

import java.util.ArrayList;
import java.util.List;

/**
 * Answer of the OpenAI-compatible model list of the public API: one entry per LLM Mesh id.
 */
public class OpenAIModels {
    public List<OpenAIModel> data = new ArrayList<>();

    public static class OpenAIModel {
        public String id;
    }
}

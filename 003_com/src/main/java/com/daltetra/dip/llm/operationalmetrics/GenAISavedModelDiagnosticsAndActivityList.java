/*
 * Public API payload listing one project's GenAI saved models, agents or retrieval-augmented LLMs,
 * each with its id, name, project and type.
 */
package com.daltetra.dip.llm.operationalmetrics;

import com.daltetra.common.stereotype.PartOfPublicAPI;

import java.util.ArrayList;
import java.util.List;

import org.jspecify.annotations.Nullable;

@PartOfPublicAPI
public class GenAISavedModelDiagnosticsAndActivityList {
    public List<Item> items = new ArrayList<>();
    public String projectKey;

    public enum GenAISavedModelType {
        AGENT,
        RETRIEVAL_AUGMENTED_LLM
    }

    public static class GenAISavedModelInfo {
        public String id;
        public String name;
        public String projectKey;
        public GenAISavedModelType type;
    }

    public static class Item {
        public GenAISavedModelInfo savedModel;
        /**
         * Nullable, so consumers must handle items that have no diagnostics and activity.
         */
        public @Nullable GenAISavedModelDiagnosticsAndActivity diagnosticsAndActivity;
    }
}

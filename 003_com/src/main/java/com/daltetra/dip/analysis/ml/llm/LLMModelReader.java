/*
 * Static helpers that turn a model id into LLM model views. makeDetails loads details with the
 * flag set to true, while snippets load them with it false and keep only a subset of the fields.
 */
package com.daltetra.dip.analysis.ml.llm;

import com.daltetra.dip.analysis.ml.FullModelId;
import com.daltetra.dip.analysis.model.llm.LLMModelDetails;
import com.daltetra.dip.analysis.model.llm.LLMModelSnippetData;

import java.io.IOException;

public class LLMModelReader {
    private LLMModelReader() { }
    public static LLMModelSnippetData makeSnippet(FullModelId id) throws IOException {
        LLMModelDetails ret = LLMModelDetails.fromFullModelId(id, false);
        return makeSnippet(ret);
    }
    /**
     * Assigns five fields from the details, and no other detail fields are carried into the
     * snippet.
     */
    public static LLMModelSnippetData makeSnippet(LLMModelDetails summary) {
        LLMModelSnippetData sd = new LLMModelSnippetData();
        sd.fullModelId = summary.fullModelId;
        sd.trainInfo = summary.trainInfo;
        sd.userMeta = summary.userMeta;
        sd.llmSMInfo = summary.llmSMInfo;
        sd.deployment = summary.deployment;
        return sd;
    }

    public static LLMModelDetails makeDetails(FullModelId id) throws IOException {
        return LLMModelDetails.fromFullModelId(id, true);
    }
}

/*
 * Lists the flow items that depend on a saved model. Only the LLM interaction log processor
 * settings are consulted, so the result is either a single dependent or an empty list.
 */
package com.daltetra.dip.savedmodels;

import com.daltetra.dip.dao.SavedModel;
import com.daltetra.dip.dataflow.SavedModelDependent;
import com.daltetra.dip.llm.logging.LLMInteractionLogProcessorSettingsService;

import java.util.List;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class SavedModelsRetrievalAugmentedLlmBaseService {

    @Autowired private LLMInteractionLogProcessorSettingsService llmInteractionLogProcessorSettingsService;

    public List<SavedModelDependent> getDependents(SavedModel sm) {
        return llmInteractionLogProcessorSettingsService.getDependent(sm)
            .map(List::of)
            .orElse(List.of());
    }

}

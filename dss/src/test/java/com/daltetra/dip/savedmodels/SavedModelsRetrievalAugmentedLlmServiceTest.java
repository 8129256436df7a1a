/*
 * Both tests run the service against the saved model built by rag(), which has two inline versions
 * with v1 active, and expect an IllegalArgumentException. The delete test also checks that the
 * version list is left intact.
 */
package com.daltetra.dip.savedmodels;

import com.daltetra.dip.dao.SavedModel;
import com.daltetra.dip.dao.SavedModel.SavedModelInlineVersion;
import org.junit.jupiter.api.Test;

import java.util.ArrayList;
import java.util.List;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * The version rules of a retrieval-augmented LLM, checked before anything is stored: a new version may not wrap
 * another retrieval-augmented LLM, and a version delete that names no version deletes nothing.
 */
class SavedModelsRetrievalAugmentedLlmServiceTest {

    @Test
    void aNewVersionOverAnotherRetrievalAugmentedLlmIsRefused() {
        SavedModel sm = rag();
        SavedModelInlineVersion smiv = new SavedModelInlineVersion();
        // The wrapped LLM id names another retrieval-augmented LLM, which is the case the refusal
        // covers; the assertion checks only the start of the message.
        smiv.ragllmSettings.llmId = "retrieval-augmented-llm:other";
        IllegalArgumentException e = assertThrows(IllegalArgumentException.class,
                () -> new SavedModelsRetrievalAugmentedLlmService().createVersion(null, sm, "v2", smiv));
        assertTrue(e.getMessage().startsWith("Double RAG is not supported"), e.getMessage());
    }

    @Test
    void deletingAVersionWithNoIdKeepsTheVersions() {
        SavedModel sm = rag();
        IllegalArgumentException e = assertThrows(IllegalArgumentException.class,
                () -> new SavedModelsRetrievalAugmentedLlmService().deleteVersion(sm, null));
        // The null id appears in the message, and the size of two shows the refusal came before
        // any version was removed.
        assertEquals("Can't find model version: null", e.getMessage());
        assertEquals(2, sm.inlineVersions.size());
    }

    private static SavedModel rag() {
        SavedModel sm = new SavedModel("P", "rag");
        sm.savedModelType = SavedModel.SavedModelType.RETRIEVAL_AUGMENTED_LLM;
        List<SavedModelInlineVersion> versions = new ArrayList<>();
        // Two versions, so that removing any one of them would show up in the size checked by the
        // delete test.
        for (String id : List.of("v1", "v2")) {
            SavedModelInlineVersion v = new SavedModelInlineVersion();
            v.versionId = id;
            versions.add(v);
        }
        sm.inlineVersions = versions;
        sm.activeVersion = "v1";
        return sm;
    }
}

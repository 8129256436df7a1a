/*
 * Declares the text moderation call and the plain result type it returns.
 */
package com.daltetra.dip.llm.online.rawllmclient;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public interface ModerationOperation {
    SimpleModerationResponse moderate(RawLLMTransport transport, String text, Map<String, String> additionalHeaders) throws IOException;

    /**
     * A new instance is unflagged and has an empty, mutable category list for the operation to
     * fill.
     */
    public static class SimpleModerationResponse {
        public boolean flagged;
        public List<String> flaggedCategories = new ArrayList<>();
    }
}

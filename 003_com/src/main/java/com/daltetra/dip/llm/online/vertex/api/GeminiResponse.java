/*
 * Public-field data classes that describe a Gemini chat response: a list of responses, each
 * holding candidates whose content parts carry text, thoughts and function calls, plus usage
 * counts and web-search grounding metadata. Lists and nested content start as empty objects, so
 * code that builds or reads them starts from non-null values. Grounding metadata, web and segment
 * stay null unless set.
 */
package com.daltetra.dip.llm.online.vertex.api;

import java.util.ArrayList;
import java.util.List;

public class GeminiResponse {

    public static class ChatResponse {
        public List<ChatCandidate> candidates = new ArrayList<>();
        public UsageData usageMetadata = new UsageData();
        public String responseId;

    }

    public static class ChatCandidate {
        public ChatCandidateContent content = new ChatCandidateContent() ;
        public String finishReason;
        public GroundingMetadata groundingMetadata;
    }

    public static class ChatCandidateContent {
        public List<GeminiQuery.MessagePart> parts = new ArrayList<>();
    }

    public static class ChatResponses extends ArrayList<ChatResponse> {
        
        /**
         * Returns the id of the first response only; when assertions are disabled an empty list
         * reaches get(0) and throws IndexOutOfBoundsException.
         */
        public String responseId() {
            assert(!isEmpty());
            return get(0).responseId;
        }

    }

    public static class UsageData {
        public int promptTokenCount = 0;
        public int candidatesTokenCount = 0;

        // Default to 0 when the fields are absent from the response.
        public int thoughtsTokenCount = 0;
        public int totalTokenCount = 0;
    }

    public static class GroundingMetadata {
        public List<String> webSearchQueries = new ArrayList<>();
        public List<GroundingChunk> groundingChunks = new ArrayList<>();
        public List<GroundingSupport> groundingSupports = new ArrayList<>();
    }

    public static class GroundingChunk {
        public Web web;
    }

    public static class Web {
        public String uri;
        public String title;
        public String domain;
    }

    public static class GroundingSupport {
        public Segment segment;
        public List<Integer> groundingChunkIndices = new ArrayList<>();
    }

    public static class Segment {
        public Integer startIndex;
        public Integer endIndex;
        public String text;
    }

}

/*
 * Response shape of a Converse call: the reply message, the stop reason and boxed token counts,
 * which can stay null.
 */
package com.daltetra.dip.llm.online.bedrock.converse;

public class ConverseChatResponse {
    public Output output;
    public String stopReason;
    public Usage usage;

    public static class Output {
        public ConverseMessage message;
    }

    public static class Usage {
        public Integer inputTokens;
        public Integer outputTokens;
        public Integer totalTokens;
    }
}

/*
 * Holds one interaction-log row as public fields and estimates its encoded size by reading every
 * instance field through reflection and summing per-field byte counts. Strings are measured as
 * UTF-8 without building byte arrays, Long values count 8 bytes, and null fields add nothing.
 */
package com.daltetra.dip.llm.logging;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.Arrays;
import java.util.List;

/**
 * Represents a row in the interaction log dataset.
 * Its fields are selected by reflection for getting an efficient estimate of the row byte size.
 */
public class LLMInteractionLogRow {
    public String beginTime;
    public String endTime;
    public Long durationMs;
    public String inputMessages;
    public String response;
    public String status;
    public String trajectory;
    public String trace;
    public String cruContext;
    public String callerProjectKey;
    public String authIdentifier;
    public String authSource;
    public String user;
    public String errorMessage;
    public String conversationId;
    public String parentConversationId;
    public String messageId;
    public String parentMessageId;
    public String agentId;
    public String agentVersion;
    public String agentType;

    // Full content mode only
    public String llmRawResponse;
    public String llmRawQuery;

    /**
     * Built once when the class loads. Static fields are skipped so the list does not count
     * itself, and any instance field added later is picked up with no further change.
     */
    private static final List<Field> ALL_FIELDS = Arrays.stream(LLMInteractionLogRow.class.getDeclaredFields()).
            filter(f -> !Modifier.isStatic(f.getModifiers()))
            .toList();

    /**
     * Example: with only durationMs = 120 and user = "ab" set, the total is 8 + 2 = 10.
     */
    public long estimateByteCount() {
        long total = 0;
        for (Field f : ALL_FIELDS) {
            try {
                Object v = f.get(this);
                if (v instanceof String str) {
                    total += estimateUtf8ByteCount(str);
                } else if (v instanceof Long) {
                    total += 8;
                }
            } catch (IllegalAccessException e) {
                throw new IllegalStateException("Failed to read field: " + f.getName(), e);
            }
        }
        return total;
    }

    /**
     * Example: "aé€" gives 1 + 2 + 3 = 6. A high surrogate followed by a low one counts 4 and
     * skips the low half, while an unpaired surrogate counts 3.
     */
    private static long estimateUtf8ByteCount(String s) {
        long bytes = 0;
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            if (c <= 0x7F) {
                bytes += 1;
            } else if (c <= 0x7FF) {
                bytes += 2;
            } else if (Character.isHighSurrogate(c) && i + 1 < s.length() && Character.isLowSurrogate(s.charAt(i + 1))) {
                bytes += 4;
                i++;
            } else {
                bytes += 3;
            }
        }
        return bytes;
    }

}

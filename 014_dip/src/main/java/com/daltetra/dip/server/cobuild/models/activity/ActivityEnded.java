/*
 * Ended event for a process, optionally carrying a payload. The static from method builds a
 * reasoning payload out of message lists. The other constructors either generate a random id or
 * take one explicitly, and some also set a parent process. Validity delegates to the payload when
 * one is present.
 */
package com.daltetra.dip.server.cobuild.models.activity;

import java.util.List;
import java.util.Objects;
import java.util.UUID;

import org.apache.commons.lang.StringUtils;
import org.jspecify.annotations.NonNull;
import org.jspecify.annotations.Nullable;

public final class ActivityEnded extends Activity {
    public static final String TYPE = "ended";

    /** Ending payload, if any. */
    private @Nullable ActivityPayload payload;

    /**
     * Build the Ended event for a process, joining the reasoning messages with blank lines.
     * Null, empty or blank reasoning yields an Ended event without payload.
     */
    public static ActivityEnded from(String processId, @Nullable List<String> reasoningMessages) {
        // String.join would throw on a null list, so null is handled first. Joining ["a", "b"]
        // gives "a\n\nb", while [] or ["  "] join to blank text and produce no payload.
        if (reasoningMessages == null) {
            return new ActivityEnded(processId);
        }
        final String reasoning = String.join("\n\n", reasoningMessages);
        return StringUtils.isBlank(reasoning)
            ? new ActivityEnded(processId)
            : new ActivityEnded(processId, new ReasoningPayload(reasoning));
    }

    public ActivityEnded() {}

    public ActivityEnded(String processId) {
        super(processId);
        this.payload = null;
    }

    public ActivityEnded(String processId, @NonNull ActivityPayload payload) {
        super(processId);
        this.payload = Objects.requireNonNull(payload, "Ended activity payload is null");
    }

    public ActivityEnded(String processId, @Nullable String parentProcessId, @NonNull ActivityPayload payload) {
        super(UUID.randomUUID().toString(), processId, parentProcessId);
        this.payload = payload;
    }

    public ActivityEnded(String id, String processId, @Nullable String parentProcessId, @NonNull ActivityPayload payload) {
        super(id, processId, parentProcessId);
        this.payload = Objects.requireNonNull(payload, "Ended activity payload is null");
    }

    public @Nullable ActivityPayload getPayload() {
        return payload;
    }

    @Override
    public boolean isValid() {
        // An event without a payload counts as valid; otherwise it is as valid as its payload.
        return payload == null || payload.isValid();
    }
}

/*
 * Activity marking the end of a process, optionally carrying a payload; the factory turns a list
 * of reasoning messages into a reasoning payload or none at all.
 */
package com.daltetra.dip.server.cobuild.models.activity;

import java.util.List;
import java.util.Objects;

import org.apache.commons.lang.StringUtils;
import org.jspecify.annotations.NonNull;
import org.jspecify.annotations.Nullable;

public final class ActivityEnded extends Activity {

  public static final String TYPE = "ended";

  private @Nullable ActivityPayload payload;

  /**
   * Joins the messages with a blank line between them. A null list, an empty list, or messages
   * that join to whitespace only give an activity with no payload. Example: ["a", "b"] becomes
   * reasoning "a\n\nb".
   */
  public static ActivityEnded from(String processId, @Nullable List<String> reasoningMessages) {
    if (reasoningMessages == null) {
      return new ActivityEnded(processId);
    }
    var reasoning = String.join("\n\n", reasoningMessages);
    return StringUtils.isBlank(reasoning) ? new ActivityEnded(processId)
        : new ActivityEnded(processId, new ReasoningPayload(reasoning));
  }

  /**
   * Leaves the payload null, which isValid treats as valid.
   */
  public ActivityEnded() {}

  public ActivityEnded(String processId) {
    super(processId);
    this.payload = null;
  }

  public ActivityEnded(String processId, @NonNull ActivityPayload payload) {
    super(processId);
    // Rejects a null payload with a NullPointerException carrying this message.
    this.payload = Objects.requireNonNull(payload, "Ended activity payload is null");
  }

  public ActivityEnded(String id, String processId, @NonNull ActivityPayload payload) {
    super(id, processId);
    this.payload = Objects.requireNonNull(payload, "Ended activity payload is null");
  }

  public @Nullable ActivityPayload getPayload() {
    return payload;
  }

  @Override
  public boolean isValid() {
    // A missing payload counts as valid; otherwise the payload decides.
    return payload == null || payload.isValid();
  }
}

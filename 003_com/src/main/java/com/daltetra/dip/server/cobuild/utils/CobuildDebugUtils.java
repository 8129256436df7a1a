package com.daltetra.dip.server.cobuild.utils;

import com.daltetra.dip.server.cobuild.CobuildConversationRecord.UsageSummary;
import com.daltetra.dip.server.cobuild.CobuildRunStateUpdateNotifier;
import com.daltetra.dip.server.cobuild.protocol.CobuildBackendToFrontendPayload.DebugPayload;
import com.daltetra.dip.server.notifications.backend.CobuildStreamUpdateEvent;

import java.util.function.Supplier;

import org.jspecify.annotations.Nullable;

/**
 * Global debug configuration for Cobuild diagnostics.
 * <p>
 * Debug mode is driven by a single level setting:
 * <ul>
 *   <li>{@link CobuildDebugLevel#DISABLED}: no frontend debug or credit usage data</li>
 *   <li>{@link CobuildDebugLevel#CREDITS}: only credit usage summaries are exposed</li>
 *   <li>{@link CobuildDebugLevel#CREDITS_AND_TOKENS}: credit usage plus raw per-model and token breakdowns are exposed</li>
 *   <li>{@link CobuildDebugLevel#FULL}: all previous data plus raw debug payloads are exposed</li>
 * </ul>
 */
public class CobuildDebugUtils {
    /**
     * Levels build on each other in declaration order, and each one includes everything the
     * earlier ones expose.
     */
    public enum CobuildDebugLevel {
        DISABLED,
        CREDITS,
        CREDITS_AND_TOKENS,
        FULL;

        public boolean includesCredits() {
            return this != DISABLED;
        }

        public boolean includesTokens() {
            return this == CREDITS_AND_TOKENS || this == FULL;
        }

        public boolean includesDebugPayloads() {
            return this == FULL;
        }
    }

    /**
     * Global Cobuild debug level. Controls exposure of credits, token counts, and full debug payloads.
     */
    public static volatile CobuildDebugLevel cobuildDebugLevel = CobuildDebugLevel.DISABLED;

    /**
     * Sets the Cobuild debug level.
     *
     * @param level the new debug level
     */
    public static void setLevel(CobuildDebugLevel level) {
        // Null resets the level to DISABLED, so the field never holds null; the checks below call
        // methods on it.
        cobuildDebugLevel = level == null ? CobuildDebugLevel.DISABLED : level;
    }

    /**
     * Returns the current Cobuild debug level.
     *
     * @return the current debug level
     */
    public static CobuildDebugLevel getLevel() {
        return cobuildDebugLevel;
    }

    /**
     * Indicates whether requests, responses, and protocol data need to be sent to the frontend.
     *
     * @return {@code true} if full debug payloads should be emitted
     */
    public static boolean shouldSendDebugPayloads() {
        return cobuildDebugLevel.includesDebugPayloads();
    }

    /**
     * Filters a usage summary for frontend exposure according to the configured debug level.
     *
     * @param usage the server-side usage summary
     * @return a filtered copy safe to expose to the frontend, or {@code null} if nothing should be exposed
     */
    public static @Nullable UsageSummary filterUsageForFrontend(@Nullable UsageSummary usage) {
        // Nothing is exposed for a null summary or at DISABLED.
        if (usage == null || !cobuildDebugLevel.includesCredits()) {
            return null;
        }

        // Works on a copy so the server-side summary keeps its provider, model and token counts.
        UsageSummary filtered = new UsageSummary(usage);
        // At CREDITS only credit data survives. Provider, model and every token count are cleared.
        if (!cobuildDebugLevel.includesTokens()) {
            filtered.provider = null;
            filtered.model = null;
            filtered.inputTokens = 0L;
            filtered.outputTokens = 0L;
            filtered.totalTokens = 0L;
            filtered.reasoningTokens = 0L;
            filtered.cacheReadTokens = 0L;
        }

        // A summary with no usage left after filtering is dropped rather than sent empty.
        return filtered.hasUsage() ? filtered : null;
    }

    /**
     * Sends a debug payload to the frontend when debug-level filtering allows it.
     *
     * @param projectKey project key
     * @param user user receiving the event on the backend stream
     * @param conversationId conversation identifier
     * @param frontendId frontend identifier of the conversation
     * @param messageSupplier lazily resolved debug message
     */
    public static void sendDebugPayload(String projectKey,
                                        String user,
                                        String conversationId,
                                        @Nullable String frontendId,
                                        Supplier<String> messageSupplier) {
        // The level is checked before the supplier runs, so the message is built only at FULL.
        if (!shouldSendDebugPayloads()) {
            return;
        }

        DebugPayload payload = new DebugPayload();
        payload.data = messageSupplier.get();
        payload.frontendId = frontendId;

        CobuildStreamUpdateEvent event = new CobuildStreamUpdateEvent(
            projectKey,
            user,
            conversationId,
            payload
        );
        CobuildRunStateUpdateNotifier.notifyFrontend(event, user);
    }
}

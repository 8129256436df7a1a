/*
 * Maps an LLM id or a raw model name to a context window size in tokens, using a fixed table.
 * Null, blank and unlisted names get DEFAULT_CONTEXT_WINDOW_TOKENS. An id is first decoded with
 * LLMStructuredRef.decodeId to reach its model name; if decoding throws, the whole string is used
 * as the name. That name is trimmed and one fixed leading prefix is stripped before the exact-key
 * lookup.
 */
package com.daltetra.dip.llm;

import java.util.Map;

import org.jspecify.annotations.Nullable;

public final class LLMContextWindowRegistry {
  public static final int DEFAULT_CONTEXT_WINDOW_TOKENS = 32_000;

  // Explicit per-model context windows.
  // Models not listed here fall back to DEFAULT_CONTEXT_WINDOW_TOKENS.
  private static final Map<String, Integer> MODEL_CONTEXT_WINDOWS = Map.ofEntries(
    Map.entry("gpt-5.4", 272000),
    Map.entry("gpt-5.2", 400000),
    Map.entry("gpt-5.1", 400000),
    Map.entry("gpt-5", 400000),
    Map.entry("gpt-5-mini", 400000),
    Map.entry("gpt-5-nano", 400000),
    Map.entry("gpt-5.2-chat-latest", 128000),
    Map.entry("gpt-5.1-chat-latest", 128000),
    Map.entry("gpt-5-chat-latest", 128000),
    Map.entry("gpt-5.1-codex-max", 400000),
    Map.entry("gpt-5.1-codex", 400000),
    Map.entry("gpt-5.1-codex-mini", 400000),
    Map.entry("gpt-5-codex", 400000),
    Map.entry("gpt-5.2-pro", 400000),
    Map.entry("gpt-5-pro", 400000),
    Map.entry("gpt-5-search-api", 128000),
    Map.entry("gpt-4.1", 1047576),
    Map.entry("gpt-4.1-mini", 1047576),
    Map.entry("gpt-4.1-nano", 1047576),
    Map.entry("gpt-4o", 128000),
    Map.entry("gpt-4o-2024-05-13", 128000),
    Map.entry("gpt-4o-mini", 128000),
    Map.entry("gpt-4o-search-preview", 128000),
    Map.entry("gpt-4o-mini-search-preview", 128000),
    Map.entry("gpt-realtime", 32000),
    Map.entry("gpt-realtime-mini", 32000),
    Map.entry("gpt-4o-realtime-preview", 32000),
    Map.entry("gpt-4o-mini-realtime-preview", 16000),
    Map.entry("gpt-audio", 128000),
    Map.entry("gpt-audio-mini", 128000),
    Map.entry("gpt-4o-audio-preview", 128000),
    Map.entry("gpt-4o-mini-audio-preview", 128000),
    Map.entry("o1", 200000),
    Map.entry("o1-pro", 200000),
    Map.entry("o1-mini", 128000),
    Map.entry("o3", 200000),
    Map.entry("o3-pro", 200000),
    Map.entry("o3-mini", 200000),
    Map.entry("o3-deep-research", 200000),
    Map.entry("o4-mini", 200000),
    Map.entry("o4-mini-deep-research", 200000),
    Map.entry("codex-mini-latest", 200000),
    Map.entry("computer-use-preview", 8192)
  );

  private LLMContextWindowRegistry() {}

  /**
   * Example: for "  gpt-4o ", where decoding throws, the name trims to "gpt-4o" and the result is
   * 128000; "gpt-4o-latest" is no key and gets 32000.
   */
  public static int contextWindowTokensForLLMId(@Nullable String llmId) {
    if (llmId == null || llmId.isBlank()) {
      return DEFAULT_CONTEXT_WINDOW_TOKENS;
    }

    String modelName = llmId;
    try {
      LLMStructuredRef ref = LLMStructuredRef.decodeId(llmId);
      // A decoded ref with a null or blank model normalizes to the empty string, which is no key,
      // so the default is returned.
      modelName = ref.model;
    } catch (Exception ignored) {
      // Not an encoded LLM id: treat it as a raw model name.
    }

    // Unknown models fall back to the default.
    return MODEL_CONTEXT_WINDOWS.getOrDefault(normalizeModelName(modelName), DEFAULT_CONTEXT_WINDOW_TOKENS);
  }

  /**
   * Matching stays case-sensitive: only surrounding whitespace and a single leading prefix are
   * removed, so "GPT-4o" misses the table.
   */
  private static String normalizeModelName(@Nullable String modelName) {
    if (modelName == null || modelName.isBlank()) {
      return "";
    }
    final String normalizedModelName = modelName.trim();
    if (normalizedModelName.startsWith("openai-")) {
      return normalizedModelName.substring("openai-".length());
    }
    return normalizedModelName;
  }
}

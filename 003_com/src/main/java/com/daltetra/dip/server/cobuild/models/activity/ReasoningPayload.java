/*
 * Payload carrying reasoning text, plus a static helper that picks one of a fixed set of
 * translatable placeholder labels at random. The helper asks the translation service for the
 * chosen label in the user's language, passing the English text as the default.
 */
package com.daltetra.dip.server.cobuild.models.activity;

import com.daltetra.dip.i18n.TranslationService;

import java.util.Arrays;
import java.util.List;
import java.util.concurrent.ThreadLocalRandom;

import org.apache.commons.lang.StringUtils;

public final class ReasoningPayload extends ActivityPayload {

  public static final String TYPE = "reasoning";

  /**
   * Pairs a translation key with the text passed as its default value.
   */
  public record TranslatableString(String key, String defaultValue) {}

  /**
   * Arrays.asList gives a fixed-size list, so entries cannot be added or removed at run time; keys
   * are numbered 1 to 10.
   */
  private static final List<TranslatableString> REASONING_DESCRIPTIONS =
      Arrays.asList(
          new TranslatableString("COBUILD.REASONING_DESCRIPTION_1", "Connecting dots…"),
          new TranslatableString("COBUILD.REASONING_DESCRIPTION_2", "Following trails…"),
          new TranslatableString("COBUILD.REASONING_DESCRIPTION_3", "Scanning insights…"),
          new TranslatableString("COBUILD.REASONING_DESCRIPTION_4", "Tracing signals…"),
          new TranslatableString("COBUILD.REASONING_DESCRIPTION_5", "Hunting signals…"),
          new TranslatableString("COBUILD.REASONING_DESCRIPTION_6", "Foraging insights…"),
          new TranslatableString("COBUILD.REASONING_DESCRIPTION_7", "Pecking data…"),
          new TranslatableString("COBUILD.REASONING_DESCRIPTION_8", "Hovering insights…"),
          new TranslatableString("COBUILD.REASONING_DESCRIPTION_9", "Tracking patterns…"),
          new TranslatableString("COBUILD.REASONING_DESCRIPTION_10", "Diving deeper…"));

  public static String getRandomReasoningPlaceholder(
      String userLanguage, TranslationService translationService) {
    // nextInt(size) returns 0 to size-1, so with ten entries each index 0 to 9 is equally likely;
    // ThreadLocalRandom avoids sharing one generator across threads.
    var translatableString =
        REASONING_DESCRIPTIONS.get(
            ThreadLocalRandom.current().nextInt(REASONING_DESCRIPTIONS.size()));
    // Each call may yield a different label, so callers get no stable text for the same language.
    return translationService.translateNoContext(
        userLanguage, translatableString.key(), translatableString.defaultValue());
  }

  private String reasoning;

  public ReasoningPayload() {}

  public ReasoningPayload(String reasoning) {
    this.reasoning = reasoning;
  }

  public String getReasoning() {
    return reasoning;
  }

  @Override
  public boolean isValid() {
    // Null or blank reasoning is invalid, matching ActivityEnded.from, which never builds a
    // reasoning payload from blank text.
    return StringUtils.isNotBlank(reasoning);
  }
}

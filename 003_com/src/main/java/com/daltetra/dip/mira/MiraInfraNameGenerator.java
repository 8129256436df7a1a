/*
 * Turns a free-form display name into a lowercase slug of ASCII letters, digits and single inner
 * hyphens, at most 120 characters long, and builds numbered variants of a base name that stay
 * within the same limit. Empty results fall back to "infrastructure".
 */
package com.daltetra.dip.mira;

import com.google.common.base.Preconditions;

import java.text.Normalizer;
import java.util.Locale;
import java.util.regex.Pattern;

public final class MiraInfraNameGenerator {
  /**
   * Applies to base names and to numbered candidates including their suffix.
   */
  static final int MAX_NAME_LENGTH = 120;

  private static final String DEFAULT_NAME = "infrastructure";
  private static final Pattern COMBINING_MARKS = Pattern.compile("[\\u0300-\\u036f]");
  private static final Pattern UNSUPPORTED_CHARACTERS = Pattern.compile("[^a-z0-9_-]+");
  private static final Pattern SEPARATORS = Pattern.compile("[-_]+");
  private static final Pattern EDGE_HYPHENS = Pattern.compile("(^-+)|(-+$)");
  private static final Pattern TRAILING_HYPHENS = Pattern.compile("-+$");

  private MiraInfraNameGenerator() {
  }

  public static String buildBaseName(String displayName) {
    Preconditions.checkArgument(displayName != null && !displayName.trim().isEmpty(),
                                "Mira infra display name is not specified");
    // NFKD splits accented letters into a base letter plus combining marks, which the next step
    // strips, so "Café" becomes "cafe". Locale.ROOT keeps lowercasing independent of the default
    // locale.
    String normalizedName = Normalizer.normalize(displayName.trim(), Normalizer.Form.NFKD)
            .toLowerCase(Locale.ROOT);
    String slug = COMBINING_MARKS.matcher(normalizedName).replaceAll("");
    // Example: "My Infra!! (v2)" lowercases to "my infra!! (v2)", then each run of other
    // characters becomes "-", giving "my-infra-v2-".
    slug = UNSUPPORTED_CHARACTERS.matcher(slug).replaceAll("-");
    // Also turns every underscore into a hyphen, so underscores never survive; for example "a__b"
    // becomes "a-b".
    slug = SEPARATORS.matcher(slug).replaceAll("-");
    slug = EDGE_HYPHENS.matcher(slug).replaceAll("");
    // Names with no surviving characters, such as "!!!" or a non-Latin script, become
    // "infrastructure".
    return truncate(slug.isEmpty() ? DEFAULT_NAME : slug, MAX_NAME_LENGTH);
  }

  /**
   * Sequence 1 returns the base name unchanged apart from truncation. From 2 onward the base is
   * cut to leave room for the "-n" suffix; for example, a 120-character base with sequence 12 is
   * cut to 117 characters plus "-12".
   */
  public static String buildCandidateName(String baseName, int sequenceNumber) {
    Preconditions.checkArgument(baseName != null && !baseName.isEmpty(),
                                "Mira infra base name is not specified");
    Preconditions.checkArgument(sequenceNumber >= 1, "Mira infra name sequence number must be positive");
    if (sequenceNumber == 1) {
      return truncate(baseName, MAX_NAME_LENGTH);
    }
    String suffix = "-" + sequenceNumber;
    String truncatedBase = truncate(baseName, MAX_NAME_LENGTH - suffix.length());
    return truncatedBase + suffix;
  }

  private static String truncate(String name, int maxLength) {
    // Keeps at least one character even when maxLength is zero or negative. Cutting can expose
    // trailing hyphens, which are removed, and a name made only of hyphens falls back to the
    // default.
    String truncated = name.substring(0, Math.min(name.length(), Math.max(1, maxLength)));
    truncated = TRAILING_HYPHENS.matcher(truncated).replaceAll("");
    return truncated.isEmpty() ? DEFAULT_NAME : truncated;
  }
}

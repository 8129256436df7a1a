package com.daltetra.dip.mira;

import com.google.common.base.Preconditions;

import java.text.Normalizer;
import java.util.Locale;
import java.util.regex.Pattern;

/**
 * Generates internal Mira infra names from user-provided display names.
 */
public final class MiraInfraNameGenerator {
    /**
     * The name length limit also covers any "-N" suffix added by buildCandidateName.
     */
    static final int MAX_NAME_LENGTH = 120;

    private static final String DEFAULT_NAME = "infrastructure";
    private static final Pattern COMBINING_MARKS = Pattern.compile("[\\u0300-\\u036f]");
    private static final Pattern UNSUPPORTED_CHARACTERS = Pattern.compile("[^a-z0-9_-]+");
    private static final Pattern SEPARATORS = Pattern.compile("[-_]+");
    private static final Pattern EDGE_HYPHENS = Pattern.compile("(^-+)|(-+$)");
    private static final Pattern TRAILING_HYPHENS = Pattern.compile("-+$");

    private MiraInfraNameGenerator() {}

    /**
     * Builds a stable, filesystem-safe base name from a display name.
     *
     * @param displayName platform display name
     * @return slugified base name, never empty
     */
    public static String buildBaseName(String displayName) {
        Preconditions.checkArgument(displayName != null && !displayName.trim().isEmpty(), "Mira platform display name is not specified");
        // NFKD splits accented letters into a base letter and a combining mark, which the next
        // step strips. For example, "Café" becomes "cafe".
        String normalized = Normalizer.normalize(displayName.trim(), Normalizer.Form.NFKD).toLowerCase(Locale.ROOT);
        String slug = COMBINING_MARKS.matcher(normalized).replaceAll("");
        // For example, "My Platform!!" becomes "my-platform-". The edge step then gives
        // "my-platform".
        slug = UNSUPPORTED_CHARACTERS.matcher(slug).replaceAll("-");
        // Underscores are folded into single hyphens too, e.g. "a__b" becomes "a-b". The result
        // holds only a-z, 0-9 and single hyphens.
        slug = SEPARATORS.matcher(slug).replaceAll("-");
        slug = EDGE_HYPHENS.matcher(slug).replaceAll("");
        // Input made only of unsupported characters, e.g. "!!!", falls back to "infrastructure".
        return truncate(slug.isEmpty() ? DEFAULT_NAME : slug, MAX_NAME_LENGTH);
    }

    /**
     * Builds one candidate name using the platform name suffix policy.
     *
     * @param baseName slugified base name
     * @param sequenceNumber one-based duplicate sequence number
     * @return base name for the first candidate, {@code <base>-N} otherwise, length-safe
     */
    public static String buildCandidateName(String baseName, int sequenceNumber) {
        Preconditions.checkArgument(baseName != null && !baseName.isEmpty(), "Mira platform base name is not specified");
        Preconditions.checkArgument(sequenceNumber >= 1, "Mira platform name sequence number must be positive");
        if (sequenceNumber == 1) {
            return truncate(baseName, MAX_NAME_LENGTH);
        }
        String suffix = "-" + sequenceNumber;
        // For a 120-character base and sequence 12, the suffix "-12" is 3 characters. The base is
        // cut to 117, giving 120 in total.
        return truncate(baseName, MAX_NAME_LENGTH - suffix.length()) + suffix;
    }

    private static String truncate(String name, int maxLength) {
        // At least one character is kept. Trailing hyphens left by the cut are removed so a suffix
        // never follows "-", and an empty result falls back to the default name.
        String truncated = name.substring(0, Math.min(name.length(), Math.max(1, maxLength)));
        truncated = TRAILING_HYPHENS.matcher(truncated).replaceAll("");
        return truncated.isEmpty() ? DEFAULT_NAME : truncated;
    }
}

/*
 * Maps free-form provider identifiers to canonical provider names. canonicalizeKnownProvider
 * lowercases the input and strips every character that is not a letter or digit, then looks it up
 * in the alias table. canonicalizeConfiguredProvider tries that first and otherwise falls back to
 * a case-insensitive match against the configured ids. Null or blank input yields null from both.
 */
package com.daltetra.dip.mira.metrics;

import java.util.Collection;
import java.util.Locale;
import java.util.Map;

import org.apache.commons.lang.StringUtils;
import org.jspecify.annotations.Nullable;

public final class MiraPricingProviderCanonicalizer {

    /**
     * Keys must be in normalized form (lowercase ASCII letters and digits only), or normalized
     * input can never match them.
     */
    private static final Map<String, String> PROVIDER_ALIASES = Map.ofEntries(
        Map.entry("aws", "AWS_BEDROCK"),
        Map.entry("awsbedrock", "AWS_BEDROCK"),
        Map.entry("amazonbedrock", "AWS_BEDROCK"),
        Map.entry("bedrock", "AWS_BEDROCK"),
        Map.entry("vertex", "VERTEX"),
        Map.entry("vertexai", "VERTEX"),
        Map.entry("googlevertexai", "VERTEX"),
        Map.entry("gcpvertexai", "VERTEX"),
        Map.entry("databricks", "DATABRICKS"),
        Map.entry("snowflake", "SNOWFLAKE"),
        Map.entry("azurefoundry", "AZURE_FOUNDRY"),
        Map.entry("azureaifoundry", "AZURE_FOUNDRY"),
        Map.entry("azureopenai", "AZURE_FOUNDRY"),
        Map.entry("azureaiopenai", "AZURE_FOUNDRY")
    );

    private MiraPricingProviderCanonicalizer() {}

    public static @Nullable String canonicalizeKnownProvider(final @Nullable String rawProviderId) {
        final String normalized = normalizeAlias(rawProviderId);
        if (normalized == null) {
            return null;
        }
        return PROVIDER_ALIASES.get(normalized);
    }

    public static @Nullable String canonicalizeConfiguredProvider(
        final @Nullable String rawProviderId,
        final Collection<String> configuredProviderIds
    ) {
        // A known alias wins over configured ids, so a configured "bedrock" still comes back as
        // AWS_BEDROCK.
        final String knownProvider = canonicalizeKnownProvider(rawProviderId);
        if (knownProvider != null) {
            return knownProvider;
        }
        final String trimmed = StringUtils.trimToNull(rawProviderId);
        if (trimmed == null) {
            return null;
        }
        // Returns the first matching configured id, trimmed, in the collection's iteration order;
        // blank configured ids become null and are skipped.
        return configuredProviderIds.stream()
            .map(StringUtils::trimToNull)
            .filter(providerId -> providerId != null && providerId.equalsIgnoreCase(trimmed))
            .findFirst()
            .orElse(null);
    }

    private static @Nullable String normalizeAlias(final @Nullable String value) {
        final String trimmed = StringUtils.trimToNull(value);
        if (trimmed == null) {
            return null;
        }
        // For example, " AWS-Bedrock " becomes "awsbedrock"; non-ASCII letters are dropped
        // entirely.
        return trimmed.toLowerCase(Locale.ROOT).replaceAll("[^a-z0-9]", "");
    }
}

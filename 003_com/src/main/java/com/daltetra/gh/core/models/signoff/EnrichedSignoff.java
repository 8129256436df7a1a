/*
 * Pairs a sign-off with a configuration that may be null.
 */
package com.daltetra.gh.core.models.signoff;

import org.jspecify.annotations.Nullable;

public class EnrichedSignoff {

    public @Nullable SignoffConfiguration signoffConfiguration;
    public Signoff signoff;

    public static EnrichedSignoff build(@Nullable SignoffConfiguration signoffConfiguration, Signoff signoff) {
        EnrichedSignoff enrichedSignoff = new EnrichedSignoff();
        // Both references are stored as given, with no copy or null check.
        enrichedSignoff.signoffConfiguration = signoffConfiguration;
        enrichedSignoff.signoff = signoff;
        return enrichedSignoff;
    }
}

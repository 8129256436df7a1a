/*
 * Gives the default enriched blueprint version of a system-provided enriched blueprint, and may
 * fail with an I/O error.
 */
package com.daltetra.gh.core.services.system;

import com.daltetra.gh.core.models.enriched.EnrichedBlueprintVersion;
import com.daltetra.gh.core.models.system.SystemProvidedEnrichedBlueprint;
import java.io.IOException;

public interface ISystemProvidedBlueprintVersionsCacheService {
    EnrichedBlueprintVersion getSystemEnrichedDefaultBlueprintVersion(SystemProvidedEnrichedBlueprint blueprint) throws IOException;
}

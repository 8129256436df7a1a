/*
 * Declares get, upsert and lock operations on Govern configuration items keyed by a string id;
 * only getConfigurationItemOrNull is annotated as possibly returning null.
 */
package com.daltetra.gh.core.services.configuration;

import com.daltetra.gh.core.models.configuration.GovernConfiguration;

import java.io.IOException;

import org.jspecify.annotations.Nullable;

public interface IGovernConfigurationDataService {
    GovernConfiguration getConfigurationItem(String itemId) throws IOException;

    @Nullable GovernConfiguration getConfigurationItemOrNull(String itemId) throws IOException;

    GovernConfiguration upsertConfigurationItem(GovernConfiguration governConfiguration) throws IOException;

    void lockConfigurationItem(String itemId) throws IOException;
}

package com.daltetra.gh.core.storage.configuration;

import com.daltetra.gh.core.models.configuration.GovernConfiguration;
import com.daltetra.gh.core.storage.IItemBasedDAO;

/**
 * Govern configuration items keyed by their type.
 */
public interface IGovernConfigurationDAO extends IItemBasedDAO<String, GovernConfiguration, GovernConfiguration> {
}

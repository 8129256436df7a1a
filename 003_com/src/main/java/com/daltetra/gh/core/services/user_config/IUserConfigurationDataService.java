package com.daltetra.gh.core.services.user_config;

import java.io.IOException;

/**
 * The per-user configuration stored by Govern: its "pages" object holds the settings of each
 * custom page, keyed by the custom page id.
 */
public interface IUserConfigurationDataService {
    /**
     * Drops the settings of a deleted custom page from every user configuration.
     */
    void removeCustomPageId(String customPageId) throws IOException;
}

/*
 * Removes one custom page key from the pages object of each stored user configuration, in one SQL
 * update.
 */
package com.daltetra.gh.core.services.user_config;

import com.daltetra.gh.core.services.utils.GHWriteTransaction;
import com.daltetra.gh.core.storage.sql.AbstractPostgreSQLClient;

import org.springframework.stereotype.Service;

@Service
public class UserConfigurationDataService extends AbstractPostgreSQLClient implements IUserConfigurationDataService {

    @Override
    @GHWriteTransaction
    public void removeCustomPageId(String customPageId) {
        // The WHERE clause limits the update to rows that hold the key. The id is bound twice,
        // once per placeholder.
        querydslJdbcTemplate.update(
                "UPDATE user_configuration SET user_configuration_json = jsonb_set(user_configuration_json, '{pages}', (user_configuration_json -> 'pages') - ?::text)"
                        + " WHERE jsonb_exists(user_configuration_json -> 'pages', ?::text)",
                customPageId, customPageId);
    }
}

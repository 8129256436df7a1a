/*
 * When Spring initializes this bean, it first checks the current database schema version and then
 * syncs all user mappings. An exception from either call fails bean creation and so stops startup.
 */
package com.daltetra.gh.core.services.admin;

import com.daltetra.gh.core.services.plugins.IPluginsLoadService;
import com.daltetra.gh.core.services.security.mappings.IUsersMappingsService;

import jakarta.annotation.PostConstruct;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

/**
 * Whenever run at startup, is expected to perform tasks requiring access to the database.
 */
@Service
public class ServerStartupDatabaseService {
    @Autowired private IMigrationService migrationService;
    @Autowired private IUsersMappingsService usersMappingsService;

    @Autowired private IPluginsLoadService pluginsLoadService;

    @PostConstruct
    public void doServerStartupDatabaseTasks() throws Exception {
        // Runs first, so the schema is checked before mapping data is read or written.
        migrationService.checkCurrentSchemaVersion();
        usersMappingsService.startUpSyncAll();
    }
}

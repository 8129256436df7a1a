package com.daltetra.gh.core.services.admin;

import jakarta.annotation.PostConstruct;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

/**
 * Checks at server start that the database schema is the one this build runs on.
 */
@Service
public class ServerStartupChecksService {
    @Autowired private IMigrationService migrationService;

    /**
     * Runs during bean initialization, so a schema of another version fails startup.
     */
    @PostConstruct
    public void doServerStartupChecks() throws Exception {
        migrationService.checkCurrentSchemaVersion();
    }
}

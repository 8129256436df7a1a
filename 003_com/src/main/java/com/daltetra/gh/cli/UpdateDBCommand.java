/*
 * Command that migrates the database up to the configuration version this build reports. It boots
 * the Spring setup with a database. It then calls the migration service inside an
 * INTERNAL_MIGRATION action context and logs the version returned.
 */
package com.daltetra.gh.cli;

import com.daltetra.dip.cli.CLICommand;
import com.daltetra.dip.cli.DKU;
import com.daltetra.dip.DKUApp;
import com.daltetra.dip.server.SpringUtils;
import com.daltetra.dip.utils.DKULogger;
import com.daltetra.gh.GHSpring;
import com.daltetra.gh.core.context.GovernActionContext;
import com.daltetra.gh.core.models.history.ActionType;
import com.daltetra.gh.core.services.admin.IMigrationService;

import org.apache.commons.cli.Options;
import org.springframework.transaction.PlatformTransactionManager;

/**
 * Command to update the database structure
 */
public class UpdateDBCommand extends CLICommand {
    private final static DKULogger logger = DKULogger.getLogger("dku.cli.govern-update-db");

    public static final String COMMAND_NAME = "__update-db";

    @Override
    public String usageString() {
        return COMMAND_NAME;
    }

    @Override
    public String description() {
        return "Update the Daltetra Govern database to the latest version";
    }

    @Override
    public Options opts() {
        Options o = new Options();
        DKU.addGlobalOptions(o);
        return o;
    }

    @Override
    public int execute(String[] args) throws Exception {
        // Only the global options are declared, so the parsed command line is not needed
        // afterwards.
        parseAndMiniSetup(args, COMMAND_NAME, true);

        GHSpring.doCLISetupWithDB();
        IMigrationService migrationService = SpringUtils.getBean(IMigrationService.class);
        PlatformTransactionManager transactionManager = SpringUtils.getBean(PlatformTransactionManager.class);
        // Unlike init-db, no checkNoneVersion call comes first, the first flag passed is false,
        // and no setup name is given.
        try (GovernActionContext.ContextContainer ignoredGovernActionContext = GovernActionContext.attachNewContext(ActionType.INTERNAL_MIGRATION, null)) {
            // Long.parseLong throws NumberFormatException if conf_version is not a whole number,
            // before any migration starts.
            Long version = migrationService.migrateToVersion(false, Long.parseLong(DKUApp.getDSSVersion().conf_version), transactionManager, null);
            logger.info("DB successfully updated at version " + version);
        }

        return 0;
    }
}

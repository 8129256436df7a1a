/*
 * Command that migrates the database to the configuration version this build reports, with the
 * migration service's first flag set to true. It reads an optional setup name and boots the Spring
 * setup with a database. It runs the migration service's version check and then migrates inside an
 * INTERNAL_MIGRATION action context, logging the version reached.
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

import java.util.Optional;

import org.apache.commons.cli.CommandLine;
import org.apache.commons.cli.Option;
import org.apache.commons.cli.Options;
import org.springframework.transaction.PlatformTransactionManager;

public class InitDBCommand extends CLICommand {
    private final static DKULogger logger = DKULogger.getLogger("dku.cli.govern-init-db");

    public static final String COMMAND_NAME = "init-db";

    @Override
    public String usageString() {
        return COMMAND_NAME;
    }

    @Override
    public String description() {
        return "Init the database with the structure and provided objects needed for Daltetra Govern";
    }

    @Override
    public Options opts() {
        Options o = new Options();
        DKU.addGlobalOptions(o);
        // The option may be given with or without a value, which is why execute falls back to
        // "default" in two separate cases.
        o.addOption(Option.builder("newInstallSetup")
                .desc("[Optional] Run a new install setup")
                .hasArg()
                .optionalArg(true)
                .build());
        return o;
    }

    @Override
    public int execute(String[] args) throws Exception {
        CommandLine cmdLine = parseAndMiniSetup(args, COMMAND_NAME, true);

        // Absent option gives "default"; "-newInstallSetup" with no value makes getOptionValue
        // return null, also mapped to "default"; "-newInstallSetup custom" gives "custom".
        String newInstallSetup = cmdLine.hasOption("newInstallSetup") ? Optional.ofNullable(cmdLine.getOptionValue("newInstallSetup")).orElse("default") : "default";

        GHSpring.doCLISetupWithDB();
        IMigrationService migrationService = SpringUtils.getBean(IMigrationService.class);
        PlatformTransactionManager transactionManager = SpringUtils.getBean(PlatformTransactionManager.class);
        // Called before the migration starts, so its check runs ahead of any migration step.
        migrationService.checkNoneVersion();
        Long version;
        // The container is named ignored because only its lifetime matters; attachNewContext
        // throws IllegalStateException if this thread already holds a context.
        try (GovernActionContext.ContextContainer ignoredGovernActionContext = GovernActionContext.attachNewContext(ActionType.INTERNAL_MIGRATION, null)) {
            // conf_version must parse as a long, or NumberFormatException ends the command before
            // migrating; the version returned here is what gets logged.
            version = migrationService.migrateToVersion(true, Long.parseLong(DKUApp.getDSSVersion().conf_version), transactionManager, newInstallSetup);
        }

        logger.info("DB successfully initialized at version " + version);
        return 0;
    }
}

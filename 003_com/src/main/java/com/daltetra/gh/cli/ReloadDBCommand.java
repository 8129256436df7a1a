/*
 * Command that rebuilds the database from a dump directory. It requires -s SOURCE_DIR and reads
 * the dump's version from that directory. It migrates the schema to that version with no setup
 * name, then hands the directory to the dump DAO to load the data. Both steps run inside one
 * INTERNAL_LOAD_HISTORY action context. The -e and --no-diagdb flags are passed through to the
 * reload as booleans.
 */
package com.daltetra.gh.cli;

import com.daltetra.dip.cli.CLICommand;
import com.daltetra.dip.cli.DKU;
import com.daltetra.dip.server.SpringUtils;
import com.daltetra.dip.utils.DKULogger;
import com.daltetra.gh.GHSpring;
import com.daltetra.gh.core.context.GovernActionContext;
import com.daltetra.gh.core.models.history.ActionType;
import com.daltetra.gh.core.services.admin.IMigrationService;
import com.daltetra.gh.core.storage.admin.IDBDumpDAO;
import com.daltetra.gh.core.storage.sql.admin.DBDumpDAO;

import java.io.File;

import org.apache.commons.cli.CommandLine;
import org.apache.commons.cli.Option;
import org.apache.commons.cli.Options;
import org.springframework.transaction.PlatformTransactionManager;

/**
 * Command to reload the database from a dump
 */
public class ReloadDBCommand extends CLICommand {
    private final static DKULogger logger = DKULogger.getLogger("dku.cli.govern-reload-db");

    public static final String COMMAND_NAME = "__reload-db";

    @Override
    public String usageString() {
        return COMMAND_NAME + " -s SOURCE_DIR [options]";
    }

    @Override
    public String description() {
        return "Reload the database";
    }

    @Override
    public Options opts() {
        Options o = new Options();
        DKU.addGlobalOptions(o);
        Option sourceDir = Option.builder("s").longOpt("source")
                .hasArg(true).argName("SOURCE_DIR").desc("Source directory where dump is located")
                .build();
        Option excludeHistory = Option.builder("e").longOpt("exclude-history")
                .hasArg(false).desc("Exclude history tables")
                .build();
        // Built with only a long name, so it is given as --no-diagdb and looked up by that name in
        // execute.
        Option noDiagDb = Option.builder().longOpt("no-diagdb")
                .hasArg(false).desc("Disable diagnostic DB tagging (enabled by default)")
                .build();
        o.addOption(sourceDir);
        o.addOption(excludeHistory);
        o.addOption(noDiagDb);
        return o;
    }

    @Override
    public int execute(String[] args) throws Exception {
        CommandLine cmdLine = parseAndMiniSetup(args, COMMAND_NAME, true);
        // Checked before any Spring or database setup, so a missing source directory returns
        // usage(1, ...) without touching the database.
        if (!cmdLine.hasOption("s")) {
            return usage(1, "Missing SOURCE_DIR argument");
        }
        String sourceDirValue = cmdLine.getOptionValue("s");
        boolean excludeHistory = cmdLine.hasOption("e");
        boolean noDiagDb = cmdLine.hasOption("no-diagdb");
        // The same File is used both to read the dump version and to reload the data.
        File sourceDirFile = new File(sourceDirValue);

        GHSpring.doCLISetupWithDB();
        IMigrationService migrationService = SpringUtils.getBean(IMigrationService.class);
        PlatformTransactionManager transactionManager = SpringUtils.getBean(PlatformTransactionManager.class);
        // Same version check as init-db, done before the dump is read.
        migrationService.checkNoneVersion();
        // Targets the dump's own version rather than the build's configuration version that
        // init-db uses.
        Long dumpVersion = DBDumpDAO.getDumpVersion(sourceDirFile);
        try (GovernActionContext.ContextContainer ignoredGovernActionContext = GovernActionContext.attachNewContext(ActionType.INTERNAL_LOAD_HISTORY, null)) {
            // Passes true as the first flag, as init-db does, but null as the setup name; the log
            // line below runs only if this returns normally.
            migrationService.migrateToVersion(true, dumpVersion, transactionManager, null);
            logger.info("migrated db to version: " + dumpVersion);
            IDBDumpDAO dbDumpDAO = SpringUtils.getBean(IDBDumpDAO.class);
            // Runs after the migration and inside the same action context.
            dbDumpDAO.reloadDB(sourceDirFile, excludeHistory, noDiagDb);
        }

        return 0;
    }
}

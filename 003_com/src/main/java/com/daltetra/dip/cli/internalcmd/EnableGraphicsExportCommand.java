/*
 * Turns on graphics export in the general settings from the command line. execute runs the minimal
 * CLI setup and initialises Spring and the core services. It then reads general-settings.json,
 * sets the export flag and commits, all inside one write transaction.
 */
package com.daltetra.dip.cli.internalcmd;

import com.daltetra.dip.cli.CLICommandWithInvalidateCommonFilesCache;
import com.daltetra.dip.cli.CLISetup;
import com.daltetra.dip.dao.GeneralSettingsDAO;
import com.daltetra.dip.server.services.DKUTransactionService;
import com.daltetra.dip.transactions.ifaces.RWTransaction;
import com.daltetra.dip.utils.DKULogger;

import org.apache.commons.cli.Options;

public class EnableGraphicsExportCommand  extends CLICommandWithInvalidateCommonFilesCache {
    
    @Override
    public String usageString() {
        return "__enable-graphics-export";
    }

    @Override
    public String description() {
        return "";
    }

    public Options opts() {
        return new Options(); 
    }

    @Override
    public int execute(String[] args) throws Exception {
        parseAndMiniSetup(args, usageString(), true);
        CLISetup.doSpringUtilsAndCoreServicesSetupForTestsAndCLI();
        
        // Resources close in reverse order, the write transaction first and then its service.
        try (DKUTransactionService ts = new DKUTransactionService();  RWTransaction rwt = ts.beginWriteAsDSS()) {
            GeneralSettingsDAO.GeneralSettings gs = rwt.readObject("general-settings.json", GeneralSettingsDAO.GeneralSettings.class);
            logger.info("Setting-up graphics export");        
            // Setting the flag is idempotent: a second run writes the same value and commits
            // again.
            gs.graphicsExportsEnabled = true;
            rwt.writeObject("general-settings.json", gs);
            rwt.commit("CLI: Enabled graphics (dashboard and flow) export (from command-line)");
        }
   
        return 0;
    }
    @Override
    protected boolean warnIfCacheInvalidationFails() {
        return false;
    }
    
    private static DKULogger logger = DKULogger.getLogger("dku.cli.graphicsExport");

}

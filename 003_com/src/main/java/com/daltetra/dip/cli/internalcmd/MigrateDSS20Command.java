/*
 * Runs the second step of a tag-file migration. After option parsing and a full backend-style
 * Spring setup, it opens a write transaction, autowires a fresh TaggingService, has it prepare the
 * tag files, and commits with a migration message.
 */
package com.daltetra.dip.cli.internalcmd;

import com.daltetra.dip.cli.CLICommand;
import com.daltetra.dip.cli.CLISetup;
import com.daltetra.dip.cli.DKU;
import com.daltetra.dip.server.SpringUtils;
import com.daltetra.dip.server.services.TaggingService;
import com.daltetra.dip.server.services.TransactionService;
import com.daltetra.dip.transactions.ifaces.RWTransaction;

import org.apache.commons.cli.Options;
import org.apache.log4j.Logger;

public class MigrateDSS20Command extends CLICommand {

    @Override
    public String usageString() {
        return "__migrate_dss20";
    }

    @Override
    public String description() {
        return "";
    }

    @Override
    public Options opts() {
        Options options = new Options();
        DKU.addGlobalOptions(options);
        return options;
    }

    @Override
    public int execute(String[] args) throws Exception {
        parseAndMiniSetup(args, usageString(), true);

        CLISetup.doFullSpringSetupLikeBackend();

        logger.info("Starting migration step 2");
        TransactionService ts = SpringUtils.getBean(TransactionService.class);
        try (RWTransaction rwt = ts.beginWriteAsDSS()) {
            TaggingService ts1 = new TaggingService();
            // The service is created with new, so its dependencies come only from this explicit
            // autowire call, which must precede its use.
            SpringUtils.getInstance().autowire(ts1);
            ts1.prepareTagsFiles14To20Migration();
            // If preparation throws, the commit is skipped and try-with-resources closes the
            // transaction.
            rwt.commit("Migrated to DSS 2.0");
        }

        return 0;
    }

    private static Logger logger = Logger.getLogger("dku.cli.migration");
}

/*
 * Imports Hive table definitions as datasets from the command line. After parsing options, it asks
 * the local backend through a privileged client to list a database's tables, import all of them,
 * or import the named ones. Positional arguments are read by index: index 1 is the Hive database,
 * index 2 the target project, and index 3 onward the table names. Listing prints each returned
 * entry and exits. Both import modes return candidates that are printed as a table with one row
 * per Hive table and an outcome taken from each result's error and warning flags.
 */
package com.daltetra.dip.cli;

import com.daltetra.dip.coremodel.InfoMessage;
import com.daltetra.dip.hive.massimport.HiveImportabilityChecker;
import com.daltetra.dip.rpc.LocalBackendPrivilegedIntercomAPIClient;
import com.daltetra.dip.utils.JSON;
import com.google.common.base.Joiner;
import com.google.common.collect.Lists;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.cli.CommandLine;
import org.apache.commons.cli.Options;
import org.apache.log4j.Logger;

public class HiveImportCommand extends CLICommand {

    @Override
    public Options opts() {
        Options opts = new Options();
        // Global options are registered first so parsing accepts them alongside -l and -a.
        DKU.addGlobalOptions(opts);
        opts.addOption("l", "list", false, "List the tables of a database");
        opts.addOption("a", "all", false, "Import all tables from a project");

        return opts;
    }

    @Override
    public String usageString() {
        return "dku hive-import [-l] [-a] HIVE_DATABASE [DSS_PROJECT TABLE ...]";
    }

    @Override
    public String description() {
        return "Imports Hive tables definitions as DSS datasets\n"
                +  "Listing tables in a Hive DB:\n"
                +  "  dku hive-import -l HIVE_DATABASE\n"
                +  "Import all tables from a Hive DB to a project:\n"
                +  "  dku hive-import -a HIVE_DATABASE DSS_PROJECT\n"
                +  "Import select tables from a Hive DB to a project:\n"
                +  "  dku hive-import HIVE_DATABASE DSS_PROJECT TABLE1 [TABLE2 ...]\n"
                ;
    }


    @SuppressWarnings("unchecked")
    @Override
    public int execute(String[] args) throws Exception {
        CommandLine cmdline = parseAndMiniSetup(args, "hive-import");

        HiveImportabilityChecker.HiveTablesImportCandidates retList;
        // The client is closed when this block ends, before the output is formatted. Every branch
        // returns, throws or sets retList, so retList is assigned once the block completes.
        try (LocalBackendPrivilegedIntercomAPIClient client = new LocalBackendPrivilegedIntercomAPIClient()) {
            if (cmdline.hasOption("l")) {
                // Listing needs only the database at index 1, so two positional arguments are
                // enough.
                if (cmdline.getArgs().length < 2) {
                    throw new IllegalArgumentException("Missing arguments");
                }
                // The response is read as a raw List, which is why execute suppresses unchecked
                // warnings; each element is printed with its toString.
                for (Object o : (List<Object>) client.postFormToJSON("/dip/api/pintercom/dku/hive-import-list-tables", List.class, "database", cmdline.getArgs()[1])) {
                    System.out.println(o);
                }
                return 0;
            } else if (cmdline.hasOption("a")) {
                if (cmdline.getArgs().length < 3) {
                    throw new IllegalArgumentException("Missing arguments");
                }
                retList = client.postFormToJSON("/dip/api/pintercom/dku/hive-import-all-tables", HiveImportabilityChecker.HiveTablesImportCandidates.class, 
                                    "targetProject", cmdline.getArgs()[2],
                                    "database", cmdline.getArgs()[1],
                                    "tables", JSON.json(Lists.newArrayList(cmdline.getArgs()[2]))
                                );
            } else {
                // Three positional arguments pass this check even when no table names follow, and
                // then an empty JSON list is sent.
                if (cmdline.getArgs().length < 3) {
                    throw new IllegalArgumentException("Missing arguments");
                }
                List<String> tablesList = new ArrayList<>();
                // Table names start at index 3; e.g. with five positional arguments, indexes 3 and
                // 4 become a two-element list.
                for (int i = 3; i < cmdline.getArgs().length; i++) {
                    tablesList.add(cmdline.getArgs()[i]);
                }
                retList = client.postFormToJSON("/dip/api/pintercom/dku/hive-import-tables", HiveImportabilityChecker.HiveTablesImportCandidates.class, 
                                "targetProject", cmdline.getArgs()[2],
                                "database", cmdline.getArgs()[1],
                                "tables", JSON.json(tablesList)
                );
            }
        }

        TabulatedOutput to = new TabulatedOutput();
        to.addRow("# Table", "OK", "Dataset", "Message");
        for (HiveImportabilityChecker.HiveTableImportCandidate res: retList.tables) {
            List<String> messages = Lists.newArrayList();
            for (InfoMessage m : res.messages.messages) {
                messages.add(m.toString());
            }
            // Error takes priority over warning: a result flagged with both shows FAILED, and one
            // flagged with neither shows SUCCESS.
            String outcome = "SUCCESS";
            if (res.messages.error) {
                outcome = "FAILED";
            } else if (res.messages.warning) {
                outcome = "WARNING";
            }
            // All messages are joined with commas into one cell, so a result with no messages
            // leaves that column empty.
            to.addRow(res.table, outcome, res.datasetName, Joiner.on(", ").join(messages));
        }
        System.out.println(to.format());

        // The command returns 0 even when some rows are FAILED; per-table failures show only in
        // the printed table.
        return 0;
    }

    private static Logger logger = Logger.getLogger("dku.hive.import");
}

/*
 * Synchronizes the Hive metastore for each dataset named on the command line, covering all
 * partitions of each, through a single synchronizer opened with an empty auth context. Each name
 * is resolved as a full project-qualified name and loaded from the datasets DAO. It must be of
 * type HDFS and have synchronization enabled, or the command throws. The first failing dataset
 * stops the run, while datasets handled before it have already been synchronized. The `-n` flag
 * only outputs the synchronization commands, and `-f` overwrites Hive tables that already exist.
 */
package com.daltetra.dip.cli;

import com.daltetra.dip.coremodel.Dataset;
import com.daltetra.dip.coremodel.SerializedDataset;
import com.daltetra.dip.hive.HiveMetastoreSynchronizer;
import com.daltetra.dip.hive.HiveMetastoreSynchronizerFactory;
import com.daltetra.dip.hive.MetastoreSynchronizationUtils;
import com.daltetra.dip.security.DSSAuthCtx;
import com.daltetra.dip.server.services.DKUTransactionService;
import com.daltetra.dip.transactions.ifaces.Transaction;
import com.daltetra.dip.util.DatasetLocUtils;
import com.daltetra.dip.utils.ErrorContext;

import org.apache.commons.cli.CommandLine;
import org.apache.commons.cli.Options;

public class HiveMetastoreSynchronizeCommand extends CLICommand {
    @Override
    public Options opts() {
        Options opts = new Options();
        DKU.addGlobalOptions(opts);
        opts.addOption("n", "dry-run", false, "Only output the synchronization commands");
        opts.addOption("f", "force-drop", false, "Overwrite already existing Hive tables");
        return opts;
    }

    @Override
    public String usageString() {
        return "dku hive-metastore-synchronize DATASET [DATASET ...]";
    }

    @Override
    public String description() {
        return "Synchronize the Hive metastore for all partitions of a dataset";
    }

    @Override
    public int execute(String[] args) throws Exception {
        CommandLine cmdline = parseAndMiniSetup(args, "hive-metastore-synchronize");
        // The full backend-like Spring setup is needed here, unlike the lighter setup used by
        // other commands, before the synchronizer factory and DAO are used.
        CLISetup.doFullSpringSetupLikeBackend();

        try (HiveMetastoreSynchronizer synchronizer = HiveMetastoreSynchronizerFactory.getSynchronizer(DSSAuthCtx.newNone())) {
            boolean simulate = cmdline.hasOption('n');
            boolean forceDrop = cmdline.hasOption('f');
            // Index 0 of the positional arguments is the command name, so one or fewer means no
            // dataset was given.
            if (cmdline.getArgs().length <= 1) {
                throw new IllegalArgumentException("Missing dataset parameter");
            }

            try (DKUTransactionService transactionService = new DKUTransactionService()) {
                try (Transaction t = transactionService.beginRead()) {
                    // Starts at 1 to skip the command name, handling each dataset in order within
                    // one read transaction.
                    for (int i = 1; i < cmdline.getArgs().length; i++) {
                        String ds = cmdline.getArgs()[i];
                        // `resolveFull` takes a qualified name such as `PROJ.mydata`; its project
                        // key and name are then used for the DAO lookup.
                        DatasetLocUtils.DatasetLoc loc = DatasetLocUtils.resolveFull(ds);
                        SerializedDataset sd = CLISetup.getDatasetsDAO().getMandatory(loc.getProjectKey(), loc.getName());

                        Dataset dataset = Dataset.fromSerialized(sd);

                        // The type check is exact and case-sensitive against "HDFS".
                        if (!dataset.getType().equals("HDFS")) {
                            throw ErrorContext.iaef("Dataset %s is not a HDFS dataset", dataset.getFullName());
                        }
                        MetastoreSynchronizationUtils.SynchronizationRequestedStatus requestedStatus = MetastoreSynchronizationUtils.synchronizationRequested(DSSAuthCtx.newNone(), dataset);
                        // When synchronization is not requested, the returned reason is put into
                        // the error message.
                        if (!requestedStatus.requested) {
                            throw ErrorContext.iaef("Synchronization is not enabled on dataset %s. %s", dataset.getFullName(), requestedStatus.reason);
                        }

                        synchronizer.synchronizeOneDataset(
                                dataset, simulate, forceDrop, HiveMetastoreSynchronizer.SynchronizeOneDatasetPartitionReason.OTHER, null, true);
                    }
                }
            }
        }
        return 0;
    }
}

/*
 * Runs Twitter streaming for one dataset for a fixed number of seconds. It validates three
 * positional arguments and loads the dataset in a read transaction. After checking that the
 * dataset's type is "Twitter", it passes the dataset and connection name to a
 * TwitterStreamManager. The manager then starts streaming, sleeps for the requested time, stops
 * and unregisters the dataset, all before the transaction service is closed.
 */
package com.daltetra.dip.cli;

import com.daltetra.dip.coremodel.Dataset;
import com.daltetra.dip.coremodel.SerializedDataset;
import com.daltetra.dip.datasets.twitter.TwitterDatasetConfig;
import com.daltetra.dip.datasets.twitter.TwitterStreamManager;
import com.daltetra.dip.server.services.DKUTransactionService;
import com.daltetra.dip.transactions.ifaces.Transaction;
import com.daltetra.dip.util.DatasetLocUtils;
import com.daltetra.dip.utils.ErrorContext;
import com.google.common.base.Joiner;

import java.util.List;
import java.util.concurrent.TimeUnit;

import org.apache.commons.cli.CommandLine;
import org.apache.commons.cli.Options;

/**
 * Define twitter streamer
 */
public class TwitterCommand extends CLICommand {

    @Override
    public String usageString() {
        return "dku twitter dataset_name connection_name running_time_in_s" + String.format("%n") + String.format("%n")
                + "Warning : Do NOT run several instances at once or your IP could be banned by twitter";
    }

    @Override
    public String description() {
        return "Manage twitter streaming";
    }

    @Override
    public Options opts() {
        Options opts = new Options();
        DKU.addGlobalOptions(opts);
        return opts;
    }

    @Override
    public int execute(String[] args) throws Exception {
        CommandLine cmdLine = parseAndMiniSetup(args, "twitter");
        String datasetName, connectionName;
        int timeOut;

        // Arguments are checked one at a time, so the message names the first missing one:
        // dataset, then connection, then running time.
        if (cmdLine.getArgs().length < 2) {
            return usage(1, "Missing 'dataset_name' argument");
        }
        if (cmdLine.getArgs().length < 3) {
            return usage(1, "Missing 'connection_name' argument");
        }
        if (cmdLine.getArgs().length < 4) {
            return usage(1, "Missing 'running_time_in_s' argument");
        }
        else {
            datasetName = cmdLine.getArgs()[1];
            connectionName = cmdLine.getArgs()[2];
            // A non-numeric running time makes Integer.parseInt throw NumberFormatException, so
            // the command fails before any setup.
            timeOut = Integer.parseInt(cmdLine.getArgs()[3]);
        }

        CLISetup.doSpringUtilsAndCoreServicesSetupForTestsAndCLI();

        try (DKUTransactionService transactionService = new DKUTransactionService()) {
            Dataset dataset;

            // The transaction only covers loading the dataset; streaming runs after it has closed.
            try (Transaction ignored = transactionService.beginRead()) {
                SerializedDataset sd = CLISetup.getDatasetsDAO().getMandatory(DatasetLocUtils.resolveFull(datasetName));
                dataset = Dataset.fromSerialized(sd);
            }

            // The type must equal "Twitter" exactly, including case.
            if (!dataset.getType().equals("Twitter")) {
                throw ErrorContext.iae("Dataset is not a twitter dataset");
            }

            List<String> keywords = dataset.getParamsAs(TwitterDatasetConfig.class).keywords;

            System.out.println("Keywords filtered in : " + Joiner.on(",").join(keywords));
            TwitterStreamManager manager = new TwitterStreamManager();

            // The manager needs the dataset and the connection before startStreaming is called.
            manager.registerDataset(dataset);

            manager.setConnection(connectionName);

            manager.startStreaming();

            // Blocks this thread for the whole run; for example, an argument of 300 streams for
            // about five minutes before stopStreaming.
            TimeUnit.SECONDS.sleep(timeOut);

            manager.stopStreaming();

            manager.removeDataset(datasetName);

        }

        return 0;
    }

}

/*
 * Gathers the `.rrd` files found in each folder under the deployments and scopes activity-metric
 * directories, reads each file's activity-metrics version, and rewrites any below version 3 unless
 * `--dry-run` is given. Files are handled one at a time. An exception on one file is logged with
 * its causes, and the loop moves on to the next file. After the loop the command returns 0
 * whatever the per-file outcomes were, and it logs how many files were, or would have been,
 * migrated.
 */
package com.daltetra.dip.cli.internalcmd;

import com.daltetra.dip.ApplicationConfigurator;
import com.daltetra.dip.cli.CLICommand;
import com.daltetra.dip.cli.DKU;
import com.daltetra.dip.deployer.apideployer.monitoring.RrdUtils;
import com.daltetra.dip.logging.MainLoggingConfigurator;
import com.daltetra.dip.utils.DKUFileUtils;
import com.daltetra.dip.utils.DKULogger;
import com.daltetra.dip.utils.ExceptionUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.apache.commons.cli.CommandLine;
import org.apache.commons.cli.Options;

public class UpgradeActivityRrdFilesCommand extends CLICommand {

    @Override
    public String usageString() {
        return "__upgrade_activity_rrd_files [--dry-run]";
    }

    @Override
    public String description() {
        return "Upgrade activity metric rrd files, e.g to take account new fields.";
    }

    @Override
    public Options opts() {
        Options options = new Options();
        DKU.addGlobalOptions(options);
        // With commons-cli the option can be given as `-n` or `--dry-run`; `hasOption("dry-run")`
        // in `execute` matches either form.
        options.addOption("n", "dry-run", false, "Dry run. Only lists rrd files that will be updated.");
        return options;
    }

    @Override
    public int execute(String[] args) throws Exception {
        CommandLine cmdLine = parseAndMiniSetup(args, "__upgrade_activity_rrd_files", true);
        boolean dryRun = cmdLine.hasOption("dry-run");
        ApplicationConfigurator.setProcessType(MainLoggingConfigurator.ProcessType.DKU);
        logger.info("Starting upgrading of activity rrd files to v3" + (dryRun ? " (dry run)" : ""));
        logger.info("Will consider files in " + ApplicationConfigurator.getFile("run/endpoint-activity-metrics/deployments") + "/*/*.rrd and " + ApplicationConfigurator.getFile("run/endpoint-activity-metrics/scopes") + "/*/*.rrd");
        List<File> activityRrds = new ArrayList<>();
        // Each entry under deployments is listed in turn, keeping names ending in `.rrd`.
        // Lowercasing with `Locale.ROOT` makes the match case-insensitive whatever the default
        // locale, so `A.RRD` also matches.
        for (File deploymentFolder : DKUFileUtils.listFiles(ApplicationConfigurator.getFile("run/endpoint-activity-metrics/deployments"))) {
            activityRrds.addAll(DKUFileUtils.listFiles(deploymentFolder, (dir, name) -> name.toLowerCase(Locale.ROOT).endsWith(".rrd")));
        }
        // The scopes tree is scanned the same way, and its matches join the same list, so all
        // files are counted before any is processed.
        for (File deploymentFolder : DKUFileUtils.listFiles(ApplicationConfigurator.getFile("run/endpoint-activity-metrics/scopes"))) {
            activityRrds.addAll(DKUFileUtils.listFiles(deploymentFolder, (dir, name) -> name.toLowerCase(Locale.ROOT).endsWith(".rrd")));
        }

        logger.info(activityRrds.size() + " files found. Processing, this might take some time.");
        int upgradedCount = 0;
        for (File rrdFile : activityRrds) {
            try {
                // The version is read from the file itself, not from its name or location.
                int rrdVersion = RrdUtils.getRrdActivityMetricsVersion_NT(rrdFile);
                // Versions up to 2 go through the upgrade branch; version 3 or anything higher is
                // reported as up to date and skipped.
                if (rrdVersion < 3) {
                    if (dryRun) {
                        logger.info(rrdFile.getAbsolutePath() + " is v" + rrdVersion + ". Dry run, not updating it to v3");
                    } else {
                        RrdUtils.updateActivityRrdFile_NT(rrdFile);
                    }
                    // Counted in both modes, so the dry-run total tells how many files a real run
                    // would try to migrate.
                    upgradedCount++;
                } else {
                    logger.info(rrdFile.getAbsolutePath() + " already up-to date, skipping");
                }
            } catch(Exception e) {
                logger.errorV("Can't upgrade " + rrdFile.getAbsolutePath(), ExceptionUtils.getMessageWithCauses(e));
            }
        }

        logger.info("End of rrd file upgrade. " + upgradedCount + " files " + (dryRun ? "would have been migrated (dry run)" : "migrated"));
        return 0;
    }

    private static final DKULogger logger = DKULogger.getLogger("dku.cli.migration.projects-version-tag");
}

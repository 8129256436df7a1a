/*
 * Starts a dataset build job on the local backend and blocks until it finishes. execute parses
 * dataset=partition targets into a JobDef and chooses the recursion mode from the flags. It posts
 * the job through the privileged intercom client, then polls its status every three seconds. The
 * exit code is 0 when the final state is DONE and 1 for ABORTED or FAILED; bad arguments give
 * usage codes 1 or 2.
 */
package com.daltetra.dip.cli;

import com.daltetra.dip.ApplicationConfigurator;
import com.daltetra.dip.coremodel.JobDef;
import com.daltetra.dip.dataflow.JobState;
import com.daltetra.dip.dataflow.jobrunner.status.EnhancedSerializedJobStatus;
import com.daltetra.dip.dataflow.utils.FlowJobUtils;
import com.daltetra.dip.rpc.LocalBackendPrivilegedIntercomAPIClient;
import com.daltetra.dip.util.DatasetLocUtils;
import com.daltetra.dip.util.Id;
import com.daltetra.dip.utils.JSON;

import org.apache.commons.cli.CommandLine;
import org.apache.commons.cli.DefaultParser;
import org.apache.commons.cli.Options;
import org.apache.log4j.Logger;

public class BuildCommand extends CLICommand {

	@Override
	public Options opts() {
		Options opts = new Options();
		opts.addOption("n", false, "Dry run");
		opts.addOption("R", false, "Recurse and compute dependencies, prune unneeded tasks");
		opts.addOption("m", "missing-only", false,
				"Recurse and compute dependencies, only build 'missing' datasets/partitions");
		opts.addOption("f", "forced", false, "Recurse and compute dependencies, rebuild all");
		opts.addOption("ms", "hive-metastore", false, "Synchronize Hive metastore");
		DKU.addGlobalOptions(opts);
		return opts;
	}

	@Override
	public String usageString() {
		return "dku build [options] dataset=partition [dataset=partition...]";
	}

	@Override
	public String description() {
		return "Compute a partition of a dataset, using the DIP recipes";
	}

	@Override
	public int execute(String[] args) throws Exception {
		ApplicationConfigurator.autoconfigure();
		CommandLine cmdLine = new DefaultParser().parse(opts(), args);
		if (cmdLine.hasOption('h')) {
			return usage(0, null);
		}
		// These asserts check only when the JVM runs with assertions enabled; argument 0 is
		// expected to be the command name.
		assert (cmdLine.getArgs().length >= 1);
		assert (cmdLine.getArgs()[0].equals("build"));

		CLISetup.setupVerbose(cmdLine);

		JobDef newJob = new JobDef();
		newJob.initiator = System.getProperty("user.name") + " (cli)";
		newJob.initiationTimestamp = System.currentTimeMillis();

		if (cmdLine.getArgs().length == 1) {
			return usage(1, "Missing output dataset=partition");
		}

		newJob.name = "build";
		// The name joins every target with '=' and '/' turned into '_'; for example, 'P.ds=part/a'
		// gives 'build_P.ds_part_a'. The project key is the text before the first dot of each
		// target, so the last target's prefix is the one kept.
		for (int i = 1; i < cmdLine.getArgList().size(); i++) {
			String dp = cmdLine.getArgs()[i];
			newJob.name += "_" + dp.replace("=", "_").replace("/", "_");
			newJob.projectKey = dp.split("\\.")[0];
		}
		newJob.name = newJob.name.substring(0, Math.min(newJob.name.length(), 200));

		for (int i = 1; i < cmdLine.getArgList().size(); i++) {
			String dp = cmdLine.getArgs()[i];
			// Split on '=': one chunk builds the dataset with a null partition, and two give
			// dataset and partition. A value such as 'P.ds=a=b' yields three chunks and exit code
			// 2.
			String[] chunks = dp.split("=");

			if (chunks.length == 1) {
				DatasetLocUtils.DatasetLoc loc = DatasetLocUtils.resolveSmart(null, chunks[0]);
				newJob.outputs.add(new JobDef.JobOutput(loc.getProjectKey(), loc.getName(), null));
			} else if (chunks.length == 2) {
				DatasetLocUtils.DatasetLoc loc = DatasetLocUtils.resolveSmart(null, chunks[0]);
				newJob.outputs.add(new JobDef.JobOutput(loc.getProjectKey(), loc.getName(), chunks[1]));
			} else {
				return usage(2, "Bad format for output : " + dp + ", expected dataset=partition");
			}
		}

		// Flags are checked in this order, so -R wins over -f and -f wins over -m; with none set,
		// the type is NON_RECURSIVE_FORCED_BUILD.
		if (cmdLine.hasOption("R")) {
			newJob.type = JobDef.JobType.RECURSIVE_BUILD;
		} else if (cmdLine.hasOption("f")) {
			newJob.type = JobDef.JobType.RECURSIVE_FORCED_BUILD;
		} else if (cmdLine.hasOption("m")) {
			newJob.type = JobDef.JobType.RECURSIVE_MISSING_ONLY_BUILD;
		} else {
			newJob.type = JobDef.JobType.NON_RECURSIVE_FORCED_BUILD;
		}

		newJob.refreshHiveMetastore = false;
		if (cmdLine.hasOption("ms")) {
			newJob.refreshHiveMetastore = true;
		}

		logger.info("Requesting job start");

		try (LocalBackendPrivilegedIntercomAPIClient kac = new LocalBackendPrivilegedIntercomAPIClient()) {
			// The job definition is sent as JSON in the 'data' form field. The returned Id,
			// together with the project key, is used for the log path and for status polling.
			Id id = kac.postFormToJSON("/dip/api/pintercom/jobs/start", Id.class, "data", JSON.json(newJob));
			logger.info("Job started: " + id.id);
			logger.info("Job log file: " + FlowJobUtils.jobLogFile(false, newJob.projectKey, id.id).getAbsolutePath());

			logger.info("Waiting for end of job ...");

			JobState finalState = null;
			// Polling has no timeout: it ends only on ABORTED, DONE or FAILED. A failed status
			// request is logged and retried after the same three-second sleep.
			while (true) {
				try {
					EnhancedSerializedJobStatus sjs = kac.postFormToJSON("/dip/api/pintercom/jobs/get-job-status",
							EnhancedSerializedJobStatus.class, "projectKey", newJob.projectKey, "jobId", id.id);
					finalState = sjs.baseStatus.state;
					logger.info("" + finalState);
					if (finalState == JobState.ABORTED || finalState == JobState.DONE || finalState == JobState.FAILED)
						break;
				} catch (Exception e) {
					logger.warn("Failed to get status: " + e.getMessage());
				}
				Thread.sleep(3000);
			}

			logger.info("Job done executing");

			return (finalState != null && finalState == JobState.DONE) ? 0 : 1;
		}
    }

	private static Logger logger = Logger.getLogger("dku.cli.build");

}

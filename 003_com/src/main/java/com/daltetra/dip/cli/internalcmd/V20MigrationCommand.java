/*
 * Defines the __migrate_v20 command, which leaves the project timeline databases untouched. It
 * parses the global options, marks the process as DKU, logs that the step is superseded and
 * returns exit status 0.
 */
package com.daltetra.dip.cli.internalcmd;

import com.daltetra.dip.ApplicationConfigurator;
import com.daltetra.dip.cli.CLICommand;
import com.daltetra.dip.cli.DKU;
import com.daltetra.dip.logging.MainLoggingConfigurator;

import org.apache.commons.cli.Options;
import org.apache.log4j.Logger;

public class V20MigrationCommand extends CLICommand {

	@Override
	public String usageString() {
		return "__migrate_v20";
	}

	@Override
	public String description() {
		return "";
	}

	@Override
	public Options opts() {
		Options opts = new Options();
		DKU.addGlobalOptions(opts);
		return opts;
	}

	@Override
	public int execute(String[] args) throws Exception {
		// The command name given here matches usageString and comes before the process type is
		// set.
		parseAndMiniSetup(args, "__migrate_v20", true);

		ApplicationConfigurator.setProcessType(MainLoggingConfigurator.ProcessType.DKU);
		logger.info("** NOT doing migration of project timeline internal databases: superseded by V23");
	    return 0;
	}

	/**
	 * Uses the same logger name as the other migration commands.
	 */
	private static Logger logger = Logger.getLogger("dku.cli.migration");

}

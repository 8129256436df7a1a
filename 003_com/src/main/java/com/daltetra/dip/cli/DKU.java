/*
 * Entry point of the dku command line. main configures the home directory, logging level and
 * built-in libraries, then parses only the global -h and -v options. It takes the first positional
 * argument as a command name and runs the matching CLICommand class from a static name-to-class
 * registry, exiting with that command's return code. The full argument array, global options
 * included, is passed on unchanged, so each command re-parses its own options.
 */
package com.daltetra.dip.cli;

import com.daltetra.dip.ApplicationConfigurator;
import com.daltetra.dip.BuiltinsLoader;
import com.daltetra.dip.cli.internalcmd.BuildCDEPluginCodeEnv;
import com.daltetra.dip.cli.internalcmd.BuildCodeEnvImagesCommand;
import com.daltetra.dip.cli.internalcmd.CheckImpersonationLicenseCommand;
import com.daltetra.dip.cli.internalcmd.EnableGraphicsExportCommand;
import com.daltetra.dip.cli.internalcmd.EnableHadoopCommand;
import com.daltetra.dip.cli.internalcmd.EnableImpersonationCommand;
import com.daltetra.dip.cli.internalcmd.EnableSparkCommand;
import com.daltetra.dip.cli.internalcmd.ImportH2DatabaseToExternalCommand;
import com.daltetra.dip.cli.internalcmd.InitialSetupHome;
import com.daltetra.dip.cli.internalcmd.MigrateDSS20Command;
import com.daltetra.dip.cli.internalcmd.SetMonitoringConfigCommand;
import com.daltetra.dip.cli.internalcmd.SetupDSSVersionInProjectsGitTagCommand;
import com.daltetra.dip.cli.internalcmd.SynchronizeTypeBadgesCommand;
import com.daltetra.dip.cli.internalcmd.UpgradeActivityRrdFilesCommand;
import com.daltetra.dip.cli.internalcmd.V15MigrationCommand;
import com.daltetra.dip.cli.internalcmd.V16MigrationCommand;
import com.daltetra.dip.cli.internalcmd.V17MigrationCommand;
import com.daltetra.dip.cli.internalcmd.V20MigrationCommand;
import com.daltetra.dip.cli.internalcmd.V23MigrationCommand;
import com.daltetra.dip.cli.internalcmd.V6000MigrationCommand;
import com.daltetra.dip.logging.MainLoggingConfigurator;
import com.daltetra.dip.util.PoiUtils;

import java.io.IOException;
import java.util.LinkedHashMap;
import java.util.ListIterator;
import java.util.Map;

import org.apache.commons.cli.CommandLine;
import org.apache.commons.cli.GnuParser;
import org.apache.commons.cli.HelpFormatter;
import org.apache.commons.cli.Options;
import org.apache.commons.cli.ParseException;
import org.apache.log4j.Level;
import org.apache.log4j.Logger;

public class DKU {

	/**
	 * Options the global set does not declare are skipped instead of being handed to the parent
	 * parser, which would reject them. This lets command-specific flags such as -l or --header
	 * pass the first, global parse untouched.
	 */
	public static class LenientGNUParser extends GnuParser {
        @Override
        protected void processOption(final String arg, ListIterator iter) throws  ParseException {

            boolean hasOption = getOptions().hasOption(arg);

            if (hasOption) {
                super.processOption(arg, iter);
            }
        }
    }

	/**
	 * Shared by main's global parse, the usage help and commands such as dataset-dump, which add
	 * these to their own option sets.
	 */
	public static void addGlobalOptions(Options opts) {
		opts.addOption("h", false, "Help");
		opts.addOption("v", false, "Verbose mode (enable debug logs)");
	}

	/**
	 * Keys must be lowercase, since lookup lowercases the typed name. LinkedHashMap keeps
	 * registration order, which is the order usage lists them in.
	 */
	private static Map<String, Class<? extends CLICommand>> commands = new LinkedHashMap<>();

	static {
		commands.put("add-user", AddUserCommand.class);
		commands.put("remove-user", RemoveUserCommand.class);
		commands.put("user-set-password", SetUserPasswordCommand.class);
		commands.put("install-plugin", InstallPluginCommand.class);
		commands.put("add-admin-api-key", AddAdminPublicAPIKeyCommand.class);

		commands.put("update-currency-rates", UpdateCurrenciesRatesCommand.class);
		commands.put("geoip-update", DBIPCityLiteUpdateCommand.class);

		commands.put("dataset-dump", DatasetDumpCommand.class);
		commands.put("dataset-dump-schema", DatasetDumpSchemaCommand.class);

		commands.put("encrypt-password", EncryptPasswordCommand.class);
		commands.put("get-cleartext-password", DecryptPasswordCommand.class);
        commands.put("generate-crypto-key", GenerateCryptoKeyCommand.class);
        commands.put("enable-hashed-api-keys", EnableHashedApiKeysCommand.class);

		commands.put("fix-dataset-modified-trigger-hash-ordering", FixDatasetModifiedTriggerHashOrdering.class);

		commands.put("hive-import", HiveImportCommand.class);
		commands.put("hive-metastore-synchronize", HiveMetastoreSynchronizeCommand.class);
		
		commands.put("build", BuildCommand.class);
		commands.put("sql-table-schema", SQLTableSchemaCommand.class);
		commands.put("sql", SQLCommand.class);

		commands.put("twitter", TwitterCommand.class);

		commands.put("test-format-input", TestFormatInputCommand.class);
		commands.put("test-format-output", TestFormatOutputCommand.class);

		/* Internal commands */
		commands.put("__initial-setup-home", InitialSetupHome.class);
		commands.put("__migrate_dss20", MigrateDSS20Command.class);
		commands.put("__migrate_v15", V15MigrationCommand.class);
		commands.put("__migrate_v16", V16MigrationCommand.class);
		commands.put("__migrate_v17", V17MigrationCommand.class);
		commands.put("__migrate_v20", V20MigrationCommand.class);
		commands.put("__migrate_v23", V23MigrationCommand.class);
        commands.put("__migrate_v6000", V6000MigrationCommand.class);

		commands.put("__enable-spark", EnableSparkCommand.class);
		commands.put("__enable-hadoop", EnableHadoopCommand.class);
		commands.put("__enable-impersonation", EnableImpersonationCommand.class);
		commands.put("__enable-graphics-export", EnableGraphicsExportCommand.class);
		commands.put("__check-impersonation-license", CheckImpersonationLicenseCommand.class);

		commands.put("__set-monitoring-config", SetMonitoringConfigCommand.class);

		commands.put("__build-code-env-images", BuildCodeEnvImagesCommand.class);

		commands.put("__import_h2_to_external", ImportH2DatabaseToExternalCommand.class);
		commands.put("__setup_dss_version_in_projects_git", SetupDSSVersionInProjectsGitTagCommand.class);
		commands.put("__upgrade_activity_rrd_files", UpgradeActivityRrdFilesCommand.class);
		commands.put("__synchronize_type_badges", SynchronizeTypeBadgesCommand.class);
		commands.put("__build_cde_plugin_code_env", BuildCDEPluginCodeEnv.class);
	}

	/**
	 * Signals a clean end of a command; the dispatcher treats it as success
	 */
	static class EndOfCommandException extends IOException {
	}

	/**
	 * Lookup is case-insensitive, so 'BUILD' runs 'build'. A fresh instance is created
	 * reflectively, which needs an accessible no-arg constructor. onPostExecute runs only after
	 * execute returns normally, and execute's result becomes the exit code.
	 */
	private static int dispatchOnCommand(String command, String[] args) throws Exception {
		Class<? extends CLICommand> cmd = commands.get(command.toLowerCase());
		if (cmd != null) {
			try {
				CLICommand actualCmd = cmd.newInstance();
				int result = actualCmd.execute(args);
				actualCmd.onPostExecute();
				return result;
			} catch (EndOfCommandException e) {
				/* Expected */
				return 0;
			} catch (Throwable e) {
				// Any other failure, including from instantiation or onPostExecute, becomes exit
				// code 1. An EndOfCommandException skips onPostExecute and counts as 0.
				e.printStackTrace();
				return 1;
			}
		} else {
			System.err.println("Unrecognized command : " + command);
			usage();
			return 1;
		}
	}

	/**
	 * The banner always goes to stderr; option help and the command list appear only when
	 * DKU_DEBUG_DUMP_COMMANDS is set to any value.
	 */
	private static void usage() throws Exception {
		System.err.println("Daltetra DSS internal command-line");

        if (System.getenv("DKU_DEBUG_DUMP_COMMANDS") != null) {
            Options gopts = new Options();
            addGlobalOptions(gopts);
            new HelpFormatter().printHelp("dku [-h] [-v] command args", gopts);
            System.err.println();

            System.err.println("Available commands: ");
            for (Map.Entry<String, Class<? extends CLICommand>> e : commands.entrySet()) {
                System.err.println("  " + e.getKey());
            }
            System.err.println();
            System.err.println("Fore more information about a command, type 'dku command -h'");
        }
	}

	public static void main(String[] args) throws Exception {
		// DIP_HOME must be set: System.setProperty throws NullPointerException for a null value
		// before any configuration runs.
		System.setProperty("DIP_HOME", System.getenv("DIP_HOME"));
		ApplicationConfigurator.autoconfigure();
        MainLoggingConfigurator.configure(MainLoggingConfigurator.ProcessType.DKU);
        ApplicationConfigurator.setProcessType(MainLoggingConfigurator.ProcessType.DKU);

		// Each check overwrites the root level, so the last one set wins: with DKU_SILENT and
		// DKU_DEBUG both set, the level ends at DEBUG. They run after MainLoggingConfigurator, so
		// they override its level.
		if (System.getenv("DKU_SILENT") != null) {
			Logger.getRootLogger().setLevel(Level.WARN);
		}
		if (System.getenv("DKU_NOTDEBUG") != null) {
			Logger.getRootLogger().setLevel(Level.INFO);
		}
		if (System.getenv("DKU_DEBUG") != null) {
			Logger.getRootLogger().setLevel(Level.DEBUG);
		}

		BuiltinsLoader.load();
        if (BuiltinsLoader.apachePoiAvailable()) {
            PoiUtils.initializePoi();
        }

		Options opts = new Options();
		addGlobalOptions(opts);

		// For 'dku -v build X', getArgs() is [build, X], so the command is 'build' while the
		// original array still reaches the command. With no positional argument, main only prints
		// usage and returns.
		CommandLine cmdLine = new LenientGNUParser().parse(opts, args);
		if (cmdLine.getArgs().length == 0) {
			usage();
		} else {
			String command = cmdLine.getArgs()[0];
			System.exit(dispatchOnCommand(command, args));
		}
	}
}

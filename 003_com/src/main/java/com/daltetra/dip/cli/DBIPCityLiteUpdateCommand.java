/*
 * Converts a city-level MMDB file, optionally enriched from a second location MMDB file, into the
 * FastGeoIP2 FGDB format, and installs it under the install directory's resources. execute
 * validates the environment, the arguments and the input files, then picks output format version 2
 * or 3. It builds the database in memory with progress output, backs up any existing output to the
 * first free numbered .bak file, replaces the output and reports its size.
 */
package com.daltetra.dip.cli;

import com.daltetra.dip.utils.DKUFileUtils;
import com.daltetra.dss.shadelib.org.apache.commons.io.FileUtils;
import com.daltetra.geoip.fastgeo.FastGeoIP2;
import com.daltetra.geoip.fastgeo.builder.FastGeoIP2Builder;

import java.io.File;

import org.apache.commons.cli.CommandLine;
import org.apache.commons.cli.Option;
import org.apache.commons.cli.Options;

public class DBIPCityLiteUpdateCommand extends CLICommand {

	public static final String commandName = "geoip-update";

	@Override
	public String usageString() {
		return "geoip-update [--format-version 2|3] [--enrichment-mmdb LOCATION_MMDB_FILE] CITY_LITE_MMDB_FILE";
	}

	@Override
	public String description() {
		return "Update the DSS GeoIP database from a DB-IP City Lite MMDB file, optionally enriched with DB-IP Location.";
	}

	@Override
	public Options opts() {
		Options options = new Options();
		options.addOption(Option.builder()
				.longOpt("format-version")
				.hasArg()
				.argName("2|3")
				.desc("Select the FGDB output format for conversion (default: 3)")
				.build());
		options.addOption(Option.builder()
				.longOpt("enrichment-mmdb")
				.hasArg()
				.argName("LOCATION_MMDB_FILE")
				.desc("Enrich DB-IP City Lite ranges with postal code, timezone and region codes from DB-IP Location")
				.build());
		return options;
	}

	@Override
	public int execute(String[] args) throws Exception {
		CommandLine cmdLine = parseAndMiniSetup(args, commandName);

		if(System.getenv("DKUINSTALLDIR") == null) {
            System.err.println("DKUINSTALLDIR is not defined");
            return 1;
        }
		// Argument 0 is the command name, so exactly one input path must follow; extra arguments
		// are rejected with the same message.
		if (cmdLine.getArgs().length != 2) {
			System.err.println("Missing CITY_LITE_MMDB_FILE argument");
			return 1;
		}

		String mmdbInputFilename = cmdLine.getArgs()[1];
		String fgdbOutputFilename = System.getenv("DKUINSTALLDIR") + "/resources/GeoLite2City.fgdb.gz";

		File inputMMDB = new File(mmdbInputFilename);
		File enrichmentMMDB =
			cmdLine.hasOption("enrichment-mmdb")
				? new File(cmdLine.getOptionValue("enrichment-mmdb"))
				: null;
		File outputFGDB = new File(fgdbOutputFilename);

		if (!inputMMDB.isFile()) {
			System.err.println("File doesn't exist: " + inputMMDB.getAbsolutePath());
			return 1;
		}

		if (enrichmentMMDB != null && !enrichmentMMDB.isFile()) {
			System.err.println("File doesn't exist: " + enrichmentMMDB.getAbsolutePath());
			return 1;
		}

		FastGeoIP2.DBVersion formatVersion = FastGeoIP2.DBVersion.V3;
		if (cmdLine.hasOption("format-version")) {
			var requestedVersion = cmdLine.getOptionValue("format-version");
			if (!"2".equals(requestedVersion) && !"3".equals(requestedVersion)) {
				System.err.println("--format-version must be 2 or 3");
				return 1;
			}
			// Only '2' or '3' reach this point, so parseInt cannot fail; when the option is absent
			// the format stays V3.
			formatVersion = Integer.parseInt(requestedVersion) == 2 ? FastGeoIP2.DBVersion.V2 : FastGeoIP2.DBVersion.V3;
		}

		System.err.printf("Convert DB-IP City Lite MMDB -> FastGeoIP2 FGDB (format version: %s)...%n", formatVersion);
		System.err.println("DB-IP City Lite database : " + inputMMDB.getAbsolutePath());
		if (enrichmentMMDB != null) {
			System.err.println("DB-IP Location enrichment database : " + enrichmentMMDB.getAbsolutePath());
		}
		System.err.println("Output FastGeoIP database : " + outputFGDB.getAbsolutePath());

		var dbBuilder = new FastGeoIP2Builder(inputMMDB, enrichmentMMDB, formatVersion);

		// The callback gets the running count of processed ranges and prints at every multiple of
		// 300,000, for example at 300000 and 600000 but not at 450000.
		var inMemoryDB = dbBuilder.build(processed -> {
			if (processed % 300_000 == 0) {
				System.err.printf("Building FastGeoIP2... %d IP ranges processed%n", processed);
			}
		});

		if (outputFGDB.isFile()) {
			var tentative = 0;
			File backup = null;
			// Finds the first unused suffix, starting at 1: with .bak1 and .bak2 present, the
			// backup is .bak3.
			while (backup == null || backup.exists()) {
				tentative++;
				backup = new File(fgdbOutputFilename + ".bak" + tentative);
			}
			System.out.println("Backup previous FGDB database to " + backup.getAbsolutePath());
			FileUtils.copyFile(outputFGDB, backup);
		}
		// The old file is copied to the backup before it is deleted. The database is fully built
		// in memory before either step, so a build that throws leaves the existing output
		// untouched.
		if (outputFGDB.exists()) {
			DKUFileUtils.forceDelete(outputFGDB);
		}

		inMemoryDB.saveToFile(outputFGDB);

		System.err.println("FastGeoIP2 database built successfully!");
		// Size is bytes divided by 1024 with integer division, so 1535 bytes shows as 1 KB.
		System.err.printf("Database size (on disk) : %d KB%n", (outputFGDB.length() / 1024));

		return 0;
	}
}

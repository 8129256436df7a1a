/*
 * Converts a MaxMind GeoLite2 City MMDB file into a FastGeoIP2 database at a fixed path under the
 * DKUINSTALLDIR resources folder. The execute method checks the environment, arguments and input
 * file, and returns 1 on any failure. It then builds the database in memory, copies any existing
 * output to a numbered backup, and replaces the output file.
 */
package com.daltetra.dip.cli;

import com.daltetra.dip.utils.DKUFileUtils;
import com.daltetra.dss.shadelib.org.apache.commons.io.FileUtils;
import com.daltetra.geoip.fastgeo.FastGeoIP2;
import com.daltetra.geoip.fastgeo.builder.FastGeoIP2Builder;

import java.io.File;

import org.apache.commons.cli.CommandLine;
import org.apache.commons.cli.Options;

public class GeoLite2CityUpdateCommand extends CLICommand {

    public static final String commandName = "geoip-update";
    
    @Override
    public String usageString() {
        return "geoip-update MMDB_FILE";
    }
    
    @Override
    public String description() {
        return "Update the DSS GeoIP database from a \"MaxMind GeoLite2-city\" database file. (http://dev.maxmind.com/geoip/geoip2/geolite2/)";
    }
    
    @Override
    public Options opts() {
        return new Options();
    }
    
    @Override
    public int execute(String[] args) throws Exception {
        CommandLine cmdLine = parseAndMiniSetup(args, commandName, true);
        
        if (System.getenv("DKUINSTALLDIR") == null) {
            System.err.println("DKUINSTALLDIR is not defined");
            return 1;
        }
        // The MMDB path is read from index 1, so exactly two positional arguments are required.
        if (cmdLine.getArgs().length != 2) {
            System.err.println("Missing MMDB_FILE argument");
            return 1;
        }
        String mmdbInputFilename = cmdLine.getArgs()[1];
        String fgdbOutputFilename = System.getenv("DKUINSTALLDIR") + "/resources/GeoLite2City.fgdb.gz";
        File inputMMDB = new File(mmdbInputFilename);
        File outputFGDB = new File(fgdbOutputFilename);

        if (!inputMMDB.isFile()) {
            System.err.println("File doesn't exist: " + inputMMDB.getAbsolutePath());
            return 1;
        }

        System.err.println("Convert GeoLite2 MMDB -> FastGeoIP2 FGDB...");
        System.err.println("MaxMind GeoLite database : " + inputMMDB.getAbsolutePath());
        System.err.println("Output FastGeoIP database : " + outputFGDB.getAbsolutePath());

        FastGeoIP2Builder dbBuilder = new FastGeoIP2Builder(inputMMDB);
        // The build runs before the output is touched, so if it throws, the existing database file
        // is left unchanged.
        FastGeoIP2 inMemoryDB = dbBuilder.build(new FastGeoIP2Builder.Listener() {
            @Override
            public void progress(int processed) {
                // Logs only when the count is an exact multiple, such as 300000 or 600000.
                if (processed % 300_000 == 0) {
                    System.err.println("Building FastGeoIP2... " + processed + " IP ranges processed");
                }
            }
        });
        if (outputFGDB.isFile()) {
            int tentative = 0;
            File backup = null;
            // Picks the smallest free suffix starting at 1. For example, if .bak1 and .bak2 exist,
            // the backup is written to .bak3.
            while (backup == null || backup.exists()) {
                tentative++;
                backup = new File(fgdbOutputFilename + ".bak" + tentative);
            }
            System.out.println("Backup previous FGDB database to " + backup.getAbsolutePath());
            FileUtils.copyFile(outputFGDB, backup);
        }
        // The old file is removed only after its backup copy has been made.
        DKUFileUtils.forceDelete(outputFGDB);
        inMemoryDB.saveToFile(outputFGDB);
        
        System.err.println("FastGeoIP2 database built successfully !");
        // Integer division truncates the size, so a 1500-byte file is reported as 1KB.
        System.err.println("Database size (on disk) : " + outputFGDB.length() / 1024 + "KB");

        return 0;
    }
    
}

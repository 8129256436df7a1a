/*
 * Implements the test-format-input command. It builds its option set from the global, run and
 * schema options, parses the arguments, and hands the parsed command line to RunInput to do the
 * work. A class name is required as the positional argument. Without it, or when the run throws
 * anything, the command prints usage and returns 1; otherwise it returns 0.
 */
package com.daltetra.dip.cli;

import com.daltetra.dip.plugin.tools.RunBase;
import com.daltetra.dip.plugin.tools.RunInput;
import com.daltetra.dip.plugin.tools.SchemaFromCli;

import org.apache.commons.cli.CommandLine;
import org.apache.commons.cli.Options;
import org.apache.log4j.Logger;

public class TestFormatInputCommand extends CLICommand {

    @Override
    public String usageString() {
        return "dku test-format-input [-classesDir <arg>] [-columns <arg>] [-config <arg>] [-jarFile <arg>] [-lib <arg>] [-pluginConfig <arg>] className";
    }

    @Override
    public String description() {
        return "Test a format input on the standard input and writes the result to the standard output";
    }

    @Override
    public Options opts() {
        Options opts = new Options();
        DKU.addGlobalOptions(opts);
        RunBase.fillOptions(opts);
        SchemaFromCli.fillOptions(opts);
        return opts;
    }

    @Override
    public int execute(String[] args) throws Exception {
        CommandLine cmdline = parseAndMiniSetup(args, "test-format-input");
        if (cmdline.getArgs().length == 0) {
            return usage(1, null);
        }
        try {
            RunInput ri = new RunInput(cmdline, 1);
            ri.run();
        } catch (Throwable t) {
            logger.error("Failed to test input", t);
            return usage(1, null);
        }

        return 0;
    }

    private static Logger logger = Logger.getLogger("dku.test.input");
}

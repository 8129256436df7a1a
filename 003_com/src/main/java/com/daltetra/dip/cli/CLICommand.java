/*
 * Defines the contract for dku subcommands: each supplies its usage line, description, options and
 * execute, and may override the empty onPostExecute hook. The shared helpers print help and report
 * errors without a stack trace. They also parse arguments, then apply verbosity and optional
 * config setup.
 */
package com.daltetra.dip.cli;

import java.io.IOException;

import org.apache.commons.cli.CommandLine;
import org.apache.commons.cli.DefaultParser;
import org.apache.commons.cli.HelpFormatter;
import org.apache.commons.cli.Options;
import org.apache.commons.cli.ParseException;
import org.intellij.lang.annotations.PrintFormat;

public abstract class CLICommand {

	/**
	 * Prints msg to stderr when one is given, then the generated help, and returns retcode so
	 * callers can write return usage(1, ...).
	 */
	public int usage(int retcode, String msg) {
		if (msg != null) {
			System.err.println(msg);
		}
		new HelpFormatter().printHelp(usageString() + "\n" + description(), opts());
		return retcode;
	}

	public abstract String usageString();
	public abstract String description();
	public abstract Options opts();
	public abstract int execute(String[] args) throws Exception;

	void onPostExecute() {}

	protected int fatalErrorNoStack(@PrintFormat String fmt, Object...data) {
		System.err.println("dku: error: " + String.format(fmt, data));
		return 1;
	}

	protected CommandLine parseAndMiniSetup(String[] args, String expectedCommandName) throws ParseException, IOException {
		return parseAndMiniSetup(args, expectedCommandName, true);
	}

	protected CommandLine parseAndMiniSetup(String[] args, String expectedCommandName, boolean initConfig) throws ParseException, IOException {
		CommandLine cmdLine = new DefaultParser().parse(opts(), args);
		// Help ends the command by throwing EndOfCommandException after printing, because this
		// method must hand back a CommandLine and the caller's execute should not continue.
		if (cmdLine.hasOption('h')) {
			usage(0, null);
			throw new DKU.EndOfCommandException();
		}
		assert (cmdLine.getArgs().length >= 1);
		assert (cmdLine.getArgs()[0].equals(expectedCommandName));
		CLISetup.setupVerbose(cmdLine);
		if (initConfig) {
			CLISetup.doMiniSetup();
		}
		return cmdLine;
	}

}

package com.daltetra.dip.cli;

import com.daltetra.dip.security.DSSAuthCtx;

import java.io.File;

import org.apache.commons.cli.CommandLine;
import org.apache.commons.cli.Options;

/**
 * Installs a plugin, or updates an installed one with -u, from a zip archive or a folder.
 */
public class InstallPluginCommand extends CLICommand {

    @Override
    public String usageString() {
        return "install-plugin [-u] ARCHIVE_OR_FOLDER";
    }

    @Override
    public String description() {
        return "Install a plugin from a zip archive or a folder (-u to update an installed plugin)";
    }

    @Override
    public Options opts() {
        Options options = new Options();
        DKU.addGlobalOptions(options);
        options.addOption("u", false, "Update an already installed plugin");
        return options;
    }

    @Override
    public int execute(String[] args) throws Exception {
        CommandLine cmdLine = parseAndMiniSetup(args, "install-plugin", true);

        if (cmdLine.getArgs().length < 2) {
            return usage(1, "Missing argument");
        }
        File source = new File(cmdLine.getArgs()[1]);
        if (!source.exists()) {
            return fatalErrorNoStack("%s does not exist", source.getAbsolutePath());
        }
        boolean isUpdate = cmdLine.hasOption('u');

        if (source.isDirectory()) {
            PluginInstaller.installFromPath(source, DSSAuthCtx.newNone(), isUpdate, null);
        } else {
            PluginInstaller.installFromZip(source, DSSAuthCtx.newNone(), isUpdate, null);
        }
        return 0;
    }
}

/*
 * Command-line command that deletes a user account by login. It parses the arguments, sets up the
 * core services and then deletes the user inside a write transaction, committing with a message
 * that names the login.
 */
package com.daltetra.dip.cli;

import com.daltetra.dip.dao.UsersDAO;
import com.daltetra.dip.dao.impl.FilesBasedUsersDAO;
import com.daltetra.dip.server.SpringUtils;
import com.daltetra.dip.server.services.TransactionService;
import com.daltetra.dip.transactions.ifaces.RWTransaction;

import org.apache.commons.cli.CommandLine;
import org.apache.commons.cli.Options;

public class RemoveUserCommand extends CLICommandWithInvalidateCommonFilesCache {

    @Override
    public String usageString() {
        return "remove-user LOGIN";
    }

    @Override
    public String description() {
        return "Remove a user from the DSS configuration";
    }

    @Override
    public Options opts() {
        Options options = new Options();
        DKU.addGlobalOptions(options);
        return options;
    }

    @Override
    public int execute(String[] args) throws Exception {
        CommandLine cmdLine = parseAndMiniSetup(args, "remove-user", true);

        // args[0] is the command name itself, so the login is args[1]; fewer than two entries
        // means no login was given.
        if (cmdLine.getArgs().length < 2) {
            return usage(1, "Missing argument");
        }

        String login = cmdLine.getArgs()[1];

        CLISetup.doSpringUtilsAndCoreServicesSetupForTestsAndCLI();

        try (RWTransaction t = SpringUtils.getBean(TransactionService.class).beginWriteAsDSS()) {
            UsersDAO ud = new FilesBasedUsersDAO();

            // If the deletion throws, commit is never reached and the exception leaves execute.
            ud.forceDeleteUser(login);

            t.commit("CLI: Removed user " + login);
        }

        return 0;
    }

}

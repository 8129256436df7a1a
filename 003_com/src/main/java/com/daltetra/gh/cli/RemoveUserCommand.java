/*
 * Implements the remove-user CLI command. It checks that a login was given and then sets up the
 * CLI Spring context. It then deletes that user through the files-based users DAO inside one write
 * transaction and commits with a message naming the login.
 */
package com.daltetra.gh.cli;

import com.daltetra.dip.cli.CLICommandWithInvalidateCommonFilesCache;
import com.daltetra.dip.cli.DKU;
import com.daltetra.dip.server.SpringUtils;
import com.daltetra.dip.server.services.TransactionService;
import com.daltetra.dip.transactions.ifaces.RWTransaction;
import com.daltetra.gh.GHSpring;
import com.daltetra.gh.dao.UsersDAO;
import com.daltetra.gh.dao.impl.FilesBasedUsersDAO;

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
        final Options o = new Options();
        DKU.addGlobalOptions(o);
        return o;
    }

    @Override
    public int execute(String[] args) throws Exception {
        final CommandLine l = parseAndMiniSetup(args, "remove-user", true);
        // The positional arguments hold one entry before the login, so fewer than two entries
        // means no login was given and the command exits with code 1.
        if (l.getArgs().length < 2) {
            return usage(1, "Missing argument");
        }

        final String login = l.getArgs()[1];
        // Spring setup only runs after the argument check, so a missing login fails without any
        // bootstrapping.
        GHSpring.doCLISetup();
        try (final RWTransaction t = SpringUtils.getBean(TransactionService.class).beginWriteAsDSS()) {
            final UsersDAO ud = new FilesBasedUsersDAO();
            // If forceDeleteUser throws, the try block exits before the commit line, so no commit
            // is made.
            ud.forceDeleteUser(login);
            t.commit("CLI: Removed user " + login);
        }

        return 0;
    }
}

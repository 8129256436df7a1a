/*
 * Implements the user-set-password CLI command, which replaces a user's password. After checking
 * for both LOGIN and PASSWORD and setting up Spring, it opens one write transaction and looks the
 * user up. It sets the new password, prints whether checkPassword accepts that password, and then
 * saves the user and commits.
 */
package com.daltetra.gh.cli;

import com.daltetra.dip.cli.CLICommand;
import com.daltetra.dip.cli.DKU;
import com.daltetra.dip.server.SpringUtils;
import com.daltetra.dip.server.services.TransactionService;
import com.daltetra.dip.transactions.ifaces.RWTransaction;
import com.daltetra.gh.GHSpring;
import com.daltetra.gh.dao.UsersDAO;
import com.daltetra.gh.dao.impl.FilesBasedUsersDAO;

import org.apache.commons.cli.CommandLine;
import org.apache.commons.cli.Options;

public class SetUserPasswordCommand extends CLICommand {

    @Override
    public String usageString() {
        return "user-set-password LOGIN PASSWORD";
    }

    @Override
    public String description() {
        return "Sets the password of a user";
    }

    @Override
    public Options opts() {
        final Options o = new Options();
        DKU.addGlobalOptions(o);
        return o;
    }

    @Override
    public int execute(String[] args) throws Exception {
        final CommandLine l = parseAndMiniSetup(args, "user-set-password", true);
        // Index 0 is not a user argument, so the login and password sit at indexes 1 and 2, and
        // fewer than three entries is an error.
        if (l.getArgs().length < 3) {
            return usage(1, "Missing argument");
        }
        GHSpring.doCLISetup();
        try (final RWTransaction t = SpringUtils.getBean(TransactionService.class).beginWriteAsDSS()) {
            final UsersDAO ud = new FilesBasedUsersDAO();
            final String login = l.getArgs()[1];
            final String password = l.getArgs()[2];

            final UsersDAO.User user = ud.getOrNull(login);
            // Returning here leaves the try block before the commit, so an unknown login writes
            // nothing and exits with code 1.
            if (user == null) {
                return usage(1, "User does not exist: " + login);
            }
            user.setSecurePassword(password);

            // Prints true or false from checking the value that was just set against the updated
            // user.
            System.out.println(user.checkPassword(password));

            // The user must be saved before the commit so that the change is part of it.
            ud.saveUser(user);
            t.commit("CLI: Changed password of " + user.login);
        }
        return 0;
    }

}
